package com.nd.smartcan.core.restful;

/**
 * Turns a response body into the caller's result object; null for a non-empty body counts as a
 * conversion failure.
 */
public interface IJsonConverter {
    String toJson(Object obj);

    Object toObject(String json);
}
