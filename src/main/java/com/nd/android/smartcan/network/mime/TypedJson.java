/*
 * A JSON string body; it changes only the Content-Type that TypedString's entity() uses.
 */
package com.nd.android.smartcan.network.mime;

import org.apache.http.entity.ContentType;

/**
 * A JSON body, application/json in UTF-8.
 */
public class TypedJson extends TypedString {

    public TypedJson(String json) {
        super(json);
    }

    @Override
    protected ContentType contentType() {
        return ContentType.APPLICATION_JSON;
    }
}
