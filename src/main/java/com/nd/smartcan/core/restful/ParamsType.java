package com.nd.smartcan.core.restful;

/**
 * How ClientResource encodes the request body.
 */
public enum ParamsType {
    JSON, FORM
}
