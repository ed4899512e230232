package com.tencent.connect;

import android.content.Context;

import com.tencent.c.b;
import com.tencent.c.c;
import com.tencent.c.d;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ sign-in SDK's user info request (UserInfo): for a live session it answers the
 * signed-in QQ account's profile {ret, nickname, figureurl_qq_1} (the account of stubs.qq.account,
 * which has no picture); otherwise an error.
 */
public class a_2 {

    private final c mToken;

    public a_2(Context context, c token) {
        mToken = token;
    }

    public void a(b listener) {
        if (!mToken.isSessionValid()) {
            listener.a(new d(100030, "session is not valid", null));
            return;
        }
        try {
            JSONObject profile = new JSONObject();
            profile.put("ret", 0);
            profile.put("nickname", c.ACCOUNT);
            profile.put("figureurl_qq_1", "");
            listener.a(profile);
        } catch (JSONException e) {
            listener.a(new d(-4, e.getMessage(), null));
        }
    }
}
