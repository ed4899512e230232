/*
 * Plain holder of device figures, each an int that defaults to zero.
 */
package com.nd.eci.sdk.data;

public class DeviceInfo
{
	public int memory_free_mb;
	public int cpu_rate;
	public int upload_rate;
	public int download_rate;
	public int link_speed;
}
