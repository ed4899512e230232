package com.nd.smartcan.accountclient.upload;

import android.content.Context;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ResourceException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Uploads data held in memory to the content service: the bytes go as the multipart "file" part
 * (through a temporary file in the cache folder), each param as a string part.
 */
public class ContentDataProcessor {
    private static final String TAG = "ContentDataProcessor";

    private final Context mContext;

    public ContentDataProcessor(Context context) {
        mContext = context;
    }

    /**
     * @return the service's reply, or null when the upload failed
     */
    public String upload(String url, byte[] data, Map<String, Object> params) {
        File file = null;
        try {
            file = File.createTempFile("upload", ".jpg", mContext.getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            }
            ClientResource resource = new ClientResource(url);
            resource.addField("file", file);
            for (Map.Entry<String, Object> param : params.entrySet()) {
                resource.addField(param.getKey(), String.valueOf(param.getValue()));
            }
            return resource.post();
        } catch (IOException | ResourceException e) {
            Logger.w(TAG, "upload " + url + ": " + e.getMessage());
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }
}
