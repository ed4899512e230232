package com.nd.smartcan.frame.commonUpFile;

import java.util.Map;

/**
 * How an upload task may run: whether it may now, over a network other than Wi-Fi, the form parts
 * of each chunk, and the class that makes its requests.
 */
public interface IUpFileStrategy {
    boolean getCanUpFile();

    Map<String, String> getPartMap(int chunk, int chunks, long chunkSize, long position, long size);

    String getRequestClassName();

    boolean isNotWifiWork();

    boolean isBroadProcess();
}
