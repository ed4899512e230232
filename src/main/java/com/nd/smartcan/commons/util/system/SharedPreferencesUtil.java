/*
 * Reads and writes long values in one preferences file private to the app, opened by name in each
 * instance.
 */
package com.nd.smartcan.commons.util.system;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The framework's own preferences file.
 */
public class SharedPreferencesUtil {

    private static final String NAME = "smartcan_shared_preferences";

    private final SharedPreferences mPreferences;

    public SharedPreferencesUtil(Context context) {
        mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defValue) {
        return mPreferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        // commit writes synchronously on the calling thread and returns only when the write is
        // done, unlike apply.
        mPreferences.edit().putLong(key, value).commit();
    }
}
