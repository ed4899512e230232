/*
 * Makes RestDao's protected explicit-URI overloads public, so callers can target any path. Each
 * method passes its uri through unchanged, without the resource URI or object id that the
 * entity-level methods add.
 */
package com.nd.smartcan.frame.dao;

import com.nd.smartcan.frame.exception.DaoException;

import java.util.Map;

/**
 * REST Dao实现类，可根据传入的不同uri，请求不同的api路径
 */
abstract public class RestDaoByUri<T> extends RestDao<T> {

    protected RestDaoByUri()
    {
        super();
    }

    public RestDaoByUri(String uriPattern)
    {
        super(uriPattern);
    }

    /**
     * 根据传入uri进行put请求
     */
    public <R> R putByUri(String uri,T wantModefyBean,Map<String,Object>params,Class<R> r) throws DaoException {
        return put(uri,wantModefyBean,params,r);
    }

    /**
     * 根据传入uri进行get请求
     */
    public <R> R getByUri(String uri,Map<String,Object> params,Class<R> r) throws DaoException {
        return get(uri,params,r);
    }

    /**
     * 根据传入uri进行post请求
     */
    public <R> R postByUri(String uri,T newObj,Map<String,Object> params,Class<R> r) throws DaoException {
        return post(uri,newObj,params,r);
    }

    /**
     * 根据传入uri进行patch请求
     */
    public <R> R patchByUri(String uri,Map<String,Object> moduficationObj,Map<String,Object> params,Class<R> r) throws DaoException {
        // Binds to the Class-typed patch overload, which takes the body as Map<String, ?>.
        return patch(uri,moduficationObj,params,r);
    }

    /**
     * 根据传入uri进行delete请求
     */
    public <R> R deleteByUri(String uri,Map<String,Object> params,Class<R> r) throws DaoException {
        return delete(uri,params,r);
    }
}
