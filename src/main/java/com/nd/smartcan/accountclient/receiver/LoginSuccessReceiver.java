/*
 * Handles a login-success broadcast by storing the user it carries and then notifying the
 * registered callback.
 */
package com.nd.smartcan.accountclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.smartcan.accountclient.CurrentUser;
import com.nd.smartcan.accountclient.UCManager;
import com.nd.smartcan.accountclient.core.ILoginCallback;

/**
 * 登录成功监听接收器
 *
 */
public final class LoginSuccessReceiver extends BroadcastReceiver {

    private ILoginCallback mCallback; // 登录回调

    public void setCallback(ILoginCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is stored when no callback is set; otherwise the user is made current, saved to
        // the database and the security delegate is initialised, and all three steps complete
        // before onLoginSuccess runs.
        if (null != mCallback) {

            final CurrentUser user = (CurrentUser) intent.getSerializableExtra("current_user"); // 当前用户
            UCManager.getInstance().setCurrentUser(user);
            UCManager.getInstance().saveUserToDB(user, true);
            UCManager.getInstance().initSecurityDelegate();
            mCallback.onLoginSuccess(user);
        }
    }

}
