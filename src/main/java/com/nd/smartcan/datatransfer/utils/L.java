package com.nd.smartcan.datatransfer.utils;

/**
 * Debug log of the transfer engine; the work is done by universal-image-loader's L.
 */
public final class L {

    private L() {
    }

    public static void d(String message, Object... args) {
        com.nostra13.universalimageloader.utils.L.d(message, args);
    }
}
