/*
 * Mutable login request holding the user name, password, a flag for remembering credentials and a
 * force-login flag. Both flags start false and the strings null. The accessor names differ in
 * style, isSaveLoginInfo against getIsForceLogin.
 */
package com.nd.pad.icr.model.login;

/**
 * 学生登录请求
 */
public class LoginRequest {
    
    // 请求码
    private int requestCode = 1;
    
    // 用户名
    private String name;

    // 登录密码
    private String password;

    // 是否记住用户名密码
    private boolean saveLoginInfo;

    // 是否强制登录
    private boolean isForceLogin;

    /**
     * requestCode starts at 1 rather than 0, so a request built without calling setRequestCode
     * still carries 1.
     */
    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSaveLoginInfo() {
        return saveLoginInfo;
    }

    public void setSaveLoginInfo(boolean saveLoginInfo) {
        this.saveLoginInfo = saveLoginInfo;
    }

    public boolean getIsForceLogin() {
        return isForceLogin;
    }

    public void setIsForceLogin(boolean isForceLogin) {
        this.isForceLogin = isForceLogin;
    }
}
