package com.nd.smartcan.frame.downservice;

import com.nd.smartcan.datatransfer.assist.keying.DefaultKeyGenerator;

/**
 * Helpers for the callers of CommonDownService.
 */
public final class CommonDownServiceUtils {

    /**
     * The id of the task that downloads url into localFilePath: the stop order names it, and the
     * task's broadcasts carry it as their action.
     */
    public static String generateTaskId(String url, String localFilePath) {
        return new DefaultKeyGenerator().generate(url, localFilePath, true);
    }

    private CommonDownServiceUtils() {
    }
}
