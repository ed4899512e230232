/*
 * Mutable login response holding the uuid of the request it answers, a numeric result code and the
 * user's profile. StudentLoginResult.getResultByCode can map the code, and it returns null for a
 * value with no matching constant.
 */
package com.nd.pad.icr.model.login;

import com.nd.pad.icr.model.userinfo.UserInfo;

/**
 * 学生登录响应
 */
public class LoginInfoResponse {
    
    // 请求uuid
    private String uuid;
    
    // 登录返回码
    private int resultCode;
    
    // 用户信息
    private UserInfo userInfo;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
    
}
