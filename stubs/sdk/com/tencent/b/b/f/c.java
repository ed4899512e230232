package com.tencent.b.b.f;

/**
 * Stand-in for the WeChat SDK's sign-in messages (SendAuth): the request (a: scope c, state d) and
 * the response (b: code e), of type 1.
 */
public final class c {

    private c() {
    }

    public static class a extends com.tencent.b.b.d.a {
        public String c;
        public String d;

        @Override
        public int getType() {
            return 1;
        }
    }

    public static class b extends com.tencent.b.b.d.b {
        public String e;

        @Override
        public int getType() {
            return 1;
        }
    }
}
