package com.nd.smartcan.core.security;

/**
 * Computes the MAC authorization content of a request.
 */
public interface ICalculateMACContent {
    String getMACContent(IRequestDelegate requestDelegate, boolean hasBody);
}
