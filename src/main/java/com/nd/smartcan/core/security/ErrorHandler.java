package com.nd.smartcan.core.security;

import com.nd.smartcan.core.restful.ResourceException;

/**
 * Sees each failed request; returning 1 asks for the request to be sent again.
 */
public interface ErrorHandler {
    int handle(IRequestDelegate requestDelegate, ResourceException exception);
}
