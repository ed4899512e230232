package com.nd.smartcan.accountclient.core;

/**
 * 短信验证码的用途，id 为发给服务端的 op_type
 */
public enum SMSOpType {
    REGISTER(0),
    RESET_PASSWORD(1),
    UPDATE_MOBILE(2);

    public final int id;

    SMSOpType(int id) {
        this.id = id;
    }
}
