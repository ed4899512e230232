package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.datalayer.ListMapResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of one CacheProxy answer, where they came from, and a cursor over them.
 */
public class CacheProxyResult {

    public enum RequestStat {
        /** fresh cache */
        useCache,
        /** expired cache, to be refreshed from the server */
        useCacheNeedRefresh,
        requestSuccess,
        /** an incremental sync ran to its last page */
        incrementFinish,
        requestFail
    }

    RequestStat mRequestStat;
    List<Map<String, Object>> mListData;
    private final Map<String, Object> mGlobal;
    private final int mPage;
    private Exception mException;
    private int mIndex = -1;

    CacheProxyResult(RequestStat stat, List<Map<String, Object>> rows, Map<String, Object> global, int page) {
        mRequestStat = stat;
        mListData = rows == null ? new ArrayList<Map<String, Object>>() : rows;
        mGlobal = global == null ? new HashMap<String, Object>() : global;
        mPage = page;
    }

    static CacheProxyResult failure(Exception e, int page) {
        CacheProxyResult result = new CacheProxyResult(RequestStat.requestFail, null, null, page);
        result.mException = e;
        return result;
    }

    /**
     * Rows of the list cache that meet an SQL condition, page by page (from 0).
     */
    public static CacheProxyResult listResultWithCondition(String cond, Api api, int page, int pageSize, CacheProxyDb db) {
        CacheProxyDb cacheDb = db == null ? CacheProxyDb.instance() : db;
        return new CacheProxyResult(RequestStat.useCache, cacheDb.listResultWithCondition(cond, api, page, pageSize),
                null, page);
    }

    /**
     * The row of the list cache under a key.
     */
    public static CacheProxyResult listRow(String objId, Api api, CacheProxyDb db) {
        CacheProxyDb cacheDb = db == null ? CacheProxyDb.instance() : db;
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Map<String, Object> row = cacheDb.dataForListRequest(objId, api);
        if (row != null) {
            rows.add(row);
        }
        return new CacheProxyResult(RequestStat.useCache, rows, null, 0);
    }

    public boolean success() {
        return mRequestStat != RequestStat.requestFail;
    }

    public RequestStat getRequestStat() {
        return mRequestStat;
    }

    public int count() {
        return mListData.size();
    }

    public int totalRows() {
        return MapHelper.getIntValueByKey(mGlobal, CacheProxyDb.kNdGlobalFieldTotal, count());
    }

    public int page() {
        return mPage;
    }

    public String lastSeq() {
        return MapHelper.getStringValueByKey(mGlobal, CacheProxyDb.kNdGlobalFieldLastSeq, "");
    }

    public Map<String, Object> getGlobalVar() {
        return mGlobal;
    }

    public Exception getException() {
        return mException;
    }

    public ListMapResult makeDataResultFromList() {
        ListMapResult result = new ListMapResult(mListData);
        result.setGlobal(mGlobal);
        return result;
    }

    public boolean next() {
        if (mIndex + 1 >= mListData.size()) {
            return false;
        }
        mIndex++;
        return true;
    }

    /**
     * @return the row at the cursor, the first row before any next(), null when there is none.
     */
    public Map<String, Object> resultDictionary() {
        return mListData.isEmpty() ? null : mListData.get(Math.max(mIndex, 0));
    }
}
