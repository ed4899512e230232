/*
 * Mutable login-screen status holding the entered name and password, a flag for remembering
 * credentials, an in-progress flag, a tip message, network status and an attempt count. It shares
 * most fields with LoginSession but has no LoginState and adds saveLoginInfo. Nothing here copies
 * values between the two. Booleans start false, the count 0 and strings null.
 */
package com.nd.pad.icr.model.login;

/**
 * 学生登录状态
 */
public class LoginStatus {
	// 用户名
	private String name;

	// 登录密码
	private String password;

	// 是否记住用户名密码
	private boolean saveLoginInfo;
	
	// 是否登录中
	private boolean isLogining;
	
	// 登录提示信息
	private String tipMessage;
	
	// 网络连接状态
	private boolean isNetConnected = false;
	
	// 当前登录次数
	private int loginCount = 0;
	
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

    public boolean getIsLogining() {
        return isLogining;
    }

    /**
     * Named setIsLogining here, unlike LoginSession's setLogining for the same kind of flag.
     */
    public void setIsLogining(boolean isLogining) {
        this.isLogining = isLogining;
    }

    public String getTipMessage() {
        return tipMessage;
    }

    public void setTipMessage(String tipMessage) {
        this.tipMessage = tipMessage;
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

    public void setLoginCount(int loginCount) {
        this.loginCount = loginCount;
    }
}
