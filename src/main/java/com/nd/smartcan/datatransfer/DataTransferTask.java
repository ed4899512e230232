/*
 * Runs one upload or download. It takes the lock held in its DataProcessInfo, posts a begin
 * callback, and then runs the configured IDataProcessor through onPreExecute, processData and
 * onPostExecute. The task passes itself to processData as the listener, so the processor can
 * report progress, poll the stop and pause flags, and get the downloader or uploader. Every
 * listener callback is posted to the engine configuration's handler instead of being called on the
 * worker thread. Whether the work succeeds or fails, the task then removes itself from the engine
 * by key and releases the lock.
 */
package com.nd.smartcan.datatransfer;

import android.os.Handler;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datatransfer.download.IFileDownloader;
import com.nd.smartcan.datatransfer.listener.IDataProcessListenerForAdapter;
import com.nd.smartcan.datatransfer.process.IDataProcessor;
import com.nd.smartcan.datatransfer.upload.IFileUpLoader;
import com.nd.smartcan.datatransfer.utils.L;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class  DataTransferTask implements IDataProcessListenerForAdapter, Runnable {

    private static final String TAG = "DataTransferTask";
    private volatile boolean stoped = false; //任务是否停止(注ReentrantLock的lock是线程安全的)
    private volatile boolean isPause = false; //任务是否暂停(注volatile只是保证每个线程访问的是最新值)
    private static final String LOG_START_DISPLAY_IMAGE_TASK = "Start DataTransfer File task [%s]";
    private static final String LOG_WAITING_FOR_IMAGE_LOADED = "File already is DataTransfer. Waiting... [%s]";
    final DataProcessInfo dataProcessInfo;
    private final DataTransferEngine engine;
    private final String dataProcessKey;
    /**
     * When true, the file at localFilePath is deleted after success and after failure, for
     * downloads as well as uploads, before the listener callback is posted.
     */
    private boolean isDeleteAfterUpFile;
    /** @param dataProcessInfo 任务信息
     *  @param isDeleteAfterUpFile 任务结束后是否删除本地文件，默认不删除
     */
    public DataTransferTask(DataTransferEngine engine,
                            DataProcessInfo dataProcessInfo,boolean isDeleteAfterUpFile) {
        this.engine = engine;
        this.dataProcessInfo = dataProcessInfo;
        this.dataProcessKey = dataProcessInfo.dataProcessKey;
        this.isDeleteAfterUpFile = isDeleteAfterUpFile;
    }
    public DataTransferTask(DataTransferEngine engine,
                            DataProcessInfo dataProcessInfo) {
        // Uses false, so the local file is kept.
        this(engine,dataProcessInfo,false);
    }
    public void stop() {
        this.stoped = true;
    }
    public void pause() {
        this.isPause = true;
    }
    @Override
    public void run() {
        // The lock belongs to the DataProcessInfo and not to this task, so tasks that share one
        // info object run one at a time. A later task blocks in lock() until the earlier one
        // unlocks.
        final ReentrantLock dataProcessUpDownLock = dataProcessInfo.dataProcessUpDownLock;
        L.d(LOG_START_DISPLAY_IMAGE_TASK, this.dataProcessKey);
        // This check only drives the waiting log message. The real wait happens in lock(), and the
        // lock may change state between the two calls.
        if (dataProcessUpDownLock.isLocked()) {
            L.d(LOG_WAITING_FOR_IMAGE_LOADED, this.dataProcessKey);
        }

        dataProcessUpDownLock.lock();
        try {
            final DataProcessOptions option = dataProcessInfo.option;
            final IDataProcessor iDataProcessor = option.getIDataProcessor();
            // The begin callback is posted before any processor work. Posts on one handler run in
            // the order they were queued, so it reaches the listener ahead of progress and result
            // callbacks.
            onNotifyPostBegin();
            Object objPre = iDataProcessor.onPreExecute();
            // Stop and pause work only as far as processData polls isStop() and isPause() on this
            // listener.
            Object obj = iDataProcessor.processData(dataProcessInfo.remoteUrl,
                    dataProcessInfo.localFilePath, this, option.getExtraObject(),
                    option.getRequestPropertyHashMap(),objPre);
            onNotifyPostExecute(iDataProcessor.onPostExecute(obj));
        }catch (Exception ex){
            Logger.e(TAG, "run:" + ex.getMessage());
            fireCancelEvent(ex);
        }finally {
            // removeByKey gets its own try so that an error there cannot skip unlock(). A lock
            // left held would block every later task that shares this DataProcessInfo.
            try {
                engine.removeByKey(getTaskId());
            } catch (Exception e) {
                Logger.e(TAG, "removeByKey error 不影响使用:" + e.getMessage());
            }
            dataProcessUpDownLock.unlock();
        }
    }

    private void fireCancelEvent(Exception exception) {
        onNotifyPostFail(exception);
    }


    @Override
    public void onNotifyProgress(final long current, final long total) {
        if (dataProcessInfo.listener != null) {
            // current and total are captured as final values, so each posted Runnable reports the
            // numbers from the moment of its own call.
            runTask(new Runnable() {
                @Override
                public void run() {
                    dataProcessInfo.listener.onNotifyProgress(dataProcessInfo.remoteUrl,dataProcessInfo.localFilePath, dataProcessInfo.isDownFile, current, total);
                }
            }, engine.configuration.handler);
        }
    }

    /**
     * 获取设置中的DecodeFile属性，没有设置的话，选择默认DecodeFile
     */
    @Override
    public IFileDownloader getDecodeFile() {
        IFileDownloader iFileDownloader = null;
        // A downloader set in the task options wins. If the options are absent or give null, the
        // engine-wide default is used.
        if(dataProcessInfo.option != null){
            iFileDownloader =  dataProcessInfo.option.getIFileDownloader();
        }
        if(iFileDownloader == null){
            iFileDownloader = engine.configuration.mIFileDownloader;
        }
        return iFileDownloader;
    }

    /**
     * 获取设置中的EnCodeFile属性，没有设置的话，选择默认EnCodeFile
     */
    @Override
    public IFileUpLoader getEnCodeFile() {
        IFileUpLoader iFileUpLoader = null;
        // Resolved the same way as getDecodeFile: the per-task uploader first, then the engine
        // configuration's uploader, which may itself be null.
        if(dataProcessInfo.option != null){
            iFileUpLoader =  dataProcessInfo.option.getIFileUpLoader();
        }
        if(iFileUpLoader == null){
            iFileUpLoader =  engine.configuration.mIFileUpLoader;
        }
        return iFileUpLoader;
    }


    @Override
    public boolean isStop() {
        return stoped;
    }

    @Override
    public boolean isPause() {
        return isPause;
    }


    public String getTaskId(){
        return dataProcessKey;
    }

    private void onNotifyPostBegin() {
        if (dataProcessInfo.listener != null) {
            runTask(new Runnable() {
                @Override
                public void run() {
                    dataProcessInfo.listener.onNotifyBeginExecute(dataProcessInfo.remoteUrl,dataProcessInfo.localFilePath,dataProcessInfo.isDownFile);
                }
            }, engine.configuration.handler);
        }
    }

    private void onNotifyPostFail(final Exception exception) {
        if (isDeleteAfterUpFile) {
            File file = new File(dataProcessInfo.localFilePath);
            // The boolean returned by File.delete is ignored, so a file that cannot be deleted
            // still leads to the failure callback.
            if (file.exists()) file.delete();
        }
        if (dataProcessInfo.listener != null) {
            runTask(new Runnable() {
                @Override
                public void run() {
                    dataProcessInfo.listener.onNotifyPostFail(dataProcessInfo.remoteUrl,dataProcessInfo.localFilePath,dataProcessInfo.isDownFile,exception);
                }
            }, engine.configuration.handler);
        }

    }

    /**
     * result is the value returned by the processor's onPostExecute and is handed to the listener
     * unchanged.
     */
    private void onNotifyPostExecute(final Object result) {
        if (isDeleteAfterUpFile) {
            File file = new File(dataProcessInfo.localFilePath);
            if (file.exists()) file.delete();
        }
        if (dataProcessInfo.listener != null) {
            runTask(new Runnable() {
                @Override
                public void run() {
                    dataProcessInfo.listener.onNotifyPostExecute(dataProcessInfo.remoteUrl,dataProcessInfo.localFilePath,dataProcessInfo.isDownFile,result);
                }
            }, engine.configuration.handler);
        }

    }

    /**
     * Posts the runnable to the handler's thread
     */
    static void runTask(Runnable r, Handler handler) {
        handler.post(r);
    }
}
