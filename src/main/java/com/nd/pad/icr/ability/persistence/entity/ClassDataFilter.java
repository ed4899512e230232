package com.nd.pad.icr.ability.persistence.entity;

/**
 * Criteria for ClassDataDao queries and deletes. Each non-blank field adds an equality condition
 * on its column and all given conditions must hold. Null or blank fields are ignored.
 */
public class ClassDataFilter {

    /**
     * Together with dataId, identifies one record in ClassDataDao.
     */
    private String dataType;

    private String dataId;

    private String teacherId;

    private String classId;

    private String coursewareId;

    private String lessonId;

    private String studentId;

    /**
     * @return the dataType
     */
    public String getDataType() {
        return dataType;
    }

    /**
     * @param dataType
     *    the dataType to set
     */
    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * @return the dataId
     */
    public String getDataId() {
        return dataId;
    }

    /**
     * @param dataId
     *    the dataId to set
     */
    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    /**
     * @return the teacherId
     */
    public String getTeacherId() {
        return teacherId;
    }

    /**
     * @param teacherId
     *    the teacherId to set
     */
    public void setTeacherId(String teacherId) {
        this.teacherId = teacherId;
    }

    /**
     * @return the classId
     */
    public String getClassId() {
        return classId;
    }

    /**
     * @param classId
     *    the classId to set
     */
    public void setClassId(String classId) {
        this.classId = classId;
    }

    /**
     * @return the coursewareId
     */
    public String getCoursewareId() {
        return coursewareId;
    }

    /**
     * @param coursewareId
     *    the coursewareId to set
     */
    public void setCoursewareId(String coursewareId) {
        this.coursewareId = coursewareId;
    }

    /**
     * @return the lessonId
     */
    public String getLessonId() {
        return lessonId;
    }

    /**
     * @param lessonId
     *    the lessonId to set
     */
    public void setLessonId(String lessonId) {
        this.lessonId = lessonId;
    }

    /**
     * @return the studentId
     */
    public String getStudentId() {
        return studentId;
    }

    /**
     * @param studentId
     *    the studentId to set
     */
    public void setStudentId(String studentId) {
        this.studentId = studentId;
    }
}
