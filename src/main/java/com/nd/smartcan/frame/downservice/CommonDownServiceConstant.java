package com.nd.smartcan.frame.downservice;

/**
 * Values CommonDownService broadcasts.
 */
public final class CommonDownServiceConstant {

    /**
     * Status of a download task, sent as the Serializable extra "broadcast_download_status".
     */
    public enum DOWNLOAD_STATUS {
        BEGIN, DOWNLOADING, FAIL, FINISH
    }

    private CommonDownServiceConstant() {
    }
}
