package com.nd.smartcan.core.download;

/**
 * Result of a download started by DownloadHandler.
 */
public interface DownloadListener {
    void onDownloadFinished(String uri);

    void onDownloadFailed(int code);
}
