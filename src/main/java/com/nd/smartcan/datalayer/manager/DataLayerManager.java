package com.nd.smartcan.datalayer.manager;

import android.app.Application;

/**
 * Entry point of the data layer's set-up.
 */
public final class DataLayerManager {

    private DataLayerManager() {
    }

    public static void setApp(Application app) {
        SdkManager.sharedManager().setApp(app);
    }
}
