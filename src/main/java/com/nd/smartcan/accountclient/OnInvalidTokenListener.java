package com.nd.smartcan.accountclient;

/**
 * 服务端告知 token 失效（登录已被清除）时回调
 */
public interface OnInvalidTokenListener {

    void onInvalidToken();
}
