/*
 * Declares a class that holds only a private log tag.
 */
package com.nd.romssdk.dev;

public class NdUtil {
    private final static String TAG = "DEV NdUtil";

}
