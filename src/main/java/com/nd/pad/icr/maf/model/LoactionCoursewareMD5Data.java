/*
 * Serializable wrapper that holds a list of courseware id and MD5 pairs in the public field item.
 */
package com.nd.pad.icr.maf.model;

import java.io.Serializable;
import java.util.List;

public class LoactionCoursewareMD5Data implements Serializable {

	public List<LocationCoursewareMd5DataBean> item;
	
}
