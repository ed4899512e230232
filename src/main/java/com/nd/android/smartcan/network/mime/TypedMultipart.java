/*
 * Builds a multipart/form-data body part by part, in the order addPart is called; entity() builds
 * from the parts added so far.
 */
package com.nd.android.smartcan.network.mime;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;

/**
 * A multipart/form-data body built by httpmime; files are sent as file parts with their names.
 */
public class TypedMultipart implements TypedOutput {
    private final MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();

    public void addPart(String name, TypedOutput part) {
        // A TypedFile part is streamed from disk and keeps its file name.
        if (part instanceof TypedFile) {
            TypedFile file = (TypedFile) part;
            mBuilder.addBinaryBody(name, file.file(), file.contentType(), file.file().getName());
        } else {
            // Any other part is read fully into bytes now and sent with no file name. Its entity
            // must carry a Content-Type, and a read error becomes IllegalArgumentException.
            HttpEntity entity = part.entity();
            try {
                mBuilder.addBinaryBody(name, EntityUtils.toByteArray(entity),
                        ContentType.parse(entity.getContentType().getValue()), null);
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    @Override
    public HttpEntity entity() {
        return mBuilder.build();
    }
}
