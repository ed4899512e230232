package com.nd.smartcan.accountclient.thirdLogin.userInterface;

/**
 * 第三方平台登录结果：平台用户ID、access token、有效期、refresh token
 */
public interface IThirdPlatformLoginInfo {

    String getUserID();

    String getAccessToken();

    long getInvalidTime();

    String getRefreshToken();
}
