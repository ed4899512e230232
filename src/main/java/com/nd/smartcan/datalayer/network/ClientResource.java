package com.nd.smartcan.datalayer.network;

import com.nd.smartcan.core.restful.ResourceException;

import org.apache.http.HttpResponse;

/**
 * The ClientResource HttpWrapper sends through: the raw response of a request by method code.
 */
public class ClientResource extends com.nd.smartcan.core.restful.ClientResource {

    public ClientResource(String resourceURI) {
        super(resourceURI);
    }

    public HttpResponse handelRequest(int method) throws ResourceException {
        return handleRequest(method);
    }
}
