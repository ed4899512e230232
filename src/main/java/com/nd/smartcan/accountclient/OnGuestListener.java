package com.nd.smartcan.accountclient;

/**
 * 游客模式下服务端拒绝访问时回调
 */
public interface OnGuestListener {

    void onGuestAccessDenied();
}
