package com.nd.smartcan.datatransfer.SelfException;

import java.io.IOException;

/**
 * An IOException of a transfer that also carries the response code and the server's reason.
 */
public class SelfIOException extends IOException {

    private int responseCode;
    private String extendMessage;

    public SelfIOException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setExtendMessage(String extendMessage) {
        this.extendMessage = extendMessage;
    }
}
