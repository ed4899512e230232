/*
 * Runs as an unbound Android service that drives the shared DataTransfer engine. onCreate
 * initialises the engine, and onStartCommand reads the order from the intent and either stops a
 * task or creates one. create checks Wi-Fi, makes the target folder and submits a download, whose
 * TaskBroadcaster turns the engine's callbacks into broadcasts. The service keeps no task list;
 * the engine holds running tasks by key.
 */
package com.nd.smartcan.frame.downservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datatransfer.DataProcessOptions;
import com.nd.smartcan.datatransfer.DataTransfer;
import com.nd.smartcan.datatransfer.DataTransferConfiguration;
import com.nd.smartcan.datatransfer.DefaultConfigurationFactory;
import com.nd.smartcan.datatransfer.SelfException.DuplicateTaskException;
import com.nd.smartcan.datatransfer.listener.IDataProcessListener;

import java.io.File;

/**
 * Downloads a remote file into a local path, resuming a partial download, on orders sent with
 * startService: "value_order_code_status_create" starts the task, "value_order_code_status_stop"
 * stops the task named by "key_down_order_task_id" (CommonDownServiceUtils.generateTaskId).
 * Each task broadcasts its status with its id as the action: BEGIN, DOWNLOADING at most once every
 * "key_broadcast_time" ms, then FINISH or FAIL. Unless "key_is_down_in_not_wifi" is set, a task
 * created away from Wi-Fi fails at once.
 */
public class CommonDownService extends Service {

    private static final String TAG = "CommonDownService";

    @Override
    public void onCreate() {
        super.onCreate();
        // DataTransfer keeps only its first configuration, so a service created again reuses the
        // engine built the first time.
        DataTransfer.getInstance().init(new DataTransferConfiguration.Builder(this).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String taskId = intent.getStringExtra("key_down_order_task_id");
            String order = intent.getStringExtra("key_down_order_code");
            // Any other or missing order code does nothing.
            if ("value_order_code_status_stop".equals(order)) {
                // The engine knows a task by the key DataTransfer derives from url and path, so
                // this stop matches only a taskId made by generateTaskId for the same pair.
                DataTransfer.getInstance().stop(taskId);
            } else if ("value_order_code_status_create".equals(order)) {
                // key_broadcast_time defaults to 0, which lets every progress callback through as
                // a broadcast.
                create(taskId, intent.getStringExtra("key_remote_down_url"),
                        intent.getStringExtra("key_remote_down_file_path"),
                        intent.getBooleanExtra("key_is_down_in_not_wifi", false),
                        intent.getLongExtra("key_broadcast_time", 0));
            }
        }
        // If the process is killed, the system does not recreate the service unless new orders
        // arrive.
        return START_NOT_STICKY;
    }

    private void create(String taskId, String url, String localFilePath, boolean downInNotWifi, long broadcastTime) {
        TaskBroadcaster broadcaster = new TaskBroadcaster(taskId, url, broadcastTime);
        if (!downInNotWifi && !isWifiConnected()) {
            Logger.w(TAG, "not on Wi-Fi, task not started: " + taskId);
            broadcaster.send(CommonDownServiceConstant.DOWNLOAD_STATUS.FAIL, 0, 0);
            return;
        }
        // getParentFile is null for a bare file name, which skips folder creation; a failed mkdirs
        // is only logged and the download still goes ahead.
        File parent = new File(localFilePath).getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Logger.w(TAG, "can not create " + parent);
        }
        try {
            // Only the factory's default download processor is set; the nulls leave the extra
            // object, headers, downloader and uploader unset.
            DataTransfer.getInstance().downFile(url, localFilePath,
                    new DataProcessOptions(DefaultConfigurationFactory.getDefaultDownFileProcess(), null, null, null, null),
                    broadcaster);
        } catch (DuplicateTaskException e) {
            // A second create for a download that is still running is refused by the engine; it is
            // only logged, and no broadcast tells the caller.
            Logger.w(TAG, e.getMessage());
        }
    }

    private boolean isWifiConnected() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A null result, as on a device without Wi-Fi, counts as not connected.
        return wifi != null && wifi.isConnected();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound and is driven only through startService.
        return null;
    }

    /**
     * Turns one task's callbacks into broadcasts.
     */
    private class TaskBroadcaster implements IDataProcessListener {
        private final String taskId;
        private final String url;
        private final long broadcastTime;
        /**
         * Starts at 0, so the first progress call passes the throttle.
         */
        private long lastProgressTime;

        TaskBroadcaster(String taskId, String url, long broadcastTime) {
            this.taskId = taskId;
            this.url = url;
            this.broadcastTime = broadcastTime;
        }

        void send(CommonDownServiceConstant.DOWNLOAD_STATUS status, long progress, long total) {
            // The task id is the action, so a receiver hears one task by filtering on that id.
            Intent intent = new Intent(taskId);
            intent.putExtra("broadcast_download_status", status);
            intent.putExtra("broadcast_long_progress", progress);
            intent.putExtra("broadcast_long_total", total);
            intent.putExtra("broadcast_string_key_remote_url", url);
            sendBroadcast(intent);
        }

        @Override
        public void onNotifyBeginExecute(String remoteUrl, String localFilePath, boolean isDownFile) {
            send(CommonDownServiceConstant.DOWNLOAD_STATUS.BEGIN, 0, 0);
        }

        @Override
        public void onNotifyProgress(String remoteUrl, String localFilePath, boolean isDownFile, long current, long total) {
            long now = System.currentTimeMillis();
            // With broadcastTime 500 and calls at 1000, 1300 and 1600 ms, only 1000 and 1600
            // broadcast, because 1300 minus 1000 is 300, below 500.
            if (now - lastProgressTime >= broadcastTime) {
                lastProgressTime = now;
                send(CommonDownServiceConstant.DOWNLOAD_STATUS.DOWNLOADING, current, total);
            }
        }

        /**
         * A stopped or paused task ends with a null result and sends nothing more.
         */
        @Override
        public void onNotifyPostExecute(String remoteUrl, String localFilePath, boolean isDownFile, Object result) {
            if (result != null) {
                // Sends the file's size on disk as both progress and total; File.length gives 0 if
                // the file is missing.
                long length = new File(localFilePath).length();
                send(CommonDownServiceConstant.DOWNLOAD_STATUS.FINISH, length, length);
            }
        }

        @Override
        public void onNotifyPostFail(String remoteUrl, String localFilePath, boolean isDownFile, Exception exception) {
            Logger.w(TAG, "download failed: " + url + ", " + exception);
            // The exception is only logged; the FAIL broadcast carries zeros.
            send(CommonDownServiceConstant.DOWNLOAD_STATUS.FAIL, 0, 0);
        }
    }
}
