package com.tencent.c;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK's entry point (Tencent), under the class name the account client
 * imports. This device has no QQ: a sign-in is granted at once for the QQ account named by the
 * system property stubs.qq.account (default "qq-user"), with an open id fixed by the app id and the
 * account, a new access token and 90 days of validity. The session (token, open id, expiry) is the
 * one the app sets; logout clears it. A sign-in result handed back through onActivityResult is read
 * from the extra "key_response" (the reply as JSON).
 */
public class c {

    public static final String KEY_RESPONSE = "key_response";
    public static final String ACCOUNT = System.getProperty("stubs.qq.account", "qq-user");
    private static final long EXPIRES_IN_SECONDS = 90L * 24 * 3600;

    private final String mAppId;
    private String mOpenId;
    private String mAccessToken;
    private long mExpiresAt;

    private c(String appId) {
        mAppId = appId;
    }

    public static c a(String appId, Context context) {
        return new c(appId);
    }

    public boolean isSessionValid() {
        return mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
    }

    /** Signs in: the listener hears {openid, access_token, expires_in, ret}. */
    public void a(Activity activity, String scope, b listener) {
        try {
            JSONObject reply = new JSONObject();
            reply.put("ret", 0);
            reply.put("openid", openId(mAppId + ":" + ACCOUNT));
            reply.put("access_token", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            reply.put("expires_in", EXPIRES_IN_SECONDS);
            listener.a(reply);
        } catch (JSONException e) {
            listener.a(new d(-4, e.getMessage(), null));
        }
    }

    /** A sign-in result from onActivityResult; none is a cancel. */
    public static void a(Intent data, b listener) {
        String response = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (response == null) {
            listener.a();
            return;
        }
        try {
            listener.a(new JSONObject(response));
        } catch (JSONException e) {
            listener.a(new d(-4, e.getMessage(), response));
        }
    }

    public String getOpenId() {
        return mOpenId;
    }

    public void setOpenId(String openId) {
        mOpenId = openId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /** @return the time the session ends, in milliseconds */
    public long getExpiresIn() {
        return mExpiresAt;
    }

    public void a(String accessToken, String expiresInSeconds) {
        mAccessToken = accessToken;
        mExpiresAt = System.currentTimeMillis() + Long.parseLong(expiresInSeconds) * 1000;
    }

    public c getQQToken() {
        return this;
    }

    /** Logout. */
    public void a(Context context) {
        mAccessToken = null;
        mOpenId = null;
        mExpiresAt = 0;
    }

    private static String openId(String seed) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(seed.getBytes())) {
                hex.append(String.format("%02X", x));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
