/*
 * Mutable per-session login bookkeeping: credentials, a tip message, the current LoginState, an
 * in-progress flag, network status and an attempt counter. loginState starts null, not SIGN_OFF,
 * so readers must handle null before the first setLoginState. The counter is only stored; raising
 * or resetting it is left to callers.
 */
package com.nd.pad.icr.model.login;

/**
 * 学生登录会话
 */
public class LoginSession {
	
    // 用户名
    private String userName;
    
	// 登录密码
	private String userPwd;

	// 提示信息
	private String message;
	
	// 当前登录状态
	private LoginState loginState;
	
	// 是否处于登录中
	private boolean isLogining;
	
	// 网络连接状态
	private boolean isNetConnected = false;
	
	// 当前登录次数
	private int loginCount = 0;
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

    public boolean getIsLogining() {
        return isLogining;
    }

    /**
     * The setter is named setLogining while the getter is getIsLogining; both act on the same
     * field.
     */
    public void setLogining(boolean isLogining) {
        this.isLogining = isLogining;
    }

    public String getUserPwd() {
        return userPwd;
    }

    public void setUserPwd(String userPwd) {
        this.userPwd = userPwd;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean getIsNetConnected() {
        return isNetConnected;
    }

    public void setIsNetConnected(boolean isNetConnected) {
        this.isNetConnected = isNetConnected;
    }

    public int getLoginCount() {
        return loginCount;
    }

    /**
     * Any int is stored as given, including 0 or a negative value.
     */
    public void setLoginCount(int loginCount) {
        this.loginCount = loginCount;
    }

    public LoginState getLoginState() {
        return loginState;
    }

    public void setLoginState(LoginState loginState) {
        this.loginState = loginState;
    }
}
