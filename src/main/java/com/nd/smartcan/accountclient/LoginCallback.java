package com.nd.smartcan.accountclient;

import com.nd.smartcan.accountclient.core.AccountException;

/**
 * 登录结果回调
 */
public interface LoginCallback {

    void onSuccess(CurrentUser user);

    void onFailed(AccountException e);

    void onCanceled();
}
