package com.tencent.c;

/**
 * Stand-in for the QQ sign-in SDK's error (UiError): code, message, detail.
 */
public class d {

    public int a;
    public String b;
    public String c;

    public d(int code, String message, String detail) {
        a = code;
        b = message;
        c = detail;
    }
}
