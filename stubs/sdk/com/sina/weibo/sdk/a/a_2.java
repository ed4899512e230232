package com.sina.weibo.sdk.a;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Stand-in for the Weibo sign-in SDK's token (Oauth2AccessToken), read from a sign-in reply
 * {uid, access_token, expires_in (seconds)}.
 */
public class a_2 {

    private String mUid;
    private String mToken;
    private long mExpiresTime;

    public static a_2 a(Bundle values) {
        a_2 token = new a_2();
        token.mUid = values.getString("uid");
        token.mToken = values.getString("access_token");
        String expiresIn = values.getString("expires_in");
        if (!TextUtils.isEmpty(expiresIn)) {
            token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        }
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getUid() {
        return mUid;
    }

    /** @return the time the token ends, in milliseconds */
    public long getExpiresTime() {
        return mExpiresTime;
    }
}
