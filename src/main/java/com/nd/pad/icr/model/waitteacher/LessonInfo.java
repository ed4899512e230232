/*
 * Holds the identifiers of a dispatched lesson: class session, class, teacher, courseware key and
 * student courseware MD5. It has getters and setters only, with no validation or defaults, so each
 * getter returns null until its setter has been called.
 */
package com.nd.pad.icr.model.waitteacher;

/**
 * 发课信息实体类
 */

public class LessonInfo {
	/**课堂会话Id*/
	private String classSessionId;

	/**班级Id*/

	private String classId;

	/**教师Id*/
	private String teacherId;

	/**课件key*/
	private String coursewareKey;

	/**课件md5*/
	private String studentCoursewareMd5;

	public String getClassSessionId() {
		return classSessionId;
	}

	public void setClassSessionId(String classSessionId) {
		this.classSessionId = classSessionId;
	}

	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	public String getCoursewareKey() {
		return coursewareKey;
	}

	public void setCoursewareKey(String coursewareKey) {
		this.coursewareKey = coursewareKey;
	}

	public String getStudentCoursewareMd5() {
		return studentCoursewareMd5;
	}

	public void setStudentCoursewareMd5(String studentCoursewareMd5) {
		this.studentCoursewareMd5 = studentCoursewareMd5;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}

}
