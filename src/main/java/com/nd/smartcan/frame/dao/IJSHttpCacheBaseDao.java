package com.nd.smartcan.frame.dao;

import com.nd.smartcan.frame.exception.DaoException;

import java.util.List;

/**
 * Cached lists and details as JSON text, for a JS bridge: api is the URL with its ${} arguments,
 * param a JSON object of them, requestParam the paging (page_size, key_field, sort_field,
 * next_page); tableName names the cache.
 */
public interface IJSHttpCacheBaseDao {
    String list(String api, String param, String requestParam, boolean forceFresh, String tableName) throws DaoException;

    void list(String api, IJSDataRetrieveListener listener, String param, String requestParam, boolean forceFresh,
              String tableName) throws DaoException;

    List<String> searhListCache(String tabkey, int index, int pagesize, String dbName);

    String get(String api, String requestParam, boolean forceFresh, String tableName) throws DaoException;

    void get(String api, IJSDataRetrieveListener listener, String requestParam, boolean forceFresh, String tableName)
            throws DaoException;

    String getFromListCache();

    void clearListCache();

    void clearDetailCache();

    void recycle();
}
