/*
 * Holds one server version record as strings with empty defaults; isForceUpdate is true only when
 * is_force_update equals "1", so null or other values mean optional.
 */
package com.nd.smartcan.frame.update;

import java.io.Serializable;

/**
 * 版本信息
 */
public class VersionInfo implements Serializable {

    private static final long serialVersionUID = 325355190203631010L;

    public String id = "";
    public String size = "";
    public String version_name = "";
    public String version_code = "";
    public String is_force_update = "0";
    public String download_url = "";
    public String checksum = "";
    public String version_describe = "";
    public String patch_download_url = "";
    public String patch_checksum = "";
    
    public boolean isForceUpdate() {
    	return is_force_update != null && is_force_update.equals("1");
	}
}
