/*
 * Runs a draggable floating overlay that shows Wi-Fi details, a network-state colour and the app
 * version. When the service starts, startMonitoring creates the window, subscribes to EventBus and
 * connectivity broadcasts, and starts a one-second timer. Each RefreshRequestEvent, whether from
 * the timer or a broadcast, is handled on a background thread that reads Wi-Fi info and posts a
 * NetworkInfoUpdate. The main-thread handler writes that update into the overlay. postNetworkState
 * pushes a state colour through the same update path. The started flag, read and written under the
 * instance lock, makes repeated starts and a stop without a start do nothing, and stopMonitoring
 * undoes every registration when the service is destroyed.
 */
package com.nd.pad.icr.view.dialog;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.service.update.ApkUpdateUtils;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

import de.greenrobot.event.EventBus;

/**
 * 以悬浮窗显示网络信息和版本信息的调试服务
 */
public class DebugInfoHelper extends Service {

    /**
     * Each state carries the colour that onEventMainThread paints behind the status view.
     */
    public enum NetworkState {
        UNKNOWN(Color.BLACK),   // 状态未知，异常
        DISCONNECTED(Color.GRAY),   // 未连接网络
        HEAVY_OVERLOADED(Color.RED),    // 重载
        LIGHT_OVERLOADED(Color.YELLOW), // 轻载
        GOOD(Color.GREEN);  // 良好

        private int color;  // 当前网络状态对应的显示颜色

        NetworkState(int color) {
            this.color = color;
        }

        /**
         * Maps a code to a state: 0 gives GOOD, 1 gives LIGHT_OVERLOADED and 2 gives
         * HEAVY_OVERLOADED. Any other code, such as 3 or -1, is logged and becomes UNKNOWN.
         */
        public static NetworkState getNetworkState(int state) {
            NetworkState res;
            switch (state) {
                case 0:
                    res = GOOD;
                    break;
                case 1:
                    res = LIGHT_OVERLOADED;
                    break;
                case 2:
                    res = HEAVY_OVERLOADED;
                    break;
                default:
                    IcrLog.logTaggedDebugFile(logTags, "未知状态 " + state);
                    res = UNKNOWN;
                    break;
            }
            return res;
        }
    }

    /**
     * Tag array passed to every tagged log call in this class.
     */
    private static LogTag[] logTags = new LogTag[] {LogTag.DIH};

    private View networkInfoView;
    private WindowManager windowManager;

    private NetworkChangeReceiver networkReceiver;
    /**
     * Bound to the looper of the thread that creates the service, and drives the refresh timer.
     * stopMonitoring sets it to null.
     */
    private Handler handler = new Handler();
    /**
     * Read by the timer runnable under the instance lock; once cleared, the next tick logs and
     * does not reschedule.
     */
    private boolean monitoring;
    /**
     * Set only after startMonitoring finishes its setup, and cleared by stopMonitoring.
     */
    private boolean started;

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service runs only through onStartCommand.
        return null;
    }

    /**
     * 将Int型的IP地址转换为字符串IP地址
     */
    private static String ipToString(int addr) {
        StringBuilder res = new StringBuilder();
        res.append(addr & 0xFF).append(".");
        addr >>= 8;
        res.append(addr & 0xFF).append(".");
        addr >>= 8;
        res.append(addr & 0xFF).append(".");
        addr >>= 8;
        res.append(addr & 0xFF);
        return res.toString();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command calls this, but only the first one does any work while started is
        // true.
        startMonitoring();
        return super.onStartCommand(intent, flags, startId);
    }

    private synchronized void startMonitoring() {
        if (started) {
            IcrLog.logTaggedDebugFile(logTags, "已经启动，无需重复启动");
            return;
        }

        IcrLog.logTaggedDebugFile(logTags, "启动，网络信息显示");
        // The view must exist before the version text is set below and before any update reaches
        // onEventMainThread.
        createFloatingView();

        // Subscribes the onEvent* methods below, so refresh requests and updates start reaching
        // this instance.
        EventBus.getDefault().register(this);
        networkReceiver = new NetworkChangeReceiver();
        // A connectivity change posts a refresh at once instead of waiting for the next timer
        // tick.
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        monitoring = true;
        // First tick fires after 1000 ms, and each tick reschedules itself 1000 ms later. The
        // check runs under the same lock as stopMonitoring, so a tick sees either the running
        // state or the fully stopped one (monitoring false, handler null).
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (DebugInfoHelper.this) {
                    if (monitoring) {
                        EventBus.getDefault().post(new RefreshRequestEvent());
                        if (handler != null) {
                            handler.postDelayed(this, 1000);
                        }
                    } else {
                        IcrLog.logTaggedDebugFile(logTags, "速度更新已停止");
                    }
                }
            }
        }, 1000);

        // 一次性更新
        try {
            // Version name and code are read only once here. On NameNotFoundException the two text
            // views are left unchanged, the error is logged, and start still completes.
            PackageInfo pi = getPackageManager().getPackageInfo(AppApplication.getAppContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            String versonName = pi.versionName;
            int versionCode = pi.versionCode;
            ((TextView) networkInfoView.findViewById(R.id.tv_verson_code)).setText(versionCode + "");
            ((TextView) networkInfoView.findViewById(R.id.tv_verson_name)).setText(versonName);
        } catch (PackageManager.NameNotFoundException e) {
            IcrLog.logError("初始化调试信息失败", e);
        }
        // Reached only if every step above returned normally; a throw before this line leaves
        // started false.
        started = true;
    }

    /**
     * 创建悬浮视图
     */
    @SuppressLint("InflateParams")
    private void createFloatingView() {
        // Inflated with a null parent because the view becomes the root of a window added through
        // WindowManager.
        networkInfoView = LayoutInflater.from(this).inflate(R.layout.network_info_view, null);
        windowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();

        // A system-alert type window lies above other applications, which requires the overlay
        // permission.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.format = PixelFormat.RGBA_8888;
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // NOT_FOCUSABLE leaves key input to the window below, and NOT_TOUCH_MODAL passes touches
        // outside the overlay on to other windows.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // With START|TOP gravity, x and y are offsets from the top-left corner, which the drag
        // code below sets directly.
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 0;

        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);

        // Initial vertical offset is the full display height reported by getSize.
        params.y = point.y;
        params.width = width;
        params.height = height;
        windowManager.addView(networkInfoView, params);


        // Drag handling: on DOWN it records where inside the view the finger landed. On MOVE and
        // UP it places the window at the raw screen point minus that offset, so the grabbed spot
        // stays under the finger. For example, a press at (20,10) inside the view followed by a
        // finger at raw (300,500) puts the window at (280,490).
        networkInfoView.setOnTouchListener(new View.OnTouchListener() {
            private float rawX;
            private float rawY;
            private float downX;
            private float downY;

            private void moveView(View v) {
                // Only a view added as a window carries WindowManager.LayoutParams; for any other
                // view nothing moves.
                if (v.getLayoutParams() instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();

                    params.x = (int) (rawX - downX);
                    params.y = (int) (rawY - downY);

                    if (windowManager != null) {
                        windowManager.updateViewLayout(v, params);
                    }
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                rawX = event.getRawX();
                rawY = event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        moveView(v);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        moveView(v);
                        // Offset cleared once the drag ends; the next DOWN records a fresh one.
                        downX = 0;
                        downY = 0;
                        break;
                    }
                }

                // Returns false, leaving the event unconsumed.
                return false;
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down everything startMonitoring registered; skipped if the service never started.
        stopMonitoring();
    }

    private synchronized void stopMonitoring() {
        if (!started) {
            IcrLog.logTaggedDebugFile(logTags, "未启动，无需停止");
            return;
        }

        IcrLog.logTaggedDebugFile(logTags, "停止网络信息显示");
        // Broadcast and EventBus subscriptions are dropped before the view is removed.
        // onEventMainThread also returns early once networkInfoView is null.
        unregisterReceiver(networkReceiver);
        EventBus.getDefault().unregister(this);
        if (windowManager != null) {
            windowManager.removeView(networkInfoView);
            networkInfoView = null;
        }
        monitoring = false;
        started = false;
        // With handler null, a tick still pending neither posts nor reschedules.
        handler = null;
    }

    // 用于在其他地方便捷的触发网络状态更新
    public static void postNetworkState(NetworkState state) {
        // Builds an UPDATE_STATE update, which changes only the status colour. It has an effect
        // only while a started instance is subscribed, and a null state leaves the colour as it
        // is.
        NetworkInfoUpdate update = new NetworkInfoUpdate();
        update.type = UpdateType.UPDATE_STATE;
        update.networkState = state;
        EventBus.getDefault().post(update);
    }

    /**
     * 不携带数据的占位事件
     */
    private static class PlaceholderEvent {
    }

    /**
     * 广播接收器，负责在网络状态发生改变时触发更新
     */
    private static class NetworkChangeReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().post(new RefreshRequestEvent());
        }
    }

    /**
     * Payload-free signal, posted by the timer and the receiver and handled by
     * onEventBackgroundThread.
     */
    private static class RefreshRequestEvent {

    }

    /**
     * Selects which views onEventMainThread writes.
     */
    private enum UpdateType {
        UPDATE_WIFI,    // 更新WIFI相关信息
        UPDATE_STATE,   // 仅更新状态相关信息
        UPDATE_EXTRA_INFO   // 更新额外的信息
    }

    /**
     * 网络信息更新事件，由UI线程接收并刷新悬浮窗
     */
    private static class NetworkInfoUpdate {
        private UpdateType type;
        private NetworkState networkState;
        /**
         * Empty defaults let the emptiness test in onEventBackgroundThread treat fields that were
         * never filled as absent.
         */
        private String ssid = "";
        private String ipAddress = "";
        private String linkSpeed = "";
        private String extraInfo = "";
    }

    public void onEventMainThread(PlaceholderEvent event) {
        // Do nothing
    }

    /**
     * Runs on an EventBus background thread, so the Wi-Fi queries stay off the main thread. It
     * shares the instance lock with start, stop and the main-thread handler.
     */
    public synchronized void onEventBackgroundThread(RefreshRequestEvent event) {
        NetworkInfoUpdate update = new NetworkInfoUpdate();
        update.type = UpdateType.UPDATE_WIFI;

        String logMsg = null;
        // Wi-Fi fields are filled only when the network is available and connection info is
        // non-null.
        if (ApkUpdateUtils.isNetworkAvailable(AppApplication.getAppContext())) {
            WifiManager manager = (WifiManager) AppApplication.getAppContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null) {
                update.ssid = wifiInfo.getSSID();
                update.ipAddress = ipToString(wifiInfo.getIpAddress());
                // Speed suffixed with Mbps; for example, 72 becomes "72Mbps". Because of the
                // suffix, linkSpeed is never empty once wifiInfo is non-null.
                update.linkSpeed = wifiInfo.getLinkSpeed() + "Mbps";

                logMsg = "已连接，SSID = " + update.ssid + ", IP = " + update.ipAddress + ", 连接速率 = " + update.linkSpeed;
            }
        }

        // DISCONNECTED is chosen only when the network is unavailable or wifiInfo is null.
        // Otherwise networkState stays null, and a colour set through postNetworkState is kept.
        if (TextUtils.isEmpty(update.ssid) && TextUtils.isEmpty(update.ipAddress) && TextUtils.isEmpty(update.linkSpeed)) {
            update.networkState = NetworkState.DISCONNECTED;
        }

        // Logs the connection details, or the not-connected text when logMsg was never set.
        IcrLog.logTaggedDebug(logTags, "更新WIFI状态 " + (logMsg == null ? "未连接" : logMsg));

        EventBus.getDefault().post(update);
    }

    public synchronized void onEventMainThread(NetworkInfoUpdate update) {
        // Updates arriving after stopMonitoring has removed the view are ignored.
        if (networkInfoView == null) {
            return;
        }

        // EXTRA_INFO writes only its text, STATE only the colour, and WIFI writes three text
        // fields and then falls into STATE to apply the colour as well.
        switch (update.type) {
            case UPDATE_EXTRA_INFO:
                ((TextView) networkInfoView.findViewById(R.id.tv_ex_info)).setText(update.extraInfo);
                return;
            case UPDATE_WIFI:
                ((TextView) networkInfoView.findViewById(R.id.tv_ssid)).setText(update.ssid);
                ((TextView) networkInfoView.findViewById(R.id.tv_ip)).setText(update.ipAddress);
                ((TextView) networkInfoView.findViewById(R.id.tv_cs)).setText(update.linkSpeed);
                // 继续更新状态颜色
            case UPDATE_STATE:
                // A null state keeps the current colour, so a connected refresh does not overwrite
                // one pushed through postNetworkState.
                if (update.networkState != null) {
                    networkInfoView.findViewById(R.id.tv_ns).setBackgroundColor(update.networkState.color);
                }
                break;
            default:
                IcrLog.logTaggedWarn(logTags, "接收到无效的更新类型 " + update.type);
                break;
        }
    }
}
