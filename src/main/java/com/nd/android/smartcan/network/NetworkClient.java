package com.nd.android.smartcan.network;

import com.nd.android.smartcan.network.exception.PerformException;

import org.apache.http.HttpResponse;

/**
 * Sends a {@link NetworkRequest}. A response with status 400 or above, and a request that cannot
 * be sent, throw {@link PerformException}.
 */
public interface NetworkClient {
    HttpResponse performRequest(NetworkRequest request) throws PerformException;
}
