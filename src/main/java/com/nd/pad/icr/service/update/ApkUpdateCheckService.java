/*
 * Runs app update checks as a started service, chosen by the action of each start intent. One
 * action installs an already-downloaded package if its saved version code beats the installed one.
 * Another starts a check at once, and any other start runs a scheduled check that is held back
 * during a lesson. A check runs as an UpdateCheckTask whose result, back on the main thread,
 * either reports failure to the listener or calls installOrDownload, which installs a verified
 * local APK or starts DownloadService with the VersionInfo. A lesson broadcast sets the inLesson
 * and lastLessonTime fields read by scheduleCheck, cancels the running task and stops
 * DownloadService.
 */
package com.nd.pad.icr.service.update;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.utils.AppUtils;
import com.nd.pad.icr.utils.DebugUtils;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.smartcan.commons.util.helper.Tools;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.frame.update.AppUpdateHandler;
import com.nd.smartcan.frame.update.VersionInfo;

import java.io.File;

/**
 * 用于应用版本检测的Service。<br>
 * 执行版本检测时，如果上次的任务仍然未完成，则取消上次的任务，重新开始一次.<br>
 */
public class ApkUpdateCheckService extends Service {
    //方便LogCat查阅
    private static final LogTag[] logTags = new LogTag[]{LogTag.APP_UPDATE, LogTag.APP_UPDATE_CHECK};

    /** 上课时检测版本更新的启动间隔（单位：毫秒）：3小时 */
    private static final long INTERVAL_IN_LESSON = 1000 * 60 * 60 * 3;

    /**
     * Stays 0 until a lesson-start broadcast; scheduleCheck reads it only while inLesson is true,
     * and the same broadcast sets both, so it is stamped by then.
     */
    private long lastLessonTime = 0;//记录最后一次上课时间
    private boolean inLesson = false;//是否处于上课状态


    /** 检测任务 */
    private UpdateCheckTask checkTask;

    /** 定义版本更新的回调接口 */
    private AppUpdateHandler.AppUpdateListener updateListener = new AppUpdateHandler.AppUpdateListener() {
        @Override
        public void onAppUpdateFailed(String code, String message) {
            // UpdateCheckTask reports every non-install outcome here, including HAVE_DOWNING and
            // NO_DOWNLOAD_URL; they are only logged and nothing is retried.
            IcrLog.logTaggedError(logTags, "code: " + code + ", msg:" + message);
        }

        @Override
        public void onAppUpdateSuccess(String path) {
            // UpdateCheckTask only calls onAppUpdateFailed on this listener; a needed update goes
            // through installOrDownload instead, so this branch only logs.
            IcrLog.logTaggedDebugFile(logTags, "\u5f02\u5e38\u56de\u8c03");
        }
    };


    /**
     * 接收上课状态通知，上课时停止检测和下载
     */
    private BroadcastReceiver lessonStatusReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering in onCreate tracks lesson state for the whole service lifetime, before any
        // start command arrives; onDestroy unregisters it.
        registerLessonReceiver();
        IcrLog.logTaggedDebugFile(logTags, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IcrLog.logTaggedDebugFile(logTags, "onStartCommand");
        AppApplication appContext = AppApplication.getAppContext();

        // The debug switch overrides every action: it cancels any check in flight and stops
        // DownloadService, and no new check is started.
        if (DebugUtils.isCloseSdpUpdate()) {
            // sdp更新关闭时直接取消更新

            IcrLog.logTaggedDebugFile(logTags, "APK sdp\u66f4\u65b0\u5173\u95ed");

            cancelCheckTask();

            // 停止下载
            stopService(new Intent(appContext, DownloadService.class));

        } else if (intent != null) {
            final String action = intent.getAction();
            if (TextUtils.equals(action, "com.nd.pad.icr.service.update.CHECK_APP")) {
                // 优先检测本地是否已经下载安装包，直接安装

                final VersionInfo versionInfo = ApkUpdateUtils.getSaveVersionInfo();
                // Without saved version info there is nothing to install locally, so nothing more
                // happens for this start.
                if (versionInfo == null) return START_STICKY;
                String packageName = AppApplication.getAppContext().getPackageName();
                final PackageInfo pkgInfo = AppUtils.getPackageInfo2(AppApplication.getAppContext(), packageName);
                if (pkgInfo == null) {
                    IcrLog.logTaggedError(logTags, "pkgInfo  is null");
                    return START_STICKY;
                }

                // 版本过低，安装最新版本，直接从本地安装
                boolean needInstall = !TextUtils.isEmpty(versionInfo.version_code)
                        && StringUtils.toInt(versionInfo.version_code) > pkgInfo.versionCode;
                // Example: a saved version_code "120" against an installed versionCode of 118
                // gives true; an empty version_code short-circuits to false before any parsing.
                if (needInstall) {
                    // Only installs what is already on disk and verified; this path never starts a
                    // download and skips the isNewVersion check.
                    installIfDownloaded(versionInfo);
                } else {
                    IcrLog.logTaggedError(logTags, "\u672c\u5730\u6ca1\u6709\u53ef\u5347\u7ea7\u5b89\u88c5\u5305\u4fe1\u606f");
                }

            } else if (TextUtils.equals(action, "com.nd.pad.icr.service.update.CHECK_NOW")) {
                // 主动触发立即检测更新

                startUpdateCheck();

            } else {
                // 其他消息，按定时检测处理

                scheduleCheck();
            }
        } else {
            //参数意外为空，按定时检测处理
            scheduleCheck();

        }
        // START_STICKY asks the system to recreate the service if it is killed; such a restart
        // delivers a null intent, which the last else branch turns into a scheduled check.
        return START_STICKY;
    }

    /**
     * Reads the installed version code afresh each time and replaces checkTask, cancelling any
     * earlier task so only the newest check acts on its result.
     */
    public void startUpdateCheck() {

        String packageName = AppApplication.getAppContext().getPackageName();
        int versionCode = AppUtils.getVersionCode(AppApplication.getAppContext(), packageName);

        if (checkTask != null) {
            checkTask.cancel(true);
        }

        checkTask = new UpdateCheckTask(AppApplication.getAppContext(), packageName, versionCode, updateListener);
        checkTask.execute();
    }


    /**
     * Called from UpdateCheckTask.onUpdateState when an update is needed. A local APK that passes
     * isFileValid is installed if isNewVersion allows it; otherwise any stale file is deleted and
     * DownloadService is started, but only with a writable SD card, a network and Wi-Fi.
     */
    private void installOrDownload(VersionInfo versionInfo) {

        if (!ApkUpdateUtils.isSdCanWrite()) {
            IcrLog.logTaggedDebugFile(logTags, "SD\u5361\u4e0d\u53ef\u7528");
            return;
        }

        String localFilePath = ApkUpdateUtils.getApkDownloadPath(this, versionInfo);
        if (ApkUpdateUtils.isFileValid(localFilePath, versionInfo)) {

            // 本地已有apk且md5验证通过，进行安装判断
            IcrLog.logTaggedDebugFile(logTags, "\u5224\u65ad\u5b89\u88c5");

            // When isNewVersion returns false the valid APK stays on disk and no install is
            // posted; the version info is saved before the install is posted.
            boolean newv = ApkUpdateUtils.isNewVersion(versionInfo);
            if (newv) {
                ApkUpdateUtils.saveDownloadInfo(versionInfo);// 保存versionInfo信息

                installApk(localFilePath);

            } else {
                IcrLog.logTaggedDebugFile(logTags, "\u5df2\u7ecf\u5f39\u8fc7\u4e00\u6b21\u5b89\u88c5\uff0c\u6682\u4e0d\u5b89\u88c5");
            }

        } else {
            // 本地apk不存在或md5验证不通过，删除apk文件，
            // 从网络下载apk（判断网络状态是否有效）

            IcrLog.logTaggedDebugFile(logTags, "\u672c\u5730\u5df2\u6709\u7684apk\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u8005MD5\u4e0d\u5339\u914d");

            // isFile() excludes a directory at that path; the old file is removed before a
            // download writes to the same path.
            File pathf = new File(localFilePath);
            if (pathf.isFile() && pathf.exists()) {
                // 删除文件
                boolean flag = pathf.delete();
                if (!flag) {
                    IcrLog.logTaggedDebugFile(logTags, "\u5220\u9664\u5931\u8d25\uff1a" + localFilePath);
                }
            }

            // 判断网络是否可用
            boolean netWorkAvailable = ApkUpdateUtils.isNetworkAvailable(this);
            if (!netWorkAvailable) {
                IcrLog.logTaggedDebugFile(logTags, "\u7f51\u7edc\u4e0d\u53ef\u7528");
                return;
            }

            // 判断网络是否是wifi
            boolean networkTypeIsWifi = ApkUpdateUtils.isWifiConnected(this);
            // A non-Wi-Fi connection skips the download for this check.
            if (!networkTypeIsWifi) {
                IcrLog.logTaggedDebugFile(logTags, "\u7f51\u7edc\u7c7b\u578b\u4e0d\u662fWIFI");
                return;
            }

            // The extra key must match the one DownloadService.onStartCommand reads; VersionInfo
            // travels as a Serializable extra.
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra(".EXTRA_VERSION_INFO", versionInfo);
            startService(intent);
        }
    }

    /**
     * Unlike installOrDownload, never downloads and does not call isNewVersion or
     * saveDownloadInfo; a missing or invalid file is only logged.
     */
    private void installIfDownloaded(VersionInfo versionInfo) {

        if (!ApkUpdateUtils.isSdCanWrite()) {
            IcrLog.logTaggedDebugFile(logTags, "SD\u5361\u4e0d\u53ef\u7528");
            return;
        }

        String localFilePath = ApkUpdateUtils.getApkDownloadPath(this, versionInfo);
        if (ApkUpdateUtils.isFileValid(localFilePath, versionInfo)) {
            // 本地已有apk且md5验证通过
            installApk(localFilePath);

        } else {
            IcrLog.logTaggedDebugFile(logTags, "\u672c\u5730\u5df2\u6709\u7684apk\u6587\u4ef6\u4e0d\u5b58\u5728\u6216\u8005MD5\u4e0d\u5339\u914d");
        }
    }

    /**
     * 安装APK。
     */
    private void installApk(final String apkPath) {
        String showTxt = "apk\u6587\u4ef6, path: " + apkPath;
        IcrLog.logTaggedDebugFile(logTags, showTxt);

        // 路径不为空时，在主线程安装
        if (!TextUtils.isEmpty(apkPath)) {
            // The install is posted to the main looper and runs after the current callback
            // returns; an empty path posts nothing.
            Handler handler = new Handler(AppApplication.getAppContext().getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    Tools.installApk(apkPath, AppApplication.getAppContext());
                }
            });
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Outside a lesson a check starts at once. During a lesson it is skipped unless
     * INTERVAL_IN_LESSON has passed since the lesson broadcast: a lesson flagged 1 hour ago skips,
     * while one flagged 4 hours ago (14,400,000 ms against 10,800,000 ms) checks anyway.
     */
    private void scheduleCheck() {
        long interval = System.currentTimeMillis() - lastLessonTime;
        if (inLesson) {
            if (interval < INTERVAL_IN_LESSON) {
                IcrLog.logTaggedDebugFile(logTags, "\u4e0a\u8bfe\u65f6\u95f4\u5b9a\u65f6\u4e0b\u6b21\u542f\u52a8");
            } else {
                IcrLog.logTaggedDebugFile(logTags, "\u4e0a\u8bfe\u65f6\u95f4 \u53ef\u80fd\u5b58\u5728\u5f02\u5e38 \u8ddd\u79bb\u4e0a\u6b21\u4e0a\u8bfe\u66f4\u65b0\u95f4\u96943\u5c0f\u65f6");
                startUpdateCheck();
            }
        } else {
            IcrLog.logTaggedDebugFile(logTags, "\u975e\u4e0a\u8bfe\u65f6\u95f4\u68c0\u6d4b\u66f4\u65b0");
            startUpdateCheck();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions from cancelling or unregistering are caught so destruction completes;
        // unregisterReceiver throws if the receiver is not registered, which the null check in
        // unregisterLessonReceiver prevents.
        try {
            cancelCheckTask();
            unregisterLessonReceiver();
        } catch (Exception e) {
            IcrLog.logTaggedWarn(logTags, "onDestroy error: " + e.getMessage());
        }

    }

    /**
     * Nulling the field means a later startUpdateCheck creates a fresh task without cancelling
     * again; cancel(true) may interrupt the worker thread.
     */
    private void cancelCheckTask() {
        if (checkTask != null) {
            checkTask.cancel(true);
            checkTask = null;
        }
    }

    /**
     * 注册上课状态广播
     */
    private void registerLessonReceiver() {
        IntentFilter lessonStatusFilter = new IntentFilter();
        // The same string serves as the broadcast action and as the boolean extra key read below.
        lessonStatusFilter.addAction("com.nd.pad.icr.service.update.Class");
        lessonStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    IcrLog.logTaggedDebugFile(logTags, "intent is null");
                    return;
                }

                if (intent.getAction().equals("com.nd.pad.icr.service.update.Class")) {
                    // A missing extra defaults to true, so a broadcast without it counts as a
                    // lesson start.
                    inLesson = intent.getBooleanExtra("com.nd.pad.icr.service.update.Class", true);

                    if (inLesson) {
                        // Only a lesson start stamps the time; a lesson-end broadcast just clears
                        // inLesson.
                        lastLessonTime = System.currentTimeMillis();
                        // 停止检测和下载
                        cancelCheckTask();

                        Intent stopDownload = new Intent(context, DownloadService.class);
                        // Stopping DownloadService runs its onDestroy, which sends a stop order
                        // for the running download and clears its entry in DownloadStateCache.
                        stopService(stopDownload);

                        IcrLog.logTaggedDebugFile(logTags, "\u6536\u5230\u4e0a\u8bfe\u6d88\u606f\uff0c\u7981\u6b62\u66f4\u65b0\u670d\u52a1");

                    } else
                        IcrLog.logTaggedDebugFile(logTags, "\u66f4\u65b0\u6700\u65b0\u8bfe\u5802\u72b6\u6001 false");
                }
            }
        };
        // Registered without a handler, so onReceive runs on the main thread, the same thread as
        // onStartCommand and scheduleCheck that read these fields.
        registerReceiver(lessonStatusReceiver, lessonStatusFilter);
    }

    /**
     * 注销上课状态广播
     */
    private void unregisterLessonReceiver() {
        if (lessonStatusReceiver != null) {
            unregisterReceiver(lessonStatusReceiver);
            lessonStatusReceiver = null;
        }
    }


    /**
     * Inner, non-static class so it can call installOrDownload on the service. doInBackground
     * queries the version status off the main thread; onPostExecute acts on the result on the main
     * thread.
     */
    public class UpdateCheckTask extends AsyncTask<String, Integer, AppUpdateHandler.UPDATE_STATE> {
        private Context context;
        private String packageName;
        private int versionCode;
        private AppUpdateHandler.AppUpdateListener listener;

        public UpdateCheckTask(Context c, String packageName, int versionCode, AppUpdateHandler.AppUpdateListener l) {
            this.context = c;
            this.packageName = packageName;
            listener = l;
            this.versionCode = versionCode;
            // Maps the debug environment onto the handler's stage name before any query: DEV gives
            // dev, TEST and INTE both give test, PROD gives release, PRE gives preproduction, and
            // any other ordinal keeps dev. setType is applied to the shared AppUpdateHandler
            // instance.
            int envOrdinal = DebugUtils.getEnvOrdinal();
            String env = "dev";
            if(envOrdinal == DebugUtils.Env.DEV.ordinal()) {
                env = "dev";
            } else if(envOrdinal == DebugUtils.Env.TEST.ordinal()) {
                env = "test";
            } else if(envOrdinal == DebugUtils.Env.INTE.ordinal()) {
                env = "test";
            } else if(envOrdinal == DebugUtils.Env.PROD.ordinal()) {
                env = "release";
            } else if(envOrdinal == DebugUtils.Env.PRE.ordinal()) {
                env = "preproduction";
            }

            IcrLog.logTaggedDebugFile(logTags, "\u68c0\u6d4b\u66f4\u65b0\u7684\u73af\u5883\u4e3a\uff1a" + env);
            AppUpdateHandler.getInstance().setType(AppUpdateHandler.STAGE_TYPE.STAGE_RELEASE, env);
        }

        @Override
        protected AppUpdateHandler.UPDATE_STATE doInBackground(String... strings) {
            return checkStatus(strings);
        }

        protected AppUpdateHandler.UPDATE_STATE checkStatus(String... strings) {
            // A task cancelled before it queries returns null, which onUpdateState ignores.
            if (isCancelled()) return null;
            return AppUpdateHandler.getInstance().checkVersionStatus(packageName, versionCode);
        }

        @Override
        protected void onPostExecute(AppUpdateHandler.UPDATE_STATE update_state) {
            onUpdateState(update_state);
        }

        protected void onUpdateState(AppUpdateHandler.UPDATE_STATE state) {
            if (isCancelled()) {
                return;
            } else if (state == null) {
                return;
            }
            // Forced and optional updates are handled alike here.
            boolean needUpdate = state == AppUpdateHandler.UPDATE_STATE.NEED_FORCE_UPDATE
                    || state == AppUpdateHandler.UPDATE_STATE.NEED_UNFORCE_UPDATE;

            // The version info, code, message and URLs are read from the same handler instance
            // that checkVersionStatus ran on.
            VersionInfo versionInfo = AppUpdateHandler.getInstance().getVersionInfo();
            if (versionInfo == null) {
                listener.onAppUpdateFailed(AppUpdateHandler.getInstance().getCode(),
                        AppUpdateHandler.getInstance().getMessage());
                return;
            } else {

                String code = AppUpdateHandler.getInstance().getCode();
                String msg = AppUpdateHandler.getInstance().getMessage();
                String dUrl = AppUpdateHandler.getInstance().getDownloadUrl();
                String pUrl = AppUpdateHandler.getInstance().getPatchUrl();

                // 已经在下载中
                if ((!TextUtils.isEmpty(dUrl)
                        && DownloadStateCache.getInstance().isDownloading(dUrl, ApkUpdateUtils.getApkDownloadPath(context, versionInfo)))
                        || (!TextUtils.isEmpty(pUrl)
                            && DownloadStateCache.getInstance().isDownloading(pUrl, ApkUpdateUtils.getPatchDownloadPath(context, versionInfo)))
                    ) {

                    // If either the full APK or the patch for this version is already marked
                    // downloading in DownloadStateCache, the result becomes a HAVE_DOWNING failure
                    // so DownloadService is not started twice.
                    code = msg = "HAVE_DOWNING";
                    needUpdate = false;
                }

                if (!needUpdate) {

                    IcrLog.logTaggedError(logTags, "code: " + code + ", msg: " + msg);
                    listener.onAppUpdateFailed(code, msg);
                    return;

                } else {

                    // An update with neither URL is reported as NO_DOWNLOAD_URL, so
                    // installOrDownload is reached only when at least one URL exists.
                    if (TextUtils.isEmpty(dUrl) && TextUtils.isEmpty(pUrl)) {
                        IcrLog.logTaggedError(logTags, "no download url and patch url.");
                        listener.onAppUpdateFailed("NO_DOWNLOAD_URL", "NO_DOWNLOAD_URL");
                        return;
                    }

                    //need update
                    installOrDownload(versionInfo);
                }
            }
        }
    }
}
