package com.nd.smartcan.accountclient.thirdLogin.userInterface;

/**
 * 第三方平台用户信息：昵称、头像地址
 */
public interface IThirdPlatformUserInfo {

    String getUserName();

    String getUserHeadImageUrl();
}
