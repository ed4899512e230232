/*
 * Mutable holder for four device and package identifiers; each field starts as an empty string, so
 * a getter returns "" until its setter runs.
 */
package com.nd.smartcan.accountclient.core;

public final class BaseInfo 
{
	private String mstrImsi = "";
	public String getImsi()
	{
		return mstrImsi;
	}
	public void setImsi(String strImsi)
	{
		// There is no null check: passing null stores null, and the getter then returns null.
		this.mstrImsi = strImsi;
	}
	
	private String mstrImei = "";
	public String getImei()
	{
		return mstrImei;
	}
	public void setImei(String strImei)
	{
		this.mstrImei = strImei;
	}
	
	private String mstrDeviceID = "";
	public String getDeviceID()
	{
		return mstrDeviceID;
	}
	
	public void setDeviceID(String strDeviceID)
	{
		this.mstrDeviceID = strDeviceID;
	}
	
	private String mstrPackageName = "";
	public String getPackageName()
	{
		return mstrPackageName;
	}
	public void setPackageName(String strPackageName)
	{
		this.mstrPackageName = strPackageName;
	}
	
}
