package com.nd.smartcan.core.restful;

/**
 * A request that can be stored and sent later: its final url, method, body fields and result.
 */
public interface IHttpClientInterface {
    String getFinalUrl();

    String getMethodString();

    void setMethod(String method);

    String getPostFields();

    boolean sendRequest();

    boolean isError();
}
