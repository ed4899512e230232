package com.nd.smartcan.accountclient.thirdLogin.userInterface;

/**
 * 第三方平台登录、登出回调；action 为 1 登录，2 登出
 */
public interface IThirdPlatformLoginListener {

    void onSuccess(IThirdPlatformLoginInfo info, int action, IThirdLoginParam param);

    void onCancel(int action, IThirdLoginParam param);

    /**
     * @param detailCode 错误码，平台SDK的错误码加上1000000
     */
    void onFail(int detailCode, int action, IThirdLoginParam param);
}
