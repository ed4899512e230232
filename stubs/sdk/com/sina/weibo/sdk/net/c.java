package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

/**
 * Stand-in for the Weibo SDK's request listener (RequestListener): the reply, or the failure.
 */
public interface c {

    void a(String response);

    void a(WeiboException e);
}
