package com.nd.smartcan.datalayer.manager;

import android.app.Application;

/**
 * Holds the Application the data layer works in.
 */
public final class SdkManager {

    private static final SdkManager sManager = new SdkManager();

    private Application mApp;

    private SdkManager() {
    }

    public static SdkManager sharedManager() {
        return sManager;
    }

    public Application getApp() {
        return mApp;
    }

    void setApp(Application app) {
        mApp = app;
    }
}
