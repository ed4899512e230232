/*
 * An ORMLite row for one piece of lesson data, told apart by its type and data id and tagged with
 * teacher, class, courseware, student and lesson ids; rows go through ClassDataDao. Only id, type
 * and data id have accessors here, so the other columns are filled by ORMLite when loading.
 */
package com.nd.pad.icr.ability.persistence.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.nd.pad.icr.ability.persistence.dao.ClassDataDao;

/**
 * 课程数据，以数据类型和数据ID区分
 */
@DatabaseTable(daoClass = ClassDataDao.class)
public class ClassData {

    /**
     * Null before insert; ORMLite assigns it.
     */
    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField(columnName = "data_type")
    private String dataType;

    @DatabaseField(columnName = "data_id")
    private String dataId;

    @DatabaseField(columnName = "teacher_id")
    private String teacherId;

    @DatabaseField(columnName = "class_id")
    private String classId;

    @DatabaseField(columnName = "courseware_id")
    private String coursewareId;

    @DatabaseField(columnName = "student_id")
    private String studentId;

    @DatabaseField(columnName = "lesson_id")
    private String lessonId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDataType() {
        return dataType;
    }

    public String getDataId() {
        return dataId;
    }
}
