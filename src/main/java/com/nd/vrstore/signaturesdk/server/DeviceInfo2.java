/*
 * Holds the device id, name and file that Jackson maps from the device_id, device_name and
 * device_file JSON fields, with a getter and setter for each.
 */
package com.nd.vrstore.signaturesdk.server;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceInfo2
{
	@JsonProperty("device_id")
	private String deviceId;
	@JsonProperty("device_name")
	private String deviceName;
	@JsonProperty("device_file")
	private String deviceFile;

	public String getDeivceId()
	{
		return this.deviceId;
	}

	public void setDeivceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getDeviceName()
	{
		return this.deviceName;
	}

	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}
	
	public String getDeviceFile()
	{
		return this.deviceFile;
	}

	public void setDeviceFile(String deviceFile)
	{
		this.deviceFile = deviceFile;
	}
}
