/*
 * Declares the four callbacks one transfer task sends; each carries the task's remote URL, local
 * path and direction, so one listener can tell several tasks apart.
 */
package com.nd.smartcan.datatransfer.listener;

/**
 * Callbacks of one transfer task, posted to the engine's handler.
 */
public interface IDataProcessListener {

    void onNotifyBeginExecute(String remoteUrl, String localFilePath, boolean isDownFile);

    void onNotifyProgress(String remoteUrl, String localFilePath, boolean isDownFile, long current, long total);

    void onNotifyPostExecute(String remoteUrl, String localFilePath, boolean isDownFile, Object result);

    void onNotifyPostFail(String remoteUrl, String localFilePath, boolean isDownFile, Exception exception);
}
