/*
 * Holds the fixed description of one transfer task: its key, direction, remote and local ends,
 * options and listener, all set once by the constructor.
 */
package com.nd.smartcan.datatransfer;

import com.nd.smartcan.datatransfer.listener.IDataProcessListener;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One transfer: its key, what to transfer where, how, and who hears of it.
 */
public class DataProcessInfo {

    final String dataProcessKey;
    /**
     * Each info gets a lock of its own, so two tasks never share one.
     */
    final ReentrantLock dataProcessUpDownLock = new ReentrantLock();
    final DataProcessOptions option;
    final String remoteUrl;
    final String localFilePath;
    final IDataProcessListener listener;
    /**
     * True for a download into localFilePath, false for an upload from it.
     */
    final boolean isDownFile;

    public DataProcessInfo(String dataProcessKey, String remoteUrl, String localFilePath, boolean isDownFile,
                           DataProcessOptions option, IDataProcessListener listener) {
        this.dataProcessKey = dataProcessKey;
        this.remoteUrl = remoteUrl;
        this.localFilePath = localFilePath;
        this.isDownFile = isDownFile;
        this.option = option;
        this.listener = listener;
    }
}
