package com.nd.smartcan.accountclient.thirdLogin.internal.sinaAPI;

import com.sina.weibo.sdk.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Weibo's user service (users/show), answering from the Weibo stand-in's tokens: for a
 * live token of that uid {id, screen_name, profile_image_url} (the account of stubs.weibo.account,
 * which has no picture), else {error}.
 */
public class UsersAPI {

    private final String mToken;

    public UsersAPI(String token) {
        mToken = token;
    }

    public String show(long uid) {
        try {
            JSONObject reply = new JSONObject();
            if (String.valueOf(uid).equals(a.TOKENS.get(mToken))) {
                reply.put("id", uid);
                reply.put("screen_name", a.ACCOUNT);
                reply.put("profile_image_url", "");
            } else {
                reply.put("error", "invalid_access_token");
            }
            return reply.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
