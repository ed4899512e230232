package com.nd.contentService;

import android.content.Context;

import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.datalayer.manager.SdkManager;
import com.nd.smartcan.datatransfer.DataProcessOptions;
import com.nd.smartcan.datatransfer.DataTransfer;
import com.nd.smartcan.datatransfer.DefaultConfigurationFactory;
import com.nd.smartcan.datatransfer.listener.IDataProcessListener;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * One download of the content service on the transfer engine. It runs on the calling thread and
 * returns once the file is saved or the download has failed, so ContentService keeps the key busy
 * for the whole download. The listener hears the progress and the success; a failure goes to the
 * completion callback when one is given, else to the listener; the callback also hears the
 * success.
 */
public class DownloadTask {

    /**
     * Downloads the static file at relativeUrl of the service serviceName, which needs no session:
     * sessionId and extra are not sent.
     */
    public void download(String relativeUrl, String serviceName, int sessionId, Object extra, String savePath,
                         TransferListener listener, CompletionCallback cb) {
        String url = new ClientResource("${CSBaseUrl}static/" + serviceName
                + (relativeUrl.startsWith("/") ? "" : "/") + relativeUrl).getURI();
        transfer(url, relativeUrl, savePath, listener, cb);
    }

    /**
     * Downloads entity.url into the folder entity.file, as entity.fileName.
     */
    public void downloadEntity(Context context, TransferEntity entity, TransferListener listener,
                               CompletionCallback cb) {
        transfer(entity.url, entity.url, new File(entity.file, entity.fileName).getAbsolutePath(), listener, cb);
    }

    private void transfer(final String url, String key, String savePath, final TransferListener listener,
                          CompletionCallback cb) {
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        try {
            DataTransfer.getInstance().downFile(url, savePath, new DataProcessOptions(
                    DefaultConfigurationFactory.getDefaultDownFileProcess(), null, null, null, null),
                    new IDataProcessListener() {
                        @Override
                        public void onNotifyBeginExecute(String remoteUrl, String localFilePath, boolean isDownFile) {
                        }

                        @Override
                        public void onNotifyProgress(String remoteUrl, String localFilePath, boolean isDownFile,
                                                     long current, long total) {
                            if (listener != null) {
                                listener.onProgress(remoteUrl, current, total);
                            }
                        }

                        @Override
                        public void onNotifyPostExecute(String remoteUrl, String localFilePath, boolean isDownFile,
                                                        Object result) {
                            // null: the download was stopped before it ended
                            if (result == null) {
                                failure[0] = new ContentServiceException("stopped: " + remoteUrl);
                            }
                            done.countDown();
                        }

                        @Override
                        public void onNotifyPostFail(String remoteUrl, String localFilePath, boolean isDownFile,
                                                     Exception exception) {
                            failure[0] = exception;
                            done.countDown();
                        }
                    });
            done.await();
        } catch (Exception e) {
            failure[0] = e;
        }
        if (failure[0] == null) {
            if (listener != null) {
                listener.onSuccess(url, savePath, "");
            }
            if (cb != null) {
                cb.onComplete(key, savePath, true, null);
            }
        } else if (cb != null) {
            cb.onComplete(key, savePath, false, failure[0]);
        } else if (listener != null) {
            listener.onError(url, SdkManager.sharedManager().getApp()
                    .getString(R.string.contentservicesdk_is_download_fail, url), 0);
        }
    }
}
