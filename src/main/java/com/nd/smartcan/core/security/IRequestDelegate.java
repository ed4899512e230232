package com.nd.smartcan.core.security;

/**
 * The request as the security hooks see it.
 */
public interface IRequestDelegate {
    int getMethod();

    void setRequestHead(String name, String value);

    String getHost();

    String getURI();
}
