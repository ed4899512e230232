/*
 * Declares a class that holds only a private log tag constant.
 */
package com.nd.romssdk.dev;

public class PackageUtil {
    private static final String TAG = "PackageUtil";

}
