package com.nd.pad.icr;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The pad's external storage is mounted (Robolectric's starts removed) from before the Application is created:
 * logback-android takes its log folder (EXT_DIR) from it then. Set in robolectric.properties.
 */
@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {

    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }

    @Resetter
    public static void reset() {
        ShadowEnvironment.reset();
    }
}
