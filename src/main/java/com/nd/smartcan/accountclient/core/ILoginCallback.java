package com.nd.smartcan.accountclient.core;

import com.nd.smartcan.accountclient.CurrentUser;

/**
 * 登录应用（SSO）的登录结果回调
 */
public interface ILoginCallback {

    void onLoginSuccess(CurrentUser user);

    void onLoginFail(String errorCode);

    void onLoginCancel();
}
