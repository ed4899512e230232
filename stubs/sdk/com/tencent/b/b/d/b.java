package com.tencent.b.b.d;

/**
 * Stand-in for the WeChat SDK's response base (BaseResp); a is the error code (0 granted,
 * -2 cancelled, -4 denied).
 */
public abstract class b {

    public int a;

    public abstract int getType();
}
