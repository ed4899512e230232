/*
 * Sends a file from disk as the body, with a Content-Type that has no charset. TypedMultipart
 * reads file() and contentType() to add it as a file part.
 */
package com.nd.android.smartcan.network.mime;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

/**
 * A file body of the given mime type.
 */
public class TypedFile implements TypedOutput {
    private final ContentType mContentType;
    private final File mFile;

    public TypedFile(String mimeType, File file) {
        mContentType = ContentType.create(mimeType);
        mFile = file;
    }

    public File file() {
        return mFile;
    }

    public ContentType contentType() {
        return mContentType;
    }

    @Override
    public HttpEntity entity() {
        // Makes a new entity on each call; the file is read only when the entity is written.
        return new FileEntity(mFile, mContentType);
    }
}
