/*
 * Static bridge between this app and an external VR player. It holds the player's service
 * interface, forwards play, exit, install, uninstall and query calls to it, and relays the
 * player's result broadcasts to registered ResultListeners. Service state changes are pushed to
 * StateListeners, kept one per listener class. A second path extracts a bundled player APK from
 * this app's own package file, has it signed on an AsyncTask worker and then starts its
 * installation. Forwarding methods check that setService supplied a service, log and swallow
 * exceptions, and fall back to false or null.
 */
package com.nd.pad.icr.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.exception.IcrException;
import com.nd.pad.icr.maf.model.VRResourceRecordData;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;
import com.nd.smartcan.commons.util.helper.Tools;
import com.nd.vr.gearplayer.sdk.IVrClassroomService;
import com.nd.vrstore.signaturesdk.SignatureLauncher;
import com.nd.vrstore.signaturesdk.internal.SignatureListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VRPlayerHelper {

    private static final LogTag[] TAG = {LogTag.VR_PLAYER_HELPER};

    /**
     * Supplied from outside through setService. While it is null, every forwarding call logs a
     * warning and returns its default.
     */
    private static IVrClassroomService service;
    // 服务状态
    private static ServiceState curServiceState = ServiceState.UNKNOWN;
    // One listener of each kind (class begin's, VR resource management's), each kind's latest
    private static final Map<Class<?>, StateListener> stateListeners = new LinkedHashMap<>();

    /**
     * Keeps the latest player install task so that a new request or cancelInstall can cancel it.
     */
    private static InstallTask installTask;
    /**
     * 安装资源 监听器list
     */
    private static List<ResultListener> listeners = new ArrayList<>();
    /**
     * 下次广播后需要移除的监听list
     */
    private static List<ResultListener> cleanupListeners = new ArrayList<ResultListener>();


    /**
     * Replaces all current result listeners with this one, then registers the broadcast receiver
     * for the four player actions.
     */
    public static void registerListener(Context context, ResultListener listener) {
        synchronized (listeners) {
            // 只保留当前监听器
            listeners.clear();
            listeners.add(listener);
        }
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.nd.vr.gearplayer.ACTION_INSTALL_RESULT");
            intentFilter.addAction("com.nd.vr.gearplayer.ACTION_UNINSTALL_RESULT");

            intentFilter.addAction("com.nd.vr.gearplayer.ACTION_SERVICE_READY");
            intentFilter.addAction("com.nd.vr.gearplayer.ACTION_SERVICE_UNDISCONNECTED");

            Context appContext = context.getApplicationContext();
            // 先注销已注册的接收器，避免重复注册
            try {
                appContext.unregisterReceiver(resultReceiver);
            } catch (IllegalArgumentException e) {
                // 未注册过，忽略
            }
            // Registering on the application context ties the receiver to the process rather than
            // to the caller's Activity.
            appContext.registerReceiver(resultReceiver, intentFilter);

        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    /**
     * 添加安装监听器
     */
    private static void addListener(ResultListener listener) {
        // Appends only if the listener is not already present. Unlike registerListener it keeps
        // earlier listeners, so install and uninstall callers build up until they are queued
        // through addCleanupListener.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }


    /**
     * Keyed by the listener's runtime class, so a second instance of the same class replaces the
     * first. LinkedHashMap keeps that class's original position on replacement, so notification
     * order follows first registration.
     */
    public synchronized static void setServiceStateListener(StateListener listener) {
        stateListeners.put(listener.getClass(), listener);
    }

    /**
     * Synchronized on the class, like setCurServiceState, so a reader never sees a state halfway
     * through a change.
     */
    public synchronized static ServiceState getCurServiceState() {
        return curServiceState;
    }

    public synchronized static void setCurServiceState(ServiceState curServiceState) {

        // Listeners are notified only on a real change, so setting the same state twice does
        // nothing. Notification runs on the caller's thread while holding the class lock.
        if (VRPlayerHelper.curServiceState != curServiceState) {

            IcrLog.logTaggedDebugFile(TAG, "setCurServiceState Thread ："+Thread.currentThread().getId());
            VRPlayerHelper.curServiceState = curServiceState;
            for (StateListener stateListener : stateListeners.values()) {
                stateListener.onServiceStateChanged(VRPlayerHelper.curServiceState);
            }
        }
    }

    public static void setService(IVrClassroomService newService) {
        service = newService;
    }

    public static IVrClassroomService getService() {
        return service;
    }

    /**
     * 播放器广播接收器
     */
    private static BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver runs on the main thread and holds the listeners lock for the whole
            // dispatch, so registerListener or addListener on another thread waits for every
            // callback. Queued cleanup listeners are removed only after the dispatch loops finish.
            // A listener queued before this broadcast still receives it and is then dropped, which
            // also keeps the list from changing during iteration.
            synchronized (listeners) {
                if ("com.nd.vr.gearplayer.ACTION_INSTALL_RESULT".equals(intent.getAction())) {
                    String pkgName = intent.getStringExtra("package");
                    // A missing install_ret extra is read as 1. The msg argument passed on from
                    // this broadcast is always null.
                    int result = intent.getIntExtra("install_ret", 1);
                    IcrLog.logTaggedDebugFile(TAG, "安装结果:" + result);

                    for (ResultListener listener : listeners) {
                        listener.onInstalled(pkgName, result, null);
                    }
                }

                if ("com.nd.vr.gearplayer.ACTION_UNINSTALL_RESULT".equals(intent.getAction())) {
                    String pkgName = intent.getStringExtra("package");
                    for (ResultListener listener : listeners) {
                        listener.onUninstalled(pkgName);
                    }
                }
                if ("com.nd.vr.gearplayer.ACTION_SERVICE_READY".equals(intent.getAction())) {
                    for (ResultListener listener : listeners) {
                        listener.onServiceReady();
                    }
                }
                if ("com.nd.vr.gearplayer.ACTION_SERVICE_UNDISCONNECTED".equals(intent.getAction())) {
                    for (ResultListener listener : listeners) {
                        listener.onServiceDisconnected();
                    }
                }
                // 清理 待移除的监听器
                clearCleanupListeners();
            }
        }
    };

    /**
     * 播放资源。
     *
     * @param path   路径
     * @param params 参数
     * @return true成功
     */
    public static boolean playResource(final String path, Bundle params) {
        // Returns the service's answer, or false when no service is set or the remote call throws.
        boolean isPlayResult = false;
        if (service != null) {
            try {
                isPlayResult = service.play(path, params);
            } catch (Exception e) {

                IcrLog.logTaggedError(TAG,"播放VR资源 错误"+ Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "播放VR资源失败 mService is null");
        }
        return isPlayResult;

    }

    /**
     * 停止退出VR
     *
     * @param path 资源包路径
     * @return true表示成功
     */
    public static boolean exitResource(final String path) {
        // Same fallback as playResource: false when no service is set or the call throws.
        boolean isExitResult = false;
        if (service != null) {
            try {
                isExitResult = service.exit(path);
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"停止退出VR 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }
        return isExitResult;
    }

    /**
     * 安装资源
     *
     * @param uriPath  文件 资源路径
     * @param listener 安装完成监听器
     */
    public static void install(String uriPath, ResultListener listener) {
        // The listener is added before the request is sent, so it is already in the list when the
        // install-result broadcast arrives. The outcome comes through the listener, not as a
        // return value.
        if (service != null) {
            try {
                addListener(listener);
                service.install(uriPath);
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"安装VR资源 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }

    }

    /**
     * Sends a media-file install request for the given package. As with install, completion is
     * reported through the listener's broadcast callbacks.
     */
    public static  boolean installMediaFile(String packageName, String uriPath, String extraPath, ResultListener listener) {
        if (service != null) {
            try {
                addListener(listener);
                service.installMediaFile(packageName,uriPath);
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"安装VR资源 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }
        return false;
    }

    /**
     * 卸载资源
     *
     * @param packageName 资源包名
     * @param listener    卸载完成监听器
     */
    public static void uninstall(String packageName, ResultListener listener) {
        // Completion arrives later as onUninstalled, delivered through the uninstall-result
        // broadcast.
        if (service != null) {
            try {
                addListener(listener);
                service.uninstall(packageName);
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"卸载VR资源 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }

    }

    public static void uninstallMediaFile(String uriPath, ResultListener listener) {
        if (service != null) {
            try {
                addListener(listener);
                service.uninstallMediaFile(uriPath);
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"卸载VR资源 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }
    }


    /**
     * Returns null, not an empty list, when no service is set or the call throws, so callers must
     * check for null.
     */
    public static List<PackageInfo> getInstalledApps() {
        List<PackageInfo> packageInfo = null;
        if (service != null) {
            try {
                packageInfo = service.getInstalledApps();
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"获取所有资源包信息 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }
        return packageInfo;
    }

    /**
     * Same null fallback as getInstalledApps, but lists media files through getAllMediaFilesInfo.
     */
    public static List<PackageInfo> getInstalledMediaFiles() {
        List<PackageInfo> packageInfo = null;
        if (service != null) {
            try {
                packageInfo = service.getAllMediaFilesInfo();
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"获取所有资源包信息 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }
        return packageInfo;
    }


    /**
     * Looks up one media file's PackageInfo by package name. Returns null when no service is set
     * or the call throws.
     */
    public  static  PackageInfo getMediaFileInfo(String appPackage) {
        PackageInfo packageInfo = null;
        if (service != null) {
            try {
                packageInfo = service.getMediaFileInfo(appPackage);
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"获取指定资源包信息 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }
        return packageInfo;
    }

    /**
     * The service returns JSON text. A blank string gives null without parsing; otherwise the text
     * is parsed into VRResourceRecordData, and a parse error is logged and also gives null.
     */
    public static VRResourceRecordData getAllPackageExtraInfo() {

        VRResourceRecordData vrackage = null;
        if(service != null){
            try{
                String result = service.getAllPackageExtraInfo();
                vrackage = StringUtils2.isNotBlank(result)? JsonUtils2.fromJson(result, VRResourceRecordData.class) : null;
            }catch (Exception ex){
                IcrLog.logTaggedError(TAG, "获取所有资源包额外信息 错误"+ Log.getStackTraceString(ex));
            }
        }else {
            IcrLog.logTaggedWarn(TAG, "获取所有资源包额外信息失败 mService is null");
        }
        return vrackage;
    }

    /**
     * Asks the player service for the PackageInfo of an installed resource package. Returns null
     * when no service is set or the call throws.
     */
    public static PackageInfo getPackageInfo(String appPackage) {
        PackageInfo packageInfo = null;
        if (service != null) {
            try {
                packageInfo = service.getPackageInfo(appPackage);
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"获取指定资源包信息 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }
        return packageInfo;
    }

    /**
     * 资源下载目录
     *
     * @param packageName 资源包名
     */
    public static void launchTraceView(String packageName) {
        // An empty or null package name is logged and ignored, and the service is not called.
        if (service != null) {
            try {
                if (TextUtils.isEmpty(packageName)) {
                    IcrLog.logTaggedError(TAG, "资源下载目录 为空");
                    return;
                } else {
                    service.launchTraceView(packageName);
                }
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"资源下载目录 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "停止退出VR资源失败 mService is null");
        }
    }

    /**
     * False both when the player reports it is not playing and when the state cannot be read.
     */
    public static boolean isPlaying() {
        boolean isPlaying = false;
        if (service != null) {
            try {
                isPlaying = service.isPlaying();
            } catch (Exception e) {
                IcrLog.logTaggedError(TAG,"获取VR资源是否正在播放 错误"+Log.getStackTraceString(e));
            }
        } else {
            IcrLog.logTaggedWarn(TAG, "获取VR资源是否正在播放失败 mService is null");
        }
        return isPlaying;
    }

    private VRPlayerHelper() {
    }

    /**
     * getExternalFilesDir gives null when external storage is unavailable, and this method then
     * returns null.
     */
    private static String getExternalPath() {
        String path = null;
        File dataFile = AppApplication.getAppContext().getExternalFilesDir("player");
        if (dataFile != null) {
            path = dataFile.getPath();
        } else {
            IcrLog.logTaggedDebug(TAG, "返回data的player文件夹的路径为null");
        }

        return path;
    }

    /**
     * Destination in the app's external player folder, where the extracted APK is written and then
     * handed to signing.
     */
    private static String getPlayerPath() {
        return getExternalPath() + "/signed_gearvr-player.apk";
    }

    public static String getAssetPlayerFilePath() {
        return "assets/gearvr-player.apk";
    }

    private static boolean extractPlayerAsset(String tarPath) {
        boolean result = false;
        try {
            String assetFilePath = getAssetPlayerFilePath();
            // The APK is read as a zip entry from this app's own installed package file, where
            // assets sit under the assets/ prefix. An IcrException makes the method return false.
            FileUtils2.extractZipEntry(AppApplication.getAppContext().getPackageResourcePath(),
                    assetFilePath, tarPath);
            result = true;
        } catch (IcrException e) {
            IcrLog.logTaggedError(TAG, "Extract asset file failed \n" + Log.getStackTraceString(e));
        }

        return result;
    }

    /**
     * cancel(true) also interrupts the worker if it is running. The cancelled task then skips its
     * install step because isCancelled is true.
     */
    public static void cancelInstall() {
        if (installTask != null) {
            installTask.cancel(true);
            installTask = null;
        }
    }

    /**
     * A running task is cancelled and its reference replaced, so only the newest request goes on
     * to install. Running on THREAD_POOL_EXECUTOR lets it proceed alongside other AsyncTasks.
     */
    public static void installPlayer(Context context, SignatureListener listener) {
        if (installTask != null) {
            installTask.cancel(true);
        }

        installTask = new InstallTask(context, listener);
        installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class InstallTask extends AsyncTask<Object, Void, String> {

        private Context context;
        /**
         * Written by the signing callbacks and returned as the task result; an empty string means
         * failure.
         */
        String resultPath;
        private SignatureListener signListener;

        public InstallTask(Context context, SignatureListener signListener) {
            super();
            this.context = context;
            this.signListener = signListener;
            this.resultPath = "";
        }

        @Override
        protected String doInBackground(Object... params) {
            String tarPath = getPlayerPath();
            if (!extractPlayerAsset(tarPath)) {
                resultPath = "";
            } else {
                // Until a signing callback overwrites it, the result is the extracted unsigned
                // path. onComplete replaces it with the signed output path, and onError with an
                // empty string.
                resultPath = getPlayerPath();
                SignatureLauncher.sign(context, tarPath, "vrstore",
                        new SignatureListener() {

                            @Override
                            public void onStart() {
                                IcrLog.logTaggedDebugFile(TAG, "签名开始");

                            }

                            @Override
                            public void onStep(int step) {
                                IcrLog.logTaggedDebugFile(TAG, "进度更新");

                            }

                            @Override
                            public void onComplete(String destPath) {

                                IcrLog.logTaggedDebugFile(TAG, "onSuccess：" + destPath);
                                resultPath = destPath;
                                IcrLog.logTaggedDebugFile(TAG, "签名成功");

                            }

                            @Override
                            public void onError(int errCode, String errMessage) {
                                resultPath = "";
                                IcrLog.logTaggedDebugFile(TAG, "签名失败");
                            }
                        });

            }

            return resultPath;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground, receiving its returned path.
            installPlayer(result);
        }

        protected void installPlayer(String result) {

            // A cancelled task reports nothing and shows no toast.
            if (!isCancelled()) {
                if (!TextUtils.isEmpty(result)) {
                    // Starts installation of the signed APK, passes its path to the caller's
                    // SignatureListener and shows a success toast.
                    Tools.installApk(result, AppApplication.getAppContext());
                    signListener.onComplete(result);
                    ToastUtils.showToast(
                            context,
                            AppApplication.getAppContext().getString(
                                    R.string.vr_player_install_success), true);
                } else {
                    // Failure is reported with code -1 and an empty message, together with a
                    // failure toast.
                    signListener.onError(-1, "");
                    ToastUtils.showToast(
                            context,
                            AppApplication.getAppContext().getString(
                                    R.string.vr_player_install_failed), true);
                }
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Reads the bundled player's version number from a text asset. Returns -1 when the asset
     * cannot be read or its trimmed content is not an integer; for example, the text 12 followed
     * by a newline gives 12.
     */
    public static int getAssetsVRPlayerVersionCode(){
        String content = FileUtils2.readAssetToString("vr_player_version_code.txt");
        int versionCode = -1;
        try {
            if(content != null){
                versionCode = Integer.parseInt(content.trim());
            }else{
                IcrLog.logTaggedError(TAG,"版本号文本解析异常");
            }
        } catch (Exception e){
            IcrLog.logTaggedError(TAG, "版本号解析异常");
        }
        return versionCode;
    }

    /**
     * 服务状态
     */
    public enum ServiceState {
        UNKNOWN, // 未知或异常状态
        SIGN_FAIL, // 签名失败
        UNINSTALL, // 未安装
        BIND, // 绑定中
        UNBIND, // 解绑中
        READY, // 服务可用
    }

    /**
     * 添加在下次收到播放器广播后从监听器list中移除的监听器
     */
    public static void addCleanupListener(final ResultListener listener) {
        // Duplicates are ignored. Queued listeners stay in listeners and keep receiving callbacks
        // until the next player broadcast of any of the four actions.
        try {
            synchronized (cleanupListeners) {
                if (!cleanupListeners.contains(listener)) {
                    cleanupListeners.add(listener);
                    IcrLog.logTaggedDebugFile(TAG,"添加清理监听器");
                }
            }
        }catch (Exception ex){
            IcrLog.logTaggedError(TAG,"添加移除指定监听 错误"+ Log.getStackTraceString(ex));
        }
    }

    /**
     * Called only from the receiver while it holds the listeners lock, so removal here cannot
     * overlap a dispatch. The lock order is listeners, then cleanupListeners.
     */
    private static void clearCleanupListeners(){
        synchronized (cleanupListeners){
            if(cleanupListeners.size()>0){
                for(ResultListener listener:cleanupListeners){
                    listeners.remove(listener);
                    IcrLog.logTaggedDebugFile(TAG,"清理监听器");
                }
                cleanupListeners.clear();
            }
        }
    }

    /**
     * 服务状态变化监听器
     */
    public interface StateListener {
        void onServiceStateChanged(ServiceState state);
    }

    // 安装结果监听器
    public interface ResultListener {

        /**
         * 安装完成时回调
         *
         * @param packageName 下载资源包名
         * @param result      安装结果码
         * @param msg         附加信息
         */
        void onInstalled(String packageName, int result, String msg);

        /**
         * 卸载完成时回调
         *
         * @param packageName 资源包名
         */
        void onUninstalled(String packageName);

        /**
         * 播放器服务就绪时回调
         */
        void onServiceReady();

        /**
         * 播放器服务断开时回调
         */
        void onServiceDisconnected();
    }

}
