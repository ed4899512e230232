package com.nd.smartcan.accountclient.thirdLogin.userInterface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nd.smartcan.accountclient.thirdLogin.common.ErrorParamException;

/**
 * 第三方平台授权：登录、用户信息、登出及平台回调的处理
 */
public interface IThirdPlatformAuthBase {

    void doAuth(Activity activity, IThirdPlatformLoginListener listener) throws ErrorParamException;

    IThirdPlatformLoginInfo getLoginInfo();

    IThirdPlatformUserInfo getUserInfoAfterAuth(Context context);

    void doLogout(Context context, IThirdPlatformLoginInfo loginInfo, IThirdPlatformLoginListener listener)
            throws ErrorParamException;

    /**
     * @return 0 成功，否则为错误码
     */
    int doLogoutSync(Context context, IThirdPlatformLoginInfo loginInfo);

    void authorizeCallBack(int requestCode, int resultCode, Intent data);

    void recycle();

    void handleIntent(Activity activity, IThirdLoginParam param);
}
