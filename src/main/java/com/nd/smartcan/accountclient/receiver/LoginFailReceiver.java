/*
 * Turns a login-failure broadcast into an onLoginFail call on the registered callback, passing
 * along the intent's error_code extra.
 */
package com.nd.smartcan.accountclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.smartcan.accountclient.core.ILoginCallback;

/**
 * 登录失败监听接收器
 *
 */
public final class LoginFailReceiver extends BroadcastReceiver {

    private ILoginCallback mCallback; // 登录回调

    public void setCallback(ILoginCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // 登录失败errorCode
        final String errorCode = intent.getStringExtra("error_code");

        // The error code is forwarded as read, so it is null when the intent carries no error_code
        // string extra.
        if (null != mCallback) {
            mCallback.onLoginFail(errorCode);
        }
    }

}
