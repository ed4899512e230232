package com.nd.smartcan.frame.orm;

import android.content.Context;

import com.nd.smartcan.frame.util.AppContextUtils;

/**
 * Hands out the one OrmDatabaseHelper, on the app context; null before AppContextUtils.init.
 */
public final class OrmHandler {

    private static OrmDatabaseHelper sHelper;

    private OrmHandler() {
    }

    public static synchronized OrmDatabaseHelper getOrmDatabaseHelper() {
        Context context = AppContextUtils.getContext();
        if (sHelper == null && context != null) {
            sHelper = new OrmDatabaseHelper(context);
        }
        return sHelper;
    }
}
