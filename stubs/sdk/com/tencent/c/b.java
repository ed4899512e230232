package com.tencent.c;

/**
 * Stand-in for the QQ sign-in SDK's listener (IUiListener): a reply, an error, a cancel.
 */
public interface b {

    void a(Object response);

    void a(d error);

    void a();
}
