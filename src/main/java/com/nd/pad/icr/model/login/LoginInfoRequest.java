/*
 * A bean for the login fields sent to the teacher side: uuid, class session id, user name and
 * password, device type and a force-login flag. It has only getters and setters with no checks, so
 * any string may be null and forceLogin is false until set.
 */
package com.nd.pad.icr.model.login;

/**
 * 发给教师端的登录请求(203)
 */
public class LoginInfoRequest {
    private String uuid;
    private String classSessionId;
    private String userName;
    private String userPwd;
    private boolean forceLogin;
    private String deviceType;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getClassSessionId() {
        return classSessionId;
    }

    public void setClassSessionId(String classSessionId) {
        this.classSessionId = classSessionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public boolean isForceLogin() {
        return forceLogin;
    }

    public void setForceLogin(boolean forceLogin) {
        this.forceLogin = forceLogin;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
