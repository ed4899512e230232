package com.tencent.b.b.h;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK's factory (WXAPIFactory).
 */
public final class d {

    private d() {
    }

    public static a a(Context context, String appId, boolean checkSignature) {
        return new a(context, appId);
    }
}
