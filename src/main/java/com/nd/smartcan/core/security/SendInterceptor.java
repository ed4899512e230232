package com.nd.smartcan.core.security;

/**
 * Asked before a request is sent; true stops the request.
 */
public interface SendInterceptor {
    boolean intercept();
}
