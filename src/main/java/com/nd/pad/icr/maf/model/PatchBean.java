/*
 * Plain holder for two download targets, a patch and a whole file, each given as a path string
 * with its MD5 value. The accessors only get and set the fields, with no checks.
 */
package com.nd.pad.icr.maf.model;

public class PatchBean
{
	/**
	 * The patch_* and whole_* fields form two separate path and MD5 pairs.
	 */
	private String patch_path;
	private String patch_md5;
	private String whole_path;
	private String whole_md5;

	public String getPatch_path()
	{
		return patch_path;
	}

	public void setPatch_path(String patch_path)
	{
		this.patch_path = patch_path;
	}

	public String getPatch_md5()
	{
		return patch_md5;
	}

	public void setPatch_md5(String patch_md5)
	{
		this.patch_md5 = patch_md5;
	}

	public String getWhole_path()
	{
		return whole_path;
	}

	public void setWhole_path(String whole_path)
	{
		this.whole_path = whole_path;
	}

	public String getWhole_md5()
	{
		return whole_md5;
	}

	public void setWhole_md5(String whole_md5)
	{
		this.whole_md5 = whole_md5;
	}
	
}
