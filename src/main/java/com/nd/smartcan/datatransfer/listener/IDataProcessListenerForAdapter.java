package com.nd.smartcan.datatransfer.listener;

import com.nd.smartcan.datatransfer.download.IFileDownloader;
import com.nd.smartcan.datatransfer.upload.IFileUpLoader;

/**
 * What a data processor asks of its running task: where to read or write, whether to go on, and
 * where to report progress.
 */
public interface IDataProcessListenerForAdapter {

    void onNotifyProgress(long current, long total);

    IFileDownloader getDecodeFile();

    IFileUpLoader getEnCodeFile();

    boolean isStop();

    boolean isPause();
}
