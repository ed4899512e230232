/*
 * Read-only holder for a player version string; nothing in the class assigns version.
 */
package com.nd.pad.icr.maf.model;

/**
 * VR播放器版本对象
 */
public class PlayerVersionBean
{
	private String version;

	public String getVersion()
	{
		return version;
	}

}
