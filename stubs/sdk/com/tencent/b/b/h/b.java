package com.tencent.b.b.h;

/**
 * Stand-in for the WeChat SDK's event handler (IWXAPIEventHandler).
 */
public interface b {

    void onReq(com.tencent.b.b.d.a req);

    void onResp(com.tencent.b.b.d.b resp);
}
