package com.nd.smartcan.content.model;

/**
 * The upload and download host names of one route to the content service.
 */
public class HostData {

    private String mUpload;
    private String mDownload;

    public void setUpload(String upload) {
        mUpload = upload;
    }

    public String getDownload() {
        return mDownload;
    }

    public void setDownload(String download) {
        mDownload = download;
    }
}
