/*
 * Splash screen that first confirms the network is up and the app is idle, and toasts and finishes
 * if either check fails. If both pass, it requests an update check, subscribes to EventBus and
 * starts InitBackgroundService. When the InitCompletedEvent arrives, it sets fade animations and
 * finishes 3000 ms later. The back key is swallowed, and onDestroy unsubscribes and cancels any
 * pending finish.
 */
package com.nd.pad.icr.view.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.service.InitBackgroundService;
import com.nd.pad.icr.service.update.ApkUpdateUtils;
import com.nd.pad.icr.utils.AppUtils;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.icr.view.messages.MessageDispatcher;
import com.nd.pad.icr.view.messages.PageNavigator;
import com.nd.pad.vrclass.R;

import de.greenrobot.event.EventBus;

/**
 * 启动闪屏界面
 */
public class StartupUI extends Activity {

    private Handler handler = new Handler();
    /**
     * Posted by jumpToNextPage and removed in onDestroy, so it never runs after the activity is
     * destroyed.
     */
    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run () {
            IcrLog.logDebug("闪屏 结束", true);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lead);
        IcrLog.logDebug("闪屏 开始", true);

        // 弹出闪屏前确认网络情况
        if (!ApkUpdateUtils.isNetworkAvailable(this)) {
            // This exit happens before any EventBus registration, so onDestroy finds nothing to
            // unregister.
            AppUtils.showToast(this, getString(R.string.network_not_available_when_start));
            finish();
            return;
        }

        // 确认当前无UI切换的临时情况以及Message队列为空
        if (!(MessageDispatcher.getInstance().isMessageQueueEmpty()
                && !PageNavigator.getInstance().isWaitingForPageChange()
                && !PageNavigator.getInstance().isWaitingForPageClose())) {
            // 忙碌状态
            AppUtils.showToast(this, getString(R.string.app_is_busy));
            finish();
            return;
        }

        // 发起版本更新检查
        ApkUpdateUtils.startUpdateService(AppApplication.getAppContext(), "com.nd.pad.icr.service.update.CHECK_APP");

        // 启动初始化相关检测
        startInitCheck();
    }

    @Override
    protected void onDestroy() {
        // Checked first because both an early exit and the completion handler leave the activity
        // unregistered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        handler.removeCallbacks(finishRunnable);
        super.onDestroy();
    }

    /**
     * 开始执行相关的初始化
     */
    private void startInitCheck() {
        IcrLog.logTaggedDebug("启动初始化检测", new LogTag[]{LogTag.APP_INIT});
        // 注册事件以接收初始化完成通知
        EventBus.getDefault().register(this);

        startService(new Intent(this, InitBackgroundService.class));
    }

    /**
     * 用于处理初始化的action事件分发
     */
    public void onEventMainThread(InitBackgroundService.InitCompletedEvent event) {
        // Unsubscribes first so that a repeated completion event cannot schedule a second finish.
        EventBus.getDefault().unregister(this);
        IcrLog.logTaggedDebug("初始化完毕，跳到下一页面", new LogTag[]{LogTag.APP_INIT});
        jumpToNextPage();
    }

    private void jumpToNextPage() {
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        // The activity closes 3000 ms after initialization reports completion.
        handler.postDelayed(finishRunnable, 3000);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the back key, consuming it so the user cannot leave the splash early;
        // other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

}
