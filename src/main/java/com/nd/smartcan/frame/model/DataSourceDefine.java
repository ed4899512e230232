package com.nd.smartcan.frame.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.nd.smartcan.datalayer.cache.Api;

/**
 * The definition of a data source, written by Jackson into the map DataLayerBase builds it from:
 * the Api id its cache is kept under, the type ("cacheProxy") and mode ("list" or "detail"), the
 * URL with its ${} arguments, the page size, the key and sort fields of the rows, the expiry in
 * seconds, the last-page rule and whether the list syncs incrementally (1).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DataSourceDefine {

    private Api apiId;
    private String type;
    private String mode;
    private String api;
    private int pagesize = 20;
    private String keyField;
    private String sortField;
    private int expire;
    private int lastPageCondition;
    private int increment;

    public DataSourceDefine withApiId(Api apiId) {
        this.apiId = apiId;
        return this;
    }

    public DataSourceDefine withMode(String mode) {
        this.mode = mode;
        return this;
    }

    public DataSourceDefine withApi(String api) {
        this.api = api;
        return this;
    }

    public DataSourceDefine withPagesize(int pagesize) {
        this.pagesize = pagesize;
        return this;
    }

    public DataSourceDefine withKeyField(String keyField) {
        this.keyField = keyField;
        return this;
    }

    public DataSourceDefine withSortField(String sortField) {
        this.sortField = sortField;
        return this;
    }

    public DataSourceDefine withExpire(int expire) {
        this.expire = expire;
        return this;
    }

    public DataSourceDefine withLastPageCondition(int lastPageCondition) {
        this.lastPageCondition = lastPageCondition;
        return this;
    }

    public void setApiId(Api apiId) {
        this.apiId = apiId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setIncrement(int increment) {
        this.increment = increment;
    }

    public String getApi() {
        return api;
    }

    public int getPagesize() {
        return pagesize;
    }
}
