/*
 * Forwards a login-cancel broadcast to the callback registered with setCallback and ignores the
 * intent's contents; if no callback has been set, the broadcast is dropped.
 */
package com.nd.smartcan.accountclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.smartcan.accountclient.core.ILoginCallback;

/**
 * 登录取消监听接收器
 *
 */
public final class LoginCancelReceiver extends BroadcastReceiver {

    private ILoginCallback mCallback; // 登录回调

    public void setCallback(ILoginCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != mCallback) {
            mCallback.onLoginCancel();
        }
    }

}
