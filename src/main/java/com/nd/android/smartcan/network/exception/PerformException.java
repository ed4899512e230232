package com.nd.android.smartcan.network.exception;

import org.apache.http.HttpResponse;

/**
 * A request that failed; carries the response when the server answered with an error status.
 */
public class PerformException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final HttpResponse mResponse;

    public PerformException(HttpResponse response) {
        super(response.getStatusLine().toString());
        mResponse = response;
    }

    public PerformException(Throwable cause) {
        super(cause);
        mResponse = null;
    }

    public HttpResponse getResponse() {
        return mResponse;
    }
}
