package com.nd.smartcan.accountclient.thirdLogin.userInterface;

/**
 * 第三方登录参数：平台类型（qq、sinawb、weixin）、应用ID、应用密钥、回调URL、授权范围
 */
public interface IThirdLoginParam {

    String getAppKey();

    String getRedirectURL();

    String getScope();

    String getPlatformType();

    String getAppSecret();
}
