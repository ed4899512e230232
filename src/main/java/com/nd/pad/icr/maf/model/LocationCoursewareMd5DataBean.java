/*
 * Serializable pair of a courseware id and its MD5 value, with accessors that only get and set the
 * two fields.
 */
package com.nd.pad.icr.maf.model;

import java.io.Serializable;

public class LocationCoursewareMd5DataBean implements Serializable {

	private String courseware_id;
	
	private String courseware_md5;

	/**
	 * The CoursewareKey accessors read and write the courseware_id field.
	 */
	public String getCoursewareKey() {
		return courseware_id;
	}

	public void setCoursewareKey(String courseware_id) {
		this.courseware_id = courseware_id;
	}

	public String getCoursewareMD5() {
		return courseware_md5;
	}

	public void setCoursewareMD5(String courseware_md5) {
		this.courseware_md5 = courseware_md5;
	}
	
	
}
