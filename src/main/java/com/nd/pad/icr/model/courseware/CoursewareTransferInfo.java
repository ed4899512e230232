/*
 * Mutable holder pairing a courseware key with the MD5 reported by the student side. Both fields
 * start null and change only through the setters; nothing here computes or compares the MD5.
 */
package com.nd.pad.icr.model.courseware;

/**
 * 课件传输信息
 */
public class CoursewareTransferInfo {

    
    // 课件key
    private String coursewareKey;
    
    // 学生端课件md5
    private String studentCoursewareMd5;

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
}
