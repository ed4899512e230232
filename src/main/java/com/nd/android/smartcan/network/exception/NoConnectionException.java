package com.nd.android.smartcan.network.exception;

/**
 * No connection could be made to the server.
 */
public class NoConnectionException extends PerformException {
    private static final long serialVersionUID = 1L;

    public NoConnectionException(Throwable cause) {
        super(cause);
    }
}
