/*
 * Request data naming one resource package: the teacher, the class session, the package name, its
 * version, its MD5 and a type code. It has only getters and setters, and no field is checked or
 * given a default.
 */
package com.nd.pad.icr.model.vr;

public class VRResRequest {
	/**教师ID*/
	private String teacherId;

	/**课堂会话Id*/
	private String classSessionId;

	/**课件资源包名称*/
	private String resourcePackage;

	/**课件资源版本*/
	private String resourceVersion;

	/** 资源包MD5 */
	private String resourceMd5;
	
	/**资源类型：0-APP包；1-图片；2-视频;*/
	private int resType;

	public String getClassSessionId() {
		return classSessionId;
	}

	public void setClassSessionId(String classSessionId) {
		this.classSessionId = classSessionId;
	}

	public String getResourcePackage() {
		return resourcePackage;
	}

	public void setResourcePackage(String resourcePackage) {
		this.resourcePackage = resourcePackage;
	}

	public String getResourceVersion() {
		return resourceVersion;
	}

	public void setResourceVersion(String resourceVersion) {
		this.resourceVersion = resourceVersion;
	}

	public String getResourceMd5() {
		return resourceMd5;
	}

	public void setResourceMd5(String resourceMd5) {
		this.resourceMd5 = resourceMd5;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}

	/**
	 * resType is a raw int, and the values in the field comment match the VRResType codes. Nothing
	 * here rejects other numbers.
	 */
	public int getResType() {
		return resType;
	}

	public void setResType(int resType) {
		this.resType = resType;
	}
}
