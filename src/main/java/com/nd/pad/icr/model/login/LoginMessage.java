/*
 * Wraps a single mutable login message string with plain accessors.
 */
package com.nd.pad.icr.model.login;

/**
 * 登录消息
 */
public class LoginMessage {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
