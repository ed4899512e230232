/*
 * Forwards each call unchanged to the image loader library's stream helpers.
 */
package com.nd.smartcan.datatransfer.utils;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Stream helpers; the work is done by universal-image-loader's IoUtils.
 */
public final class IoUtils {

    private IoUtils() {
    }

    public static void readAndCloseStream(InputStream is) {
        // Fully qualified because the library class has the same simple name as this one.
        com.nostra13.universalimageloader.utils.IoUtils.readAndCloseStream(is);
    }

    public static void closeSilently(Closeable closeable) {
        com.nostra13.universalimageloader.utils.IoUtils.closeSilently(closeable);
    }
}
