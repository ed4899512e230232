package com.nd.smartcan.accountclient.thirdLogin.common;

/**
 * 第三方登录参数错误：1 参数为空，2 回调为空，4 缺少应用ID，5 缺少回调URL，6 未知平台，15 缺少应用密钥
 */
public final class ErrorParamException extends Exception {

    private static final long serialVersionUID = 2117064914581262817L;

    private final int mErrCode;

    public ErrorParamException(int errCode) {
        super("third login param error: " + errCode);
        mErrCode = errCode;
    }

    public int getErrCode() {
        return mErrCode;
    }
}
