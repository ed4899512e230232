package com.nd.smartcan.datatransfer.SelfException;

/**
 * Checked exception carrying only a message; callers must catch or declare it.
 */
public class DuplicateTaskException extends Exception {

    /**
     * Constructs a new {@code Exception} with the current stack trace and the
     * specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public DuplicateTaskException(String detailMessage) {
        super(detailMessage);
    }
}
