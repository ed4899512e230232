/*
 * Carries one mutable message string for the end of class, through plain accessors.
 */
package com.nd.pad.icr.model.classend;

/**
 * 下课信息
 */
public class ClassEndInfo {
	private String message;


	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
