/*
 * ORMLite DAO for ClassData rows, looked up singly by the pair data_type and data_id and in bulk
 * by a ClassDataFilter. saveClassData only inserts and updateClassData only changes; both find the
 * row through getClassData first. Delete, paged query and count share the condition built by
 * getQueryWhere. Unlike BinaryDataDao, SQLException is passed on to the caller rather than logged.
 */
package com.nd.pad.icr.ability.persistence.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.nd.pad.icr.ability.persistence.entity.ClassData;
import com.nd.pad.icr.ability.persistence.entity.ClassDataFilter;
import com.nd.pad.icr.utils.StringUtils2;

import java.sql.SQLException;
import java.util.List;

public class ClassDataDao extends BaseDaoImpl<ClassData, Long> {

    public ClassDataDao(Class<ClassData> dataClass) throws SQLException {
        super(dataClass);
    }

    public ClassDataDao(
            ConnectionSource connectionSource,
            Class<ClassData> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public ClassDataDao(
            ConnectionSource connectionSource,
            DatabaseTableConfig<ClassData> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Inserts only when dataId and dataType are non-blank and no row has that pair yet; otherwise
     * writes nothing and returns 0, else the row count from create.
     */
    public int saveClassData(ClassData data) throws SQLException{
        int result = 0;
        if(data != null
                && StringUtils2.isNotBlank(data.getDataId())
                && StringUtils2.isNotBlank(data.getDataType())){
            ClassData existentData = getClassData(data.getDataType(), data.getDataId());
            if(existentData == null){
                result = create(data);
            }
        }
        return result;
    }

    /**
     * First row matching both values, or null when nothing matches; blank input returns null with
     * no database call.
     */
    public ClassData getClassData(
            String dataType, String dataId) throws SQLException {
        ClassData result = null;
        if(StringUtils2.isNotBlank(dataType) && StringUtils2.isNotBlank(dataId)){
            QueryBuilder<ClassData, Long> queryBuilder = queryBuilder();
            Where<ClassData, Long> where = queryBuilder.where();
            where.eq("data_type", dataType).and()
                    .eq("data_id", dataId);
            result = queryBuilder.queryForFirst();
        }
        return result;
    }

    /**
     * Returns how many rows update changed, or 0 without inserting when a key is blank or no row
     * has this pair.
     */
    public int updateClassData(ClassData data) throws SQLException{
        int updatedRecords = 0;
        if(data != null
                && StringUtils2.isNotBlank(data.getDataId())
                && StringUtils2.isNotBlank(data.getDataType())){
            ClassData existedData = getClassData(data.getDataType(), data.getDataId());
            if(existedData != null){
                // update targets the primary key, so the found id is copied onto data to make it
                // overwrite that row.
                data.setId(existedData.getId());
                updatedRecords = update(data);
            }
        }
        return updatedRecords;
    }

    /**
     * Returns the number of deleted rows; a null filter deletes nothing and returns 0.
     */
    public int deleteClassData(ClassDataFilter filter) throws SQLException{
        int deletedRecords = 0;
        if(filter != null){
            Where<ClassData, Long> where = getQueryWhere(filter);
            DeleteBuilder<ClassData, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.setWhere(where);
            deletedRecords = deleteBuilder.delete();
        }
        return deletedRecords;
    }

    /**
     * pn is the zero-based page index and ps the page size; a null filter returns null rather than
     * an empty list.
     */
    public List<ClassData> queryClassDatas(ClassDataFilter filter, int pn, int ps) throws SQLException{
        List<ClassData> result = null;
        if(filter != null){
            Where<ClassData, Long> where = getQueryWhere(filter);
            QueryBuilder<ClassData, Long> queryBuilder = queryBuilder();
            queryBuilder.setWhere(where);
            // Multiplied as long so a large page index cannot overflow int; pn = 2 with ps = 20
            // gives offset 40 and limit 20, rows 41 to 60.
            queryBuilder.offset(Long.valueOf(((Integer)pn).longValue() * (long) ps));
            queryBuilder.limit(Long.valueOf((long) ps));
            result = queryBuilder.query();
        }
        return result;
    }

    /**
     * Counts the rows matching the same conditions as queryClassDatas, without paging; 0 for a
     * null filter.
     */
    public long countClassDatas(ClassDataFilter filter) throws SQLException{
        long result = 0;
        if(filter != null){
            Where<ClassData, Long> where = getQueryWhere(filter);
            QueryBuilder<ClassData, Long> queryBuilder = queryBuilder();
            queryBuilder.setWhere(where);
            result = queryBuilder.countOf();
        }
        return result;
    }

    /**
     * Each non-blank field adds one equality, in the order data_id, data_type, teacher_id,
     * class_id, courseware_id, student_id, lesson_id; the added flag puts and() only between two
     * equalities, so classId plus studentId gives class_id = ? AND student_id = ?.
     */
    private Where<ClassData, Long> getQueryWhere(ClassDataFilter filter) throws SQLException{
        Where<ClassData, Long> where = queryBuilder().where();
        if(filter != null){
            boolean added = false;
            if(StringUtils2.isNotBlank(filter.getDataId())){
                where.eq("data_id", filter.getDataId());
                added = true;
            }
            if(StringUtils2.isNotBlank(filter.getDataType())){
                if(added){
                    where.and();
                }
                where.eq("data_type", filter.getDataType());
                added = true;
            }
            if(StringUtils2.isNotBlank(filter.getTeacherId())){
                if(added){
                    where.and();
                }
                where.eq("teacher_id", filter.getTeacherId());
                added = true;
            }
            if(StringUtils2.isNotBlank(filter.getClassId())){
                if(added){
                    where.and();
                }
                where.eq("class_id", filter.getClassId());
                added = true;
            }
            if(StringUtils2.isNotBlank(filter.getCoursewareId())){
                if(added){
                    where.and();
                }
                where.eq("courseware_id", filter.getCoursewareId());
                added = true;
            }
            if(StringUtils2.isNotBlank(filter.getStudentId())){
                if(added){
                    where.and();
                }
                where.eq("student_id", filter.getStudentId());
                added = true;
            }
            // This branch sets added too, so that a filter with no condition yields no where clause.
            if(StringUtils2.isNotBlank(filter.getLessonId())){
                if(added){
                    where.and();
                }
                where.eq("lesson_id", filter.getLessonId());
                added = true;
            }
            if(!added){
                where = null;
            }
        }
        return where;
    }

}
