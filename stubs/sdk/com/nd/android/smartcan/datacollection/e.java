package com.nd.android.smartcan.datacollection;

import android.content.Context;
import android.util.Log;

import com.nd.smartcan.core.restful.ClientResource;

import java.util.Map;

/**
 * Stand-in for the maker's data collection SDK, which sends the download engine's error reports to a
 * collection service that isn't here: a report is written to the log.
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
