package com.nd.android.smartcan.network.mime;

import org.apache.http.HttpEntity;

/**
 * A request body, with its content type.
 */
public interface TypedOutput {
    /**
     * @return the body as an httpclient entity, which carries the Content-Type.
     */
    HttpEntity entity();
}
