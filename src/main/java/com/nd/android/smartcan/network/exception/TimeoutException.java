package com.nd.android.smartcan.network.exception;

/**
 * The connection or the read timed out.
 */
public class TimeoutException extends PerformException {
    private static final long serialVersionUID = 1L;

    public TimeoutException(Throwable cause) {
        super(cause);
    }
}
