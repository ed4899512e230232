/*
 * One playback record: a package name fixed at construction and a last-play time that can be
 * updated in place.
 */
package com.nd.pad.icr.maf.model;

/**
 * 一条播放记录：资源包名和最近播放时间
 */
public class VRResourceRecordItem
{
	private String packageName;

	private long lastTime;

	/**
	 * Leaves the name null and the time 0.
	 */
	public VRResourceRecordItem()
	{
	}

	public VRResourceRecordItem(String packageName, long lastTime)
	{
		this.packageName = packageName;
		this.lastTime = lastTime;
	}

	public String getPackageName()
	{
		return packageName;
	}

	public long getLastTime()
	{
		return lastTime;
	}

	public void setLastTime(long lastTime)
	{
		this.lastTime = lastTime;
	}
}
