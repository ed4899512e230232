/*
 * Exposes the URI-taking request methods reached through CacheDao and RestDao as public calls,
 * each forwarding its arguments unchanged and returning the response converted to the requested
 * class. get with a URI is protected in HttpBaseDao, so getByUri is how outside callers reach it.
 */
package com.nd.smartcan.frame.dao;

import com.nd.smartcan.frame.exception.DaoException;

import java.util.Map;

public abstract class CacheDaoByUri<T> extends CacheDao<T> {

    /**
     * Implicitly runs CacheDao's no-argument constructor, leaving the object ID null until
     * setObjId is called.
     */
    protected CacheDaoByUri() {

    }

    public CacheDaoByUri(String objId) {
        super(objId);
    }

    public <R> R putByUri(String uri, T obj, Map<String, Object> param, Class<R> c) throws DaoException {
        return put(uri, obj, param, c);
    }

    public <R> R getByUri(String uri, Map<String, Object> param, Class<R> c) throws DaoException {
        return get(uri, param, c);
    }

    public <R> R postByUri(String uri, T obj, Map<String, Object> param, Class<R> c) throws DaoException {
        return post(uri, obj, param, c);
    }

    public <R> R patchByUri(String uri, Map<String, Object> param, Map<String, Object> patchData, Class<R> c) throws DaoException{
        return patch(uri, param, patchData, c);
    }

    public <R> R deleteByUri(String uri, Map<String, Object> param, Class<R> c) throws DaoException{
        return delete(uri, param, c);
    }
}
