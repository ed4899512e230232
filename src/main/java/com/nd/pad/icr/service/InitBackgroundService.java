/*
 * Runs as a foreground service that keeps the VR player app installed at the bundled version,
 * binds to the player's classroom service, and then performs one-time app and ad-hoc network
 * setup. onStartCommand calls checkVRPlayerVersion, which either installs the player or binds to
 * it and calls initApp. Installation also ends in initApp, whether signing succeeds or fails.
 * Player state is tracked in VRPlayerHelper's shared ServiceState and mirrored in the service
 * notification. Install broadcasts, service disconnects and a timed retry loop all lead back to
 * bindVRPlayerService, whose lock on this instance is shared with the install and version-check
 * methods.
 */
package com.nd.pad.icr.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.ability.network.NetworkAbility;
import com.nd.pad.icr.ability.persistence.ClassDataStore;
import com.nd.pad.icr.ability.persistence.SharedPersistence;
import com.nd.pad.icr.network.AdHocNetworkManager;
import com.nd.pad.icr.receiver.AppInstallReceiver;
import com.nd.pad.icr.service.update.ApkUpdateUtils;
import com.nd.pad.icr.utils.AppUtils;
import com.nd.pad.icr.utils.DebugBoolItems;
import com.nd.pad.icr.utils.DebugUtils;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.Notifications;
import com.nd.pad.icr.utils.ToastUtils;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.icr.view.dialog.DebugInfoHelper;
import com.nd.pad.icr.view.messages.PageNavigator;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.model.activities.common.ClassActivityManager;
import com.nd.pad.store.ObjectStore;
import com.nd.pad.vrclass.R;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.vr.gearplayer.sdk.IVrClassroomService;
import com.nd.vrstore.signaturesdk.internal.SignatureConfig;
import com.nd.vrstore.signaturesdk.internal.SignatureListener;

import de.greenrobot.event.EventBus;

public class InitBackgroundService extends Service {
    /**
     * Held from onCreate to onDestroy. It may be null if creation failed, so the release path
     * checks for null and catches errors.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * Created when Android instantiates the service on the main thread, so every post and
     * postDelayed below runs on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Package of the VR player. It is used to look up the installed version, to build the bind
     * intent, and to match install broadcasts.
     */
    private String vrPlayerPackage = "com.nd.vr.gearplayer.cls";
    /**
     * Start of the current retry window, in epoch milliseconds; 0 means no window is open.
     */
    private long lastRetryTime = 0;

    /**
     * After any package install this waits 1.5 s. Then, only if the package is the VR player and
     * binding fails, it opens a 60-second retry window.
     */
    private AppInstallReceiver.PackageAddedListener installListener = new AppInstallReceiver.PackageAddedListener() {

        @Override
        public void onPackageAdded(final String packageName) {
            IcrLog.logTaggedDebug("installed packageName" + packageName, LogTag.APP_INIT);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The data string carries a package: prefix, hence contains rather than
                    // equals. bindVRPlayerService returns true at once when the player is already
                    // bound or ready.
                    if (packageName.contains(vrPlayerPackage) && !bindVRPlayerService()) {
                        lastRetryTime = System.currentTimeMillis();
                        scheduleRetry();
                    }
                }
            }, 1500);
        }
    };

    /**
     * Retries binding about every 5 s while less than 60 s have passed since lastRetryTime.
     * Example: a failure at t=0 gives attempts near 5, 10 … 55 s. The run near 60 s finds elapsed
     * ≥ 60000 ms, drops any pending retry and resets lastRetryTime to 0.
     */
    private Runnable retryCheckTask = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis() - lastRetryTime < 60 * 1000) {
                if (!bindVRPlayerService()) {
                    scheduleRetry();
                }
            } else {
                if(handler != null){
                    handler.removeCallbacks(retryCheckTask);
                }
                lastRetryTime = 0;
            }
        }
    };

    /**
     * Removing before posting keeps at most one retry pending, so overlapping triggers do not
     * stack retries.
     */
    private void scheduleRetry() {
        if(handler != null) {
            handler.removeCallbacks(retryCheckTask);
            handler.postDelayed(retryCheckTask, 5 * 1000);
        }
    }

    /**
     * vr播放器连接
     */
    private ServiceConnection vrServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            IcrLog.logTaggedDebug("onServiceConnected Thread ：" + Thread.currentThread().getId(), LogTag.APP_INIT);
            // Wraps the binder in the player's AIDL interface. State becomes BIND here, and
            // becomes READY only later, through vrPlayerListener.onServiceReady.
            VRPlayerHelper.setService(IVrClassroomService.Stub.asInterface(service));
            IcrLog.logTaggedDebug("VR播放器服务已连接", LogTag.APP_INIT);
            String text = getResources().getString(R.string.vr_network_connected);
            String stateText = getResources().getString(R.string.vr_player_unknown_state);
            Notifications.showServiceNotification(AppApplication.getAppContext(), text + ":" + stateText);
            VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.BIND);
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            // Clears the stale interface and marks UNBIND. checkVRPlayerVersion then either
            // reinstalls the player, or binds again and calls initApp, whose setup body is skipped
            // once it has run.
            VRPlayerHelper.setService(null);
            String text = getResources().getString(R.string.vr_network_disconnected);
            Notifications.showServiceNotification(AppApplication.getAppContext(), text);
            VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.UNBIND);
            checkVRPlayerVersion();
            IcrLog.logTaggedDebug("VR播放器服务连接断开", LogTag.APP_INIT);
        }
    };

    /**
     * 播放器状态监听
     */
    private VRPlayerHelper.ResultListener vrPlayerListener = new VRPlayerHelper.ResultListener() {

        // Only the two service callbacks below act; install and uninstall events reported here are
        // ignored.
        @Override
        public void onInstalled(String s, int i, String s1) {
        }

        @Override
        public void onUninstalled(String s) {

        }

        @Override
        public void onServiceReady() {
            IcrLog.logTaggedDebug("onReady Thread ：" + Thread.currentThread().getId(), LogTag.APP_INIT);
            IcrLog.logTaggedDebug("已连接,已准备就绪", LogTag.APP_INIT);
            // The update is posted to the main-thread handler instead of running on the calling
            // thread. This keeps ServiceState writes on the same thread as those made by the
            // ServiceConnection.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String text = getResources().getString(R.string.vr_network_connected);
                        String stateText = getResources().getString(R.string.vr_player_ready);
                        Notifications.showServiceNotification(AppApplication.getAppContext(), text + ":" + stateText);
                        VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.READY);
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected() {
            IcrLog.logTaggedDebug("Thread ：" + Thread.currentThread().getId(), LogTag.APP_INIT);
            // Unlike the ServiceConnection disconnect, this sets BIND rather than UNBIND.
            // bindVRPlayerService therefore still treats the link as present and does not rebind.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String text = getResources().getString(R.string.vr_network_connected);
                        String stateText = getResources().getString(R.string.vr_player_unknown_state);
                        Notifications.showServiceNotification(AppApplication.getAppContext(), text + ":" + stateText);
                        VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.BIND);
                    }
                });
            }
        }
    };

    public InitBackgroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        IcrLog.logTaggedDebug("onBind", LogTag.APP_INIT);
        // Returns no binder; the service is driven by startService calls.
        return null;
    }

    @Override
    public void onCreate() {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK keeps the CPU running and the screen on, at least dimmed, until
            // onDestroy releases it. A failure here is logged and the service carries on.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "VR_WAKE_LOCK");
            wakeLock.acquire();
            IcrLog.logTaggedDebug("wakeLock acquire", LogTag.APP_INIT);
        } catch (Exception e) {
            IcrLog.logError("wakeLock acquire Exception");
        }

        IcrLog.logTaggedDebug("onCreate", LogTag.APP_INIT);
        // From here on, install broadcasts reach installListener. onDestroy clears it so the
        // receiver stops calling into a destroyed service.
        AppInstallReceiver.setListener(installListener);
        VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.UNKNOWN);

        String text = getResources().getString(R.string.vr_player_started);
        // Foreground status, with notification id 1024, makes the system less likely to kill this
        // long-running service.
        startForeground(1024, Notifications.buildNotification(AppApplication.getAppContext(), text));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        IcrLog.logTaggedDebug("onDestroy", LogTag.APP_EXIT);
        //清理
        AppInstallReceiver.setListener(null);
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        VRPlayerHelper.cancelInstall();
        Notifications.cancelNotification(AppApplication.getAppContext(), 256);
        stopForeground(true);
        Intent destroyIntent = new Intent("com.nd.pad.icr.service.Action.InitBackgroundService.destroy");
        sendBroadcast(destroyIntent);
        VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.UNKNOWN);
        try {
            // unbindService throws IllegalArgumentException when the connection was never bound;
            // the catch logs that case.
            AppApplication.getAppContext().unbindService(vrServiceConnection);
        } catch (Exception e) {
            IcrLog.logTaggedDebug("没有绑定过播放器服务对象", LogTag.APP_INIT);
        }

        //释放屏幕亮屏
        if (wakeLock != null) {
            try {
                wakeLock.release();
                IcrLog.logTaggedDebug("wakeLock release", LogTag.APP_INIT);
            } catch (Exception e) {
                IcrLog.logError("wakeLock release Exception");
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        IcrLog.logTaggedDebug("onStartCommand", LogTag.APP_INIT);
        //检测VR播放器版本
        checkVRPlayerVersion();
        // True when the system restarts the service with a null intent, or when the start carries
        // isFromAutoRestart. Only on other starts is the update service started and its periodic
        // check rescheduled.
        boolean updateCheck = intent == null || intent.getBooleanExtra("isFromAutoRestart", false);
        if(!updateCheck){
            ApkUpdateUtils.startUpdateService(AppApplication.getAppContext(),
                    "com.nd.pad.icr.service.update.CHECK");
            ApkUpdateUtils.cancelUpdateCheck(AppApplication.getAppContext());
            ApkUpdateUtils.scheduleUpdateCheck(AppApplication.getAppContext());
        }
        // START_REDELIVER_INTENT makes the system restart the service after a kill and hand back
        // the last intent, so its extras are read again.
        return START_REDELIVER_INTENT;
    }

    /**
     * The setup runs under the application object's lock and is guarded by getHasInit. It
     * therefore runs once per process, even when the version check and the install callbacks race.
     * InitCompletedEvent is posted on every call, including calls that skip setup.
     */
    private static void initApp(Context context)
    {
        final AppApplication app = AppApplication.getAppContext();

        synchronized (app)
        {
            if (!app.getHasInit())
            {
                IcrLog.logTaggedDebug("开始初始化", LogTag.APP_INIT);
                HandlerManager.getInstance().initHandlers();

                // These three entries must be stored before setPersistenceService below, which
                // reads "data_persist_service" back and casts it to PersistenceStore.
                ObjectStore.getInstance().put("network", new NetworkAbility());
                ObjectStore.getInstance().put("persistence", ClassDataStore.getInstance());
                ObjectStore.getInstance().put("data_persist_service", new SharedPersistence());

                com.nd.pad.icr.message.MessageDispatcher.getInstance().register();
                com.nd.pad.icr.view.messages.MessageDispatcher.getInstance().register();

                PageNavigator.getInstance().scanUIClasses();

                ClassActivityManager acMgr = ClassActivityManager.getInstance();
                acMgr.initialize();
                acMgr.bindNetworkBridge(AdHocNetworkManager.getInstance());
                acMgr.setPersistenceService((PersistenceStore) ObjectStore.getInstance().get("data_persist_service"));

                AdHocNetworkManager.getInstance().init(context);

                if (DebugUtils.getBoolItem(DebugBoolItems.ENABLE_FLOAT_WINDOW))
                    app.startService(new Intent(app, DebugInfoHelper.class));

                // Set only after every step above completes. If any step throws, the flag stays
                // unset and a later call runs the whole setup again.
                app.setHasInit();
                IcrLog.logTaggedDebug("初始化完毕", LogTag.APP_INIT);

            } else {
                IcrLog.logTaggedDebug("已初始化过，无需再次初始化", LogTag.APP_INIT);
            }
        }
        EventBus.getDefault().post(new InitCompletedEvent());
        IcrLog.logTaggedDebug("智慧课堂自组网已初始化", LogTag.APP_INIT);
    }

    /**
     * 监测vr播放器版本
     */
    private synchronized void checkVRPlayerVersion() {
        PackageInfo packageInfo = AppUtils.getPackageInfo2(this, vrPlayerPackage);
        if (packageInfo != null) {
            IcrLog.logTaggedDebug("VR播放器已安装" + packageInfo.versionCode, LogTag.APP_INIT);
            //已安装，确认版本问题
            int internalVersionCode = VRPlayerHelper.getAssetsVRPlayerVersionCode();
            // A bundled version of -1 means none is available and never forces an install.
            // Example: installed 5 with bundled 7 reinstalls; bundled 5 or -1 binds instead.
            if (internalVersionCode != -1 && internalVersionCode > packageInfo.versionCode) {
                IcrLog.logTaggedDebug("VR播放器版本需要更新" + internalVersionCode, LogTag.APP_INIT);
                installVRPlayer();
            } else {
                IcrLog.logTaggedDebug("VR播放器无需更新", LogTag.APP_INIT);
                // A failed bind only shows a toast. initApp still runs, so the network comes up
                // even without the player service.
                if (!bindVRPlayerService()) {
                    String text = AppApplication.getAppContext().getString(R.string.vr_player_binder_failed);
                    ToastUtils.showToast(AppApplication.getAppContext(), text, true);
                }
                //启动app，创建自组网
                initApp(this);
            }
        } else {
            //未安装，直接安装
            installVRPlayer();
        }
    }

    /**
     * 安装播放器
     */
    private synchronized void installVRPlayer() {
        // Default signing base URL. It is replaced by the VR_PLAYER_SIGN_URI argument from
        // GlobalHttpConfig when that is a non-empty string. A failed read or cast keeps the
        // default, and the finally block keeps SignatureConfig from receiving an empty URL.
        String baseUri = "http://vr-platform.example/v0.2";
        try {
            String signUriFromSdp = (String) GlobalHttpConfig.getArgument("VR_PLAYER_SIGN_URI");
            if (!TextUtils.isEmpty(signUriFromSdp)) {
                baseUri = signUriFromSdp;
            }
        } catch (Exception e) {
            // 读取配置失败时使用默认地址
        } finally {
            if (TextUtils.isEmpty(baseUri)) {
                baseUri = "http://vr-platform.example/v0.2";
            }
        }
        SignatureConfig.setBaseUrl(baseUri);
        VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.UNINSTALL);
        IcrLog.logTaggedDebug("尝试安装VR播放器", LogTag.APP_INIT);
        String text = getResources().getString(R.string.install_vr_player);

        Notifications.showServiceNotification(AppApplication.getAppContext(), text);

        if (handler != null) {
            // Dropping the pending retry stops the retry loop from binding while the player is
            // being installed. A later install broadcast can open a new window through
            // installListener.
            handler.removeCallbacks(retryCheckTask);
        }
        VRPlayerHelper.installPlayer(AppApplication.getAppContext(), new SignatureListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStep(int i) {
            }

            // Both outcomes end in initApp, so app and network setup happen whether signing
            // succeeds or fails. Only a failure records SIGN_FAIL.
            @Override
            public void onComplete(String signature) {
                IcrLog.logDebug("签名成功:" + signature);
                String text = getResources().getString(R.string.vr_player_sign_success);
                Notifications.showServiceNotification(AppApplication.getAppContext(), text);
                initApp(InitBackgroundService.this);
            }

            @Override
            public void onError(int i, String s) {
                String text = getResources().getString(R.string.vr_player_sign_fail);
                Notifications.showServiceNotification(AppApplication.getAppContext(), text);
                VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.SIGN_FAIL);
                initApp(InitBackgroundService.this);
            }
        });
    }

    /**
     * 尝试绑定播放器服务对象
     */
    private synchronized boolean bindVRPlayerService() {
        boolean isBinded = true;
        // BIND and READY both count as bound. A true result from bindService below only means the
        // request was accepted; BIND is set later, in onServiceConnected.
        if(VRPlayerHelper.getCurServiceState() == VRPlayerHelper.ServiceState.BIND
                || VRPlayerHelper.getCurServiceState() == VRPlayerHelper.ServiceState.READY){
            IcrLog.logTaggedDebug("已有绑定播放器服务对象", LogTag.APP_INIT);
            return true;
        }

        IcrLog.logTaggedDebug("尝试绑定VR播放器服务", LogTag.APP_INIT);
        Intent intent = new Intent("android.intent.action.VR_SERVICE");
        intent.setClassName(vrPlayerPackage, "com.nd.vr.gearplayer.sdk.VrClassroomService");
        String text = getResources().getString(R.string.vr_player_connecting);
        Notifications.showServiceNotification(AppApplication.getAppContext(), text);
        VRPlayerHelper.registerListener(this, vrPlayerListener);
        //没有解绑需要先解绑
        try {
            // Dropping any earlier connection first keeps a single binding. unbindService throws
            // when nothing was bound, and that is ignored here.
            getApplicationContext().unbindService(vrServiceConnection);
        } catch (Exception e) {
            // 未绑定过，忽略
        }
        // The intent is explicit by package and class. BIND_AUTO_CREATE creates the player's
        // service if it is not running.
        isBinded = getApplicationContext().bindService(intent, vrServiceConnection, BIND_AUTO_CREATE);
        IcrLog.logTaggedDebug("VR播放器服务绑定" + isBinded, LogTag.APP_INIT);

        // On refusal, the notification switches to the connect-failed text and state becomes
        // UNBIND, which lets retries and later calls try again. On success, the connecting text
        // stays until onServiceConnected replaces it.
        if (!isBinded) {
            text = getResources().getString(R.string.vr_player_connect_fail);
            VRPlayerHelper.setCurServiceState(VRPlayerHelper.ServiceState.UNBIND);
        }
        Notifications.showServiceNotification(AppApplication.getAppContext(), text);
        return isBinded;
    }

    /**
     * 自组网已初始化完毕事件
     */
    public static class InitCompletedEvent{

    }
}
