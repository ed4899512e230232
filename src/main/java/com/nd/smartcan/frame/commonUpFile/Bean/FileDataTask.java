/*
 * Describes one file upload by its server URL and local path, both fixed at construction, and
 * reports its type as "file". The task id stays null until setTaskId assigns it.
 */
package com.nd.smartcan.frame.commonUpFile.Bean;

/**
 * The upload of a local file to a server URL.
 */
public class FileDataTask extends BaseWantUpDataTask {

    private final String mUpLoadFileServerurl;
    private final String mFilePath;
    private String mTaskId;

    public FileDataTask(String upLoadFileServerurl, String filePath) {
        mUpLoadFileServerurl = upLoadFileServerurl;
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    @Override
    public String getTaskType() {
        // A constant tag that tells file tasks apart from other kinds.
        return "file";
    }

    @Override
    public String getTaskId() {
        return mTaskId;
    }

    @Override
    public void setTaskId(String taskId) {
        mTaskId = taskId;
    }

    @Override
    public String getUpLoadFileServerurl() {
        return mUpLoadFileServerurl;
    }
}
