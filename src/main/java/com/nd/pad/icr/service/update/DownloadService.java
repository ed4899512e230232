/*
 * Downloads an update package for the VersionInfo in its start intent by sending create and stop
 * orders to CommonDownService and listening for its status broadcasts. The patch URL is preferred
 * over the full APK URL, and the current url and path pair in downloadUrl and localFilePath names
 * both the task id and the broadcast action. BEGIN, DOWNLOADING, FAIL and FINISH statuses drive
 * the DownloadNotifier and the shared DownloadStateCache; a failed or unmergeable patch falls back
 * to the full APK, and a verified APK is installed through the listener. The receiver must be
 * re-registered whenever the pair changes.
 */
package com.nd.pad.icr.service.update;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.smartcan.commons.util.helper.Tools;
import com.nd.smartcan.frame.downservice.CommonDownService;
import com.nd.smartcan.frame.downservice.CommonDownServiceConstant;
import com.nd.smartcan.frame.downservice.CommonDownServiceUtils;
import com.nd.smartcan.frame.update.AppUpdateHandler;
import com.nd.smartcan.frame.update.VersionInfo;

import java.io.File;

/**
 * 用于APK升级包下载的Service。<br>
 */
public final class DownloadService extends Service {
    //方便LogCat查阅
    private static final LogTag[] logTags = new LogTag[]{LogTag.APP_UPDATE, LogTag.APP_UPDATE_DOWNLOAD};

    /** sdp 下载进度更新时间 */
    private long progressInterval = 2000;

    /** 当前下载的地址 */
    private String downloadUrl = "";

    /** 下载到本地后存放的路径 */
    private String localFilePath = "";

    /** APK下载地址和安装包的信息 */
    private VersionInfo versionInfo;

    /**
     * Its filter holds the task id of the pair current at registration, so it is replaced by
     * unregistering and registering again whenever the pair changes.
     */
    private BroadcastReceiver progressReceiver;

    /**
     * 定义版本更新的回调接口
     */
    private AppUpdateHandler.AppUpdateListener updateListener = new AppUpdateHandler.AppUpdateListener() {
        @Override
        public void onAppUpdateFailed(String code, String message) {
            IcrLog.logTaggedError(logTags, "code: " + code + ", msg:" + message);
        }

        @Override
        public void onAppUpdateSuccess(String path) {
            // Called only from the FINISH branch after the APK passes isFileValid; when
            // isNewVersion returns false the file stays on disk and nothing is installed.
            String showTxt = "downloading apk success, path: " + path;
            IcrLog.logTaggedDebugFile(logTags, showTxt);

            if (!TextUtils.isEmpty(path)) {
                IcrLog.logTaggedDebugFile(logTags, "\u5224\u65ad\u5b89\u88c5");
                boolean newv = ApkUpdateUtils.isNewVersion(versionInfo);
                if (newv) {
                    ApkUpdateUtils.saveDownloadInfo(versionInfo);// 保存versionInfo信息
                    installDownloadedApk(path);
                } else {
                    IcrLog.logTaggedDebugFile(logTags, "\u5df2\u7ecf\u5f39\u8fc7\u4e00\u6b21\u5b89\u88c5\uff0c\u6682\u4e0d\u5b89\u88c5");
                }
            }
        }
    };

    /**
     * 安装已下载的Apk。
     */
    private void installDownloadedApk(final String apkPath) {
        String showTxt = "apk\u6587\u4ef6, path: " + apkPath;
        IcrLog.logTaggedDebugFile(logTags, showTxt);

        // The install is posted to the main looper; the caller has already checked that the path
        // is not empty.
        Handler handler = new Handler(AppApplication.getAppContext().getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Tools.installApk(apkPath, AppApplication.getAppContext());
            }
        });
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private DownloadNotifier notifier;

    @Override
    public void onCreate() {
        super.onCreate();

        // Created once per service instance, before any start command can reach stopDownloadTask,
        // which uses it.
        notifier = new DownloadNotifier(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // The key must match the one ApkUpdateCheckService puts.
            versionInfo = (VersionInfo) intent.getSerializableExtra(".EXTRA_VERSION_INFO");
            if (versionInfo == null) {
                IcrLog.logTaggedWarn(logTags, "VersionInfo is empty");
                return super.onStartCommand(intent, flags, startId);
            }

            // Patch first: with both URLs set, the patch URL and patch path are used; an empty
            // patch URL switches both to the full APK URL and path.
            String url = versionInfo.patch_download_url;
            String localFile = ApkUpdateUtils.getPatchDownloadPath(this, versionInfo);
            if (TextUtils.isEmpty(url)) {
                url = versionInfo.download_url;
                localFile = ApkUpdateUtils.getApkDownloadPath(this, versionInfo);
            }

            if (TextUtils.isEmpty(url)
                    || TextUtils.isEmpty(localFile)) {
                IcrLog.logTaggedWarn(logTags, "url or localFile is empty");
                return super.onStartCommand(intent, flags, startId);
            }


            // The cache is asked only when the running pair belongs to this version; if either of
            // its tasks is marked downloading, the request is rejected as HAVE_DOWNING and the
            // running download continues.
            if (TextUtils.equals(downloadUrl, versionInfo.patch_download_url)
                    || TextUtils.equals(downloadUrl, versionInfo.download_url)) {

                // 当前任务是全量或增量任务，检查是否在下载中
                boolean isDwn = DownloadStateCache.getInstance().isDownloading(versionInfo.patch_download_url,
                        ApkUpdateUtils.getPatchDownloadPath(this, versionInfo))
                        || DownloadStateCache.getInstance().isDownloading(versionInfo.download_url,
                            ApkUpdateUtils.getApkDownloadPath(this, versionInfo));

                if (isDwn) {
                    updateListener.onAppUpdateFailed("HAVE_DOWNING", "HAVE_DOWNING");
                    return super.onStartCommand(intent, flags, startId);
                }
            }

            // 当前任务未在下载中，可以开始新任务
            stopDownloadTask(downloadUrl, localFilePath);

            // The fields change only after the old task, named by the old pair, has been sent a
            // stop order; on the first start that pair is two empty strings.
            downloadUrl = url;
            localFilePath = localFile;

            // The old receiver listens for the old task id, so it is replaced before the create
            // order is sent and the new task's BEGIN broadcast matches the new filter.
            unregisterProgressReceiver();
            registerProgressReceiver();

            // 重启下载任务
            startDownloadTask();

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 注册下载进度监听广播
     */
    private void registerProgressReceiver() {
        IntentFilter progressFilter = new IntentFilter();
        progressFilter.addAction(CommonDownServiceUtils.generateTaskId(downloadUrl, localFilePath));
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Compared against the current fields rather than the registered filter, so after
                // restartDownload it matches only the new task.
                if (intent.getAction().equals(CommonDownServiceUtils.generateTaskId(downloadUrl, localFilePath))) {

                    CommonDownServiceConstant.DOWNLOAD_STATUS status = (CommonDownServiceConstant.DOWNLOAD_STATUS) intent.getSerializableExtra("broadcast_download_status");
                    //正在下载中
                    if (status == CommonDownServiceConstant.DOWNLOAD_STATUS.DOWNLOADING) {
                        long total = intent.getLongExtra("broadcast_long_progress", 0);
                        long totalsize = intent.getLongExtra("broadcast_long_total", 100);
                        // Percent example: 5,242,880 of 20,971,520 bytes gives 25; when both
                        // extras are missing the defaults give 0.
                        notifier.setProgress((int) (total * 100 / totalsize));

                        //开始执行
                    } else if (status == CommonDownServiceConstant.DOWNLOAD_STATUS.BEGIN) {
                        // The pair is marked only when BEGIN arrives; until then isDownloading
                        // reports false for it.
                        DownloadStateCache.getInstance().markStarted(downloadUrl, localFilePath);
                        String url = intent.getStringExtra("broadcast_string_key_remote_url");
                        notifier.showDownloading(ApkUpdateUtils.getFileNameFromUrl(url));

                        //下载失败
                    } else if (status == CommonDownServiceConstant.DOWNLOAD_STATUS.FAIL) {
                        DownloadStateCache.getInstance().markFinished(downloadUrl, localFilePath);
                        notifier.dismiss();

                        boolean netAv = ApkUpdateUtils.isNetworkAvailable(DownloadService.this);
                        if (!netAv) {
                            // A missing network is reported with an empty code and message; the
                            // Wi-Fi check below runs either way.
                            updateListener.onAppUpdateFailed("", "");
                        }
                        boolean netType = ApkUpdateUtils.isWifiConnected(DownloadService.this);
                        // 增量包下载失败时，WIFI下改为下载全量包
                        if (TextUtils.equals(downloadUrl, versionInfo.patch_download_url)
                                && netType) {

                            // Only a failed patch download on Wi-Fi falls back to the full APK;
                            // any other failure ends here with the notification already dismissed.
                            restartDownload();
                        }

                        //完成下载
                    } else if (status == CommonDownServiceConstant.DOWNLOAD_STATUS.FINISH) {
                        DownloadStateCache.getInstance().markFinished(downloadUrl, localFilePath);

                        // 增量包未能生成新的安装包时，改为下载全量包
                        if (versionInfo != null
                                && TextUtils.equals(downloadUrl, versionInfo.patch_download_url)
                                && TextUtils.isEmpty(ApkUpdateUtils.mergeIncrementPatch(DownloadService.this,
                                        versionInfo))) {

                            // A finished patch is merged; an empty merge result switches to
                            // downloading the full APK, whose BEGIN broadcast reposts the
                            // notification.
                            restartDownload();

                        } else {
                            notifier.dismiss();

                            // 检查文件合法性
                            String apkFilePath = ApkUpdateUtils.getApkDownloadPath(DownloadService.this, versionInfo);
                            // The APK path is verified even when the finished task was the patch.
                            if (!ApkUpdateUtils.isFileValid(apkFilePath, versionInfo)) {
                                updateListener.onAppUpdateFailed("FILE_ERROR", "FILE_ERROR");

                                // An invalid file is deleted so it is not treated as a ready
                                // download later; a failed delete is only logged.
                                File pathf = new File(apkFilePath);
                                if (pathf.exists()) {
                                    boolean ret = pathf.delete();
                                    if (!ret) {
                                        IcrLog.logTaggedWarn(logTags, "\u5220\u9664\u5931\u8d25 localFilePath: " + apkFilePath);
                                    }
                                }
                            } else {
                                if (versionInfo == null) {
                                    updateListener.onAppUpdateFailed(AppUpdateHandler.getInstance().getCode(),
                                            AppUpdateHandler.getInstance().getMessage());
                                } else {
                                    updateListener.onAppUpdateSuccess(apkFilePath);
                                }
                            }
                        }
                    }
                }
            }
        };
        registerReceiver(progressReceiver, progressFilter);
    }

    /**
     * Switches the current pair to the full APK and starts it with a fresh receiver; no stop order
     * is sent, as this runs only after the previous task reported FAIL or FINISH.
     */
    private void restartDownload() {

        downloadUrl = versionInfo.download_url;
        localFilePath = ApkUpdateUtils.getApkDownloadPath(DownloadService.this, versionInfo);

        unregisterProgressReceiver();
        registerProgressReceiver();

        startDownloadTask();
    }

    /**
     * 反注册下载进度监听广播
     */
    private void unregisterProgressReceiver() {
        if (progressReceiver != null) {
            unregisterReceiver(progressReceiver);
            progressReceiver = null;
        }
    }

    /**
     * The task id is derived from url and path, so the pair must equal the one in the create
     * order; the notification is dismissed as well.
     */
    private void stopDownloadTask(String url, String localFilePath) {
        Intent intent = new Intent(this, CommonDownService.class);
        String taskId = CommonDownServiceUtils.generateTaskId(url, localFilePath);
        intent.putExtra("key_down_order_task_id", taskId);
        intent.putExtra("key_down_order_code",
                "value_order_code_status_stop");
        startService(intent);

        notifier.dismiss();
    }

    private void startDownloadTask() {
        Intent intent = new Intent(this, CommonDownService.class);
        intent.putExtra("key_remote_down_url", downloadUrl);
        intent.putExtra("key_remote_down_file_path", localFilePath);
        String taskId = CommonDownServiceUtils.generateTaskId(downloadUrl, localFilePath);
        intent.putExtra("key_down_order_task_id", taskId);
        intent.putExtra("key_is_down_in_not_wifi", false);
        intent.putExtra("key_down_order_code",
                "value_order_code_status_create");
        intent.putExtra("key_broadcast_time", progressInterval);
        startService(intent);
    }

    @Override
    public void onDestroy() {
        // 停止下载服务
        try {
            // The stop order, unregistering and cache clearing all use the current pair, so this
            // download is no longer marked once the service ends; exceptions are logged and
            // super.onDestroy still runs.
            stopDownloadTask(downloadUrl, localFilePath);

            unregisterProgressReceiver();

            DownloadStateCache.getInstance().markFinished(downloadUrl, localFilePath);

            IcrLog.logTaggedWarn(logTags, "\u7ed3\u675f\u9500\u6bc1\u4e0b\u8f7d\u670d\u52a1");
        } catch (Exception e) {
            IcrLog.logTaggedWarn(logTags, "onDestroy error: " + e.getMessage());
        }
        super.onDestroy();
    }
}
