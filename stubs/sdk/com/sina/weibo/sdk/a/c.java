package com.sina.weibo.sdk.a;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for the Weibo sign-in SDK's listener (WeiboAuthListener): granted, cancelled, failed.
 */
public interface c {

    void a(Bundle values);

    void a();

    void a(WeiboException e);
}
