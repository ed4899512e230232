/*
 * Version record for a resource package holding its name, MD5, version string and type code, with
 * getters and setters only. It holds no teacher or session id.
 */
package com.nd.pad.icr.model.vr;

public class VRResVersion {
	/**课件资源包名称*/
	private String resourcePackage;

	/** 资源包MD5 */
	private String resourceMd5;

	/**课件资源版本*/
	private String resourceVersion;

	/**资源类型：0-APP包；1-图片；2-视频;*/
	private int resType;
	
	/**
	 * This is a plain int; values 0 to 2 match VRResType codes, but none are enforced.
	 */
	public int getResType() {
		return resType;
	}
	
	public void setResType(int resType) {
		this.resType = resType;
	}
	
	public String getResourcePackage() {
		return resourcePackage;
	}
	public void setResourcePackage(String resourcePackage) {
		this.resourcePackage = resourcePackage;
	}
	public String getResourceMd5() {
		return resourceMd5;
	}
	public void setResourceMd5(String resourceMd5) {
		this.resourceMd5 = resourceMd5;
	}
	public String getResourceVersion() {
		return resourceVersion;
	}
	public void setResourceVersion(String resourceVersion) {
		this.resourceVersion = resourceVersion;
	}



}
