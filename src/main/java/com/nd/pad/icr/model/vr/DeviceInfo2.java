/*
 * Plain holder that pairs a device id with a device IP, both stored as strings with getters and
 * setters.
 */
package com.nd.pad.icr.model.vr;

/**
 * 设备信息实体类
 */
public class DeviceInfo2 {

	private String deviceId;
	
	private String deviceIp;

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}
}
