/*
 * Defines the REST data-access contract for entity type T: get, post, put, patch and delete, each
 * with a form that returns a response converted to a requested class and, except get, a form that
 * returns a string. It also holds the object ID used to address one resource and finds the entity
 * class from the subclass's generic superclass.
 */
package com.nd.smartcan.frame.dao;

import com.nd.smartcan.frame.exception.DaoException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

public abstract class HttpBaseDao<T> {
    /**
     * Null after the no-argument constructor until setObjId is called.
     */
    private String mObjId; // object id for this model。


    /**
     * 默认的构造函数
     */
    public HttpBaseDao() {

    }

    /**
     * 带objectId的构造函数
     *
     * @param objId
     */
    public HttpBaseDao(String objId) {
        mObjId = objId;
    }

    /**
     * 获得对应的objectId, 比如/document中, 指定文档id
     *
     * @return
     */
    public String getObjId() {
        return mObjId;
    }

    /**
     * 设置objectId
     *
     * @param objId
     */
    public void setObjId(String objId) {
        mObjId = objId;
    }

    /**
     * 获取POJO的类型
     *
     * @return
     */
    public Class<T> getEntityClass() {
        // The runtime class's direct superclass must carry a concrete type argument: for a class
        // declared as extending CacheDao of User, this returns User.class.
        Type type = getClass().getGenericSuperclass();
        // If the direct superclass is not parameterized, for example a further subclass of such a
        // DAO, this cast throws ClassCastException.
        ParameterizedType paramType = (ParameterizedType) type;
        // A type argument that is itself generic, such as a list type, is not a Class, so this
        // cast throws ClassCastException.
        return (Class<T>) paramType.getActualTypeArguments()[0];
    }


    /*********************************************************
     * RESTFUL DAO
     ********************************************************/

    protected abstract <R> R get(String uri, Map<String, Object> param, Class<R> c) throws DaoException;

    public abstract T get(Map<String, Object> param) throws DaoException;

    public abstract <R> R post(T obj, Map<String, Object> param, Class<R> c) throws DaoException;

    public abstract String post(T obj, Map<String, Object> param) throws DaoException;

    public abstract <R> R put(T obj, Map<String, Object> param, Class<R> c) throws DaoException;

    public abstract String put(T obj, Map<String,Object> param) throws DaoException;

    public abstract <R> R patch(Map<String, Object> param, Map<String, Object> patchData, Class<R> c) throws DaoException;

    public abstract String patch(Map<String, Object> param, Map<String, Object> patchData) throws DaoException;

    public abstract <R> R delete(Map<String, Object> param, Class<R> c) throws DaoException;

    public abstract String delete(Map<String, Object> param) throws DaoException;

}
