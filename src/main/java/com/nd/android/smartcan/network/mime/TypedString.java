/*
 * A text body, sent as UTF-8.
 */
package com.nd.android.smartcan.network.mime;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * A plain text body, text/plain in UTF-8.
 */
public class TypedString implements TypedOutput {
    private final String mString;

    public TypedString(String string) {
        mString = string;
    }

    /**
     * Subclasses override this to change the type. entity() calls it each time, so TypedJson's
     * override applies.
     */
    protected ContentType contentType() {
        return ContentType.create("text/plain", "UTF-8");
    }

    @Override
    public HttpEntity entity() {
        return new StringEntity(mString, contentType());
    }
}
