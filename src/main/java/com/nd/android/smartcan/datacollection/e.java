package com.nd.android.smartcan.datacollection;

import android.content.Context;
import android.util.Log;

import com.nd.smartcan.core.restful.ClientResource;

import java.util.Map;

/**
 * The framework's error report collection, as the download engine calls it: a report is written to
 * the log (no collection service is here to send it to).
 */
public final class e {

    public static void a(Context context, String type, String tag, Map<String, Object> message) {
        Log.w(tag, type + ": " + message);
    }

    public static void a(Context context, String type, String tag, Map<String, Object> headers,
                         Exception exception, ClientResource resource) {
        Log.w(tag, type + ": " + resource.getURI() + " " + headers, exception);
    }

    private e() {
    }
}
