package com.sina.weibo.sdk.a.a;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.a.b;
import com.sina.weibo.sdk.a.c;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Weibo sign-in SDK's single sign-on (SsoHandler) and, with the sinaAPI stand-ins,
 * for Weibo's service. This device has no Weibo: a sign-in is granted at once for the Weibo account
 * named by the system property stubs.weibo.account (default "weibo-user"), whose numeric uid is
 * fixed by the app key and the account; the listener hears {uid, access_token, expires_in}. The
 * tokens granted stay live in this process until revoked (TOKENS: token to uid). A sign-in result
 * handed back through onActivityResult is read from the result's extras; none is a cancel.
 */
public class a {

    public static final String ACCOUNT = System.getProperty("stubs.weibo.account", "weibo-user");
    public static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();
    private static final long EXPIRES_IN_SECONDS = 30L * 24 * 3600;

    private final b mAuthInfo;
    private c mListener;

    public a(Activity activity, b authInfo) {
        mAuthInfo = authInfo;
    }

    public void a(c listener) {
        mListener = listener;
        String uid = String.valueOf((mAuthInfo.appKey + ":" + ACCOUNT).hashCode() & 0x7fffffffL);
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, uid);
        Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", token);
        values.putString("expires_in", String.valueOf(EXPIRES_IN_SECONDS));
        listener.a(values);
    }

    public void a(int requestCode, int resultCode, Intent data) {
        if (mListener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            mListener.a(data.getExtras());
        } else {
            mListener.a();
        }
    }
}
