package com.tencent.b.b.d;

/**
 * Stand-in for the WeChat SDK's request base (BaseReq).
 */
public abstract class a {

    public abstract int getType();
}
