package com.nd.smartcan.accountclient.thirdLogin.internal.sinaAPI;

import com.sina.weibo.sdk.a.a.a;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.c;

/**
 * Stand-in for Weibo's token revocation (revokeoauth2), on the Weibo stand-in's tokens: a live token
 * is revoked and the reply is {"result":"true"}; an unknown one gets {"error":"invalid_access_token"}.
 */
public class LogoutAPI {

    private final String mToken;

    public LogoutAPI(String token) {
        mToken = token;
    }

    public void logout(c listener) {
        String reply = logoutSync(listener);
        if (reply.contains("error")) {
            listener.a(new WeiboException(reply));
        } else {
            listener.a(reply);
        }
    }

    public String logoutSync(c listener) {
        return a.TOKENS.remove(mToken) != null ? "{\"result\":\"true\"}" : "{\"error\":\"invalid_access_token\"}";
    }
}
