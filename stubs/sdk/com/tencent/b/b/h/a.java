package com.tencent.b.b.h;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.b.b.f.c;

/**
 * Stand-in for the WeChat SDK's API (IWXAPI). A request is sent only where the WeChat app
 * (com.tencent.mm) is installed; sendReq answers whether it was. A sign-in response that the WeChat app hands to the app's entry
 * activity is read from the intent's extras: EXTRA_TYPE 1, EXTRA_ERR_CODE, EXTRA_CODE; handleIntent
 * passes it to the handler and answers whether the intent held one.
 */
public class a {

    public static final String EXTRA_TYPE = "_wxapi_command_type";
    public static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    public static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";

    private final Context mContext;
    private final String mAppId;
    private boolean mRegistered;

    a(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    /** registerApp */
    public boolean a(String appId) {
        mRegistered = mAppId != null && mAppId.equals(appId);
        return mRegistered;
    }

    /** sendReq */
    public boolean a(com.tencent.b.b.d.a req) {
        try {
            mContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return mRegistered;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** handleIntent */
    public boolean a(Intent intent, b handler) {
        if (!mRegistered || intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != 1) {
            return false;
        }
        c.b resp = new c.b();
        resp.a = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        resp.e = intent.getStringExtra(EXTRA_CODE);
        handler.onResp(resp);
        return true;
    }

    /** unregisterApp */
    public void a() {
        mRegistered = false;
    }
}
