/*
 * Collects name/value pairs in order and encodes them as a UTF-8 form body when entity() is
 * called.
 */
package com.nd.android.smartcan.network.mime;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.Consts;

/**
 * An application/x-www-form-urlencoded body in UTF-8.
 */
public class TypedFormUrlEncoded implements TypedOutput {
    private final List<NameValuePair> mParams = new ArrayList<NameValuePair>();

    /**
     * A null value sends the bare name: a=1 then b=null gives a=1&b. Other values go through
     * String.valueOf.
     */
    public void addParam(String name, Object value) {
        mParams.add(new BasicNameValuePair(name, value == null ? null : String.valueOf(value)));
    }

    @Override
    public HttpEntity entity() {
        return new UrlEncodedFormEntity(mParams, Consts.UTF_8);
    }
}
