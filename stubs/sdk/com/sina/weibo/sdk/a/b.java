package com.sina.weibo.sdk.a;

import android.content.Context;

/**
 * Stand-in for the Weibo sign-in SDK's app description (AuthInfo): app key, redirect URL, scope.
 */
public class b {

    public final String appKey;
    public final String redirectUrl;
    public final String scope;

    public b(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
