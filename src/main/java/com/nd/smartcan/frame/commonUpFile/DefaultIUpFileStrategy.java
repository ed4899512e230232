/*
 * Gives upload tasks a default strategy in which uploading is allowed only when the not-wifi flag
 * has been set, and the part map, request class name and broadcast choice return null or false.
 */
package com.nd.smartcan.frame.commonUpFile;

import java.util.Map;

public class DefaultIUpFileStrategy implements IUpFileStrategy {

    private boolean mNotWifiWork = false;

    /**
     * Returns the same flag as isNotWifiWork, so it is false until setNotWifiWork(true) is called.
     */
    @Override
    public boolean getCanUpFile() {
        return isNotWifiWork();
    }

    @Override
    public Map<String, String> getPartMap(int chunk, int chunks, long chunkSize, long position, long size) {
        return null;
    }

    @Override
    public String getRequestClassName() {
        return null;
    }

    /**
     * Takes a boxed Boolean; passing null throws NullPointerException when it is unboxed into the
     * field.
     */
    public void setNotWifiWork(Boolean notWifiWork) {
        mNotWifiWork = notWifiWork;
    }

    @Override
    public boolean isNotWifiWork() {
        return mNotWifiWork;
    }

    @Override
    public boolean isBroadProcess() {
        return false;
    }
}
