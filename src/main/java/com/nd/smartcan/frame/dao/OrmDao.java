/*
 * Wraps an ORMLite RuntimeExceptionDao for one entity type, adding argument checks to create,
 * delete, update, field and raw-SQL queries, and batched list inserts. The constructor gets the
 * entity type from the subclass's generic declaration and registers it with the database helper
 * from OrmHandler. Every other method goes through the handler that registration returns. When no
 * helper is available the handler stays null, and single-row, query and executeRaw calls then
 * return false, 0 or null without touching the database. The batch insert instead needs a
 * registered handler. Null or malformed arguments are rejected with IllegalArgumentException
 * before any database work.
 */
package com.nd.smartcan.frame.dao;

import android.text.TextUtils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.DatabaseConnection;
import com.nd.smartcan.commons.util.language.ReflectHelper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.LogHandler;
import com.nd.smartcan.frame.orm.OrmDatabaseHelper;
import com.nd.smartcan.frame.orm.OrmHandler;
import com.nd.smartcan.frame.orm.outInterface.ICustomObject;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ORM基础Dao类，实体类通过OrmHandler提供的数据库帮助类注册，
 * 获取不到数据库帮助类时只输出错误日志
 * @param <T>
 * @param <ID>
 */
abstract public class OrmDao<T,ID> {

    /**
     * Set only by the constructor; null when no database helper was found, which every public
     * single-row and query method checks before use.
     */
    private RuntimeExceptionDao<T, ID> dbTableHandler;
    private static final String TAG="OrmDao";
    /**
     * Default batch size for the list insert: one commit per 1000 rows.
     */
    private static final int DEFAULT_COMMIT_LINES=1000;


    @SuppressWarnings("unused")
    public OrmDao(){

        // Index 0 asks ReflectHelper for the first generic argument of this subclass's superclass,
        // which is T in OrmDao<T,ID>.
        Class<T> eClass = getEntityClass(0);
        OrmDatabaseHelper ormDatabaseHelper= OrmHandler.getOrmDatabaseHelper();
        if (ormDatabaseHelper!=null){
            dbTableHandler=ormDatabaseHelper.registerOrmClass(eClass);
        }
        else {
            // No exception is thrown: the DAO is still built, and later calls see a null handler.
            Logger.e(TAG,"获取数据库句柄为null，可能是没有发现相应的注解类");
        }
    }

    /**
     * 添加
     */
    public boolean insert(T mObjBean) {
        if (mObjBean==null){
            throw new IllegalArgumentException("OrmDao insert 的参数是null");
        }
        boolean result=false;
        if (dbTableHandler!=null){
            // create returns the number of rows written, so only exactly one inserted row counts
            // as success.
            result= dbTableHandler.create(mObjBean)==1;
        }
        return result;
    }

    /**
     * 删除
     */
    public boolean delete(ID mIdVal){
        if (mIdVal==null){
            throw new IllegalArgumentException("OrmDao delete 的参数是null");
        }
        boolean result=false;
        // deleteById returns the deleted row count; an unknown id (0 rows) and a missing handler
        // both give false.
        if (dbTableHandler!=null && dbTableHandler.deleteById(mIdVal)>0){
            result=true;
        }
        return result;
    }

    /**
     * 更新
     */
    public int update(T wantModefyBean){
        if (wantModefyBean==null){
            throw new IllegalArgumentException("OrmDao wantModefyBean 的参数是null");
        }
        int result=0;
        if (dbTableHandler!=null){
            // Returns the affected row count, or 0 when the handler is missing.
            result= dbTableHandler.update(wantModefyBean);
        }
        return result;
    }

    /**
     * sql更新
     */
    public int update(String statement,
                      String... arguments){
        // Trimmed and lower-cased with Locale.ENGLISH so the check does not depend on device
        // locale: "  UPDATE t SET a=?" passes, while "delete from t" throws.
        if (TextUtils.isEmpty(statement)||!statement.trim().toLowerCase(Locale.ENGLISH).startsWith("update")){
            throw new IllegalArgumentException("OrmDao update(String statement, String... arguments)" +
                    " statement 的参数是空，或者不是以update 开始");
        }
        int result=0;
        if (dbTableHandler!=null){
            // The arguments bind in order to the ? placeholders in the statement.
            result= dbTableHandler.updateRaw(statement,arguments);
        }
        return result;
    }


    /**
     * 条件查询
     */
    public List<T> query(String fieldName,Object value){
        if (fieldName==null){
            throw new IllegalArgumentException("OrmDao query(String fieldName, Object value)" +
                    " 的参数是null");
        }

        List<T> ormClass=null;
        if (dbTableHandler!=null){
            // Matches rows whose column equals value; returns null, not an empty list, when the
            // handler is missing.
            ormClass= dbTableHandler.queryForEq(fieldName,value);
        }
        return ormClass;
    }

    /**
     * Id查询
     */
    public T queryForId(ID mIdVal){
        if (mIdVal==null){
            throw new IllegalArgumentException("OrmDao queryForId(ID id) 的参数是null");
        }
        T result=null;
        if (dbTableHandler!=null){
            result= dbTableHandler.queryForId(mIdVal);
        }
        return result;
    }

    /**
     * Map查询
     */
    public List<T> query(Map<String,Object> mValMap){
        if (mValMap==null){
            throw new IllegalArgumentException("OrmDao query(String fieldName, Object value) " +
                    "的参数是null");
        }
        List<T> result=null;
        if (dbTableHandler!=null){
            // Each map entry adds an equality condition on its column, and a row must match all of
            // them.
            result= dbTableHandler.queryForFieldValues(mValMap);
        }
        return result;
    }

    /**
     * 全查询
     */
    public List<T> queryForAll(){
        List<T> result=null;
        if (dbTableHandler!=null){
            result= dbTableHandler.queryForAll();
        }
        return result;
    }

    /**
     * sql函数查询
     */
    public List<T> query(String querysSql, String... arguments){
        // Only full-row selects pass, because rows are mapped back to T with the table's raw row
        // mapper: "Select * From t where a=?" passes, "select id from t" throws.
        if (TextUtils.isEmpty(querysSql)||!querysSql.trim().toLowerCase(Locale.ENGLISH).startsWith("select * from")){
            throw new IllegalArgumentException("OrmDao query(String query, String... arguments) " +
                    "中 querySql 必须以 select * from  开始 ");
        }

        List<T> result=null;

        if (dbTableHandler!=null){
            GenericRawResults<T> genericRawResults=dbTableHandler.queryRaw(querysSql,dbTableHandler.getRawRowMapper(),arguments);
            if (genericRawResults!=null){
                try {
                    // On a SQL error the message is logged and result stays null; the finally
                    // block still closes the raw results.
                    result= genericRawResults.getResults();
                } catch (SQLException e) {
                    Logger.w(TAG,"query:"+e.getMessage());
                }
                finally {
                    try {
                        if (genericRawResults!=null)
                            genericRawResults.close();
                    } catch (SQLException e) {
                        Logger.w(TAG,"query:"+e.getMessage());
                    }

                }
            }
        }
        return result;
    }

    /**
     * 自定义类sql函数查询
     */
    public List<Object> query(String querySql,
                              ICustomObject customObject, String... arguments){
        // Any select is accepted here, because customObject, not the entity mapper, turns each row
        // into an object.
        if (customObject==null || TextUtils.isEmpty(querySql)|| !querySql.trim().toLowerCase(Locale.ENGLISH).startsWith("select")){
            throw new IllegalArgumentException("OrmDao query(String querySql, ICustomObject customObject, String... arguments) " +
                    "中， querySql和customObject不能为空 querySql 必须以 select  开始 ");
        }

        List<Object> result=null;

        if (dbTableHandler!=null){
            GenericRawResults<Object> genericRawResults=dbTableHandler.queryRaw(querySql,customObject,arguments);
            if (genericRawResults!=null){
                try {
                    result= genericRawResults.getResults();
                } catch (SQLException e) {
                    Logger.w(TAG,"query:"+e.getMessage());
                }
                finally {
                    try {
                        if (genericRawResults!=null)
                            genericRawResults.close();
                    } catch (SQLException e) {
                        Logger.w(TAG,"query:"+e.getMessage());
                    }

                }
            }
        }
        return result;
    }

    /**
     * 执行sql
     */
    public int executeRaw(String statement,
                          String... arguments){
        LogHandler.d(TAG, "run executeRaw statement=" + statement + " arguments " + arguments.toString());
       // Returns 0 without executing when the handler is missing; otherwise the statement runs as
       // given, with no prefix check.
       return dbTableHandler==null ? 0 : dbTableHandler.executeRaw(statement, arguments);
    }

    @SuppressWarnings("unchecked")
    private Class<T> getEntityClass(int index) {
        return ReflectHelper.getSuperClassGenericType(getClass(), index);
    }




    /**
     * 批量插入，每batchSize条提交一次；出错时先提交已处理的数据再抛出异常
     */
    protected void insert(List<T> data, RuntimeExceptionDao<T, ID> dao, boolean isNeedOnlyUpdate, int batchSize) throws SQLException {
        // Index of the last row at which a commit happened; used only in the log ranges.
        int commited = 0;
        Savepoint savePoint = null;
        Logger.d(TAG, "starting batch run using transactions directly");
        long start = System.currentTimeMillis();
        // This path has no null check like the single-row methods: dao must be a registered
        // handler, or this call throws NullPointerException.
        DatabaseConnection conn = dao.startThreadConnection();
        try {
            // A savepoint opens the first batch; each commit below closes the current savepoint,
            // and a new one starts the next batch.
            savePoint = conn.setSavePoint(null);
            for (int i = 0; i < data.size(); i++) {
                T t = data.get(i);
                // createOrUpdate overwrites an existing row with the same id, while
                // createIfNotExists leaves an existing row unchanged.
                if (isNeedOnlyUpdate) {
                    dao.createOrUpdate(t);
                } else {
                    dao.createIfNotExists(t);
                }
                // Commits happen at i = 0 and then at every multiple of batchSize. With 2500 rows
                // and a size of 1000, that is after rows 0, 1000 and 2000, and the last 499 rows
                // go to the final commit. batchSize must be positive: zero makes the modulo throw
                // ArithmeticException, which the catch handles like any other failure.
                if (i % batchSize == 0) {
                    conn.commit(savePoint);
                    savePoint = conn.setSavePoint(null);
                    Logger.d(TAG, "commit " + commited + "-" + i);
                    commited = i;
                }
            }
        } catch (Throwable e) {
            // Commits the rows handled since the last savepoint, releases the thread connection,
            // and then rethrows the original error to the caller.
            conn.commit(savePoint);
            Logger.d(TAG, "commit " + commited + "-" + data.size());
            dao.endThreadConnection(conn);
            throw e;
        }
        // Commits the rows after the last multiple of batchSize; for an empty list this only
        // closes the initial savepoint.
        conn.commit(savePoint);
        Logger.d(TAG, "commit " + commited + "-" + data.size());
        dao.endThreadConnection(conn);
        Logger.d(TAG, "bulk transaction run finished after " + (System.currentTimeMillis() - start) + "ms");
    }

    public void insert(List<T> data, boolean isNeedOnlyUpdate, int batchSize) throws SQLException {
        insert(data, dbTableHandler, isNeedOnlyUpdate, batchSize);
    }

    public void insert(List<T> data, boolean isNeedOnlyUpdate) throws SQLException {
        insert(data, isNeedOnlyUpdate, DEFAULT_COMMIT_LINES);
    }

}
