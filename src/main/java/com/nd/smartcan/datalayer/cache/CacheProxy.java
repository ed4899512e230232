package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.commons.util.helper.ExecutorsHelper;
import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.datalayer.network.HttpWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers a request from the SQLite cache (CacheProxyDb) or from the server, and keeps the cache
 * up to date; subclasses read the items, globals, tick and deletions out of the server's JSON.
 * The cache key of a request is HttpWrapper.uniqueIdentifier() with the page size bound as
 * __count; __page, __start (page * page size) and, in an incremental sync, __timestamp (the tick
 * of the last sync) are bound only for sending. Pages count from 0. Options: expire (seconds),
 * keyField, sortField, incrementMode.
 */
public abstract class CacheProxy {

    public interface CacheProxyCallBackResult {
        void CallBackResult(CacheProxyResult proxyResult);
    }

    public interface VoidBlock {
        boolean block();
    }

    protected HttpWrapper mHttpClient;
    protected Map<String, Object> mResponseJson;

    private Api mApi;
    private CacheMode mCacheMode = CacheMode.listCache;
    private final Map<String, Object> mOptions = new HashMap<String, Object>();
    private boolean mForceRequest;
    private int mPage;
    private int mPageSize = 20;
    private String mLastSeq = "";

    protected abstract List<Object> getListDataFromResponse();

    protected abstract Map<String, Object> getListGlobalFromResponse();

    protected abstract String getDetailFromResponse();

    protected abstract String getErrorMsgFromResponse();

    protected abstract long getResponseTick();

    protected abstract String getDeletedFromResponse();

    public void init(HttpWrapper httpWrapper, Api api) {
        mHttpClient = httpWrapper;
        mApi = api;
    }

    public HttpWrapper httpClient() {
        return mHttpClient;
    }

    public void setCacheMode(CacheMode cacheMode) {
        mCacheMode = cacheMode;
    }

    public CacheMode getCacheMode() {
        return mCacheMode;
    }

    public void setOptionalParam(String key, Object value) {
        mOptions.put(key, value);
    }

    public String getApiNs() {
        return mApi.ns;
    }

    public String getApiName() {
        return mApi.name;
    }

    public void setForceRequest(boolean forceRequest) {
        mForceRequest = forceRequest;
    }

    public synchronized void setPage(int page) {
        mPage = page;
    }

    public synchronized void setPageSize(int pageSize) {
        mPageSize = pageSize;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public synchronized void nextPage() {
        mPage++;
    }

    /**
     * The sort-field value of the last row of the page before; it keys the next page in the cache.
     */
    public synchronized void setNextPageWithLastSeq(String lastSeq) {
        mLastSeq = lastSeq == null ? "" : lastSeq;
    }

    public synchronized void bindArgument(String key, Object value) {
        mHttpClient.bindArgument(key, value);
    }

    /**
     * @return the cached page or detail, useCache or useCacheNeedRefresh when it has expired; null
     * when nothing is cached for the request.
     */
    public synchronized CacheProxyResult getCacheResult() {
        CacheProxyDb db = CacheProxyDb.instance();
        String request = requestKey();
        if (mCacheMode == CacheMode.detailCache) {
            if (!db.existDetailRequest(request)) {
                return null;
            }
            return new CacheProxyResult(db.detailRequestExpired(request) ? CacheProxyResult.RequestStat.useCacheNeedRefresh
                    : CacheProxyResult.RequestStat.useCache, detailRows(db.detailCacheForRequest(request)), null, mPage);
        }
        String lastSeq = pageLastSeq();
        if (!db.existListRequest(request, lastSeq, mPage)) {
            return null;
        }
        return new CacheProxyResult(db.listRequestExpired(request) ? CacheProxyResult.RequestStat.useCacheNeedRefresh
                : CacheProxyResult.RequestStat.useCache, db.arrayOfListRequest(request, mApi, lastSeq, mPage, 0),
                db.globalVarForListRequest(request, lastSeq, mPage), mPage);
    }

    /**
     * Asks the server and caches its answer: requestSuccess, or requestFail with the exception. In
     * incrementMode this is an incremental sync.
     */
    public synchronized CacheProxyResult getServerResult() {
        if (Boolean.TRUE.equals(mOptions.get("incrementMode"))) {
            return sendIncrementRequest();
        }
        return requestServer(requestKey(), mPage, false);
    }

    /**
     * Unless forced, fresh cache is the answer. Expired cache is answered too, and the server's
     * answer goes to onServerResult from the network executor; with no callback the server is
     * asked at once. Without cache the server is asked at once.
     */
    public synchronized CacheProxyResult sendRequestWithRefreshCallBack(final CacheProxyCallBackResult onServerResult) {
        if (!mForceRequest) {
            CacheProxyResult cache = getCacheResult();
            if (cache != null && cache.mRequestStat == CacheProxyResult.RequestStat.useCache) {
                return cache;
            }
            if (cache != null && onServerResult != null) {
                final int page = mPage;
                final String lastSeq = mLastSeq;
                ExecutorsHelper.instance().getNetworkExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        CacheProxyResult result;
                        synchronized (CacheProxy.this) {
                            int callerPage = mPage;
                            String callerLastSeq = mLastSeq;
                            mPage = page;
                            mLastSeq = lastSeq;
                            try {
                                result = getServerResult();
                            } finally {
                                mPage = callerPage;
                                mLastSeq = callerLastSeq;
                            }
                        }
                        onServerResult.CallBackResult(result);
                    }
                });
                return cache;
            }
        }
        return getServerResult();
    }

    /**
     * Fetches the changes since the tick of the last sync, page after page until a short one,
     * into the cache (deleted items leave it), then records the newest tick.
     */
    public synchronized CacheProxyResult sendIncrementRequest() {
        CacheProxyDb db = CacheProxyDb.instance();
        String request = requestKey();
        long tick = StringUtils.toLong(db.tickForListRequest(request));
        mHttpClient.bindArgument("__timestamp", tick);
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        CacheProxyResult result;
        int page = mPage;
        do {
            result = requestServer(request, page++, true);
            if (!result.success()) {
                return result;
            }
            tick = Math.max(tick, getResponseTick());
            rows.addAll(result.mListData);
        } while (result.count() > 0 && result.count() >= mPageSize);
        db.updateTickforListRequest(tick, request);
        return new CacheProxyResult(CacheProxyResult.RequestStat.incrementFinish, rows, result.getGlobalVar(), mPage);
    }

    private String requestKey() {
        mHttpClient.delBindArgument("__page");
        mHttpClient.delBindArgument("__start");
        mHttpClient.delBindArgument("__timestamp");
        mHttpClient.bindArgument("__count", mPageSize);
        return mHttpClient.uniqueIdentifier();
    }

    private String pageLastSeq() {
        return mPage == 0 ? "" : mLastSeq;
    }

    @SuppressWarnings("unchecked")
    private CacheProxyResult requestServer(String request, int page, boolean increment) {
        mHttpClient.bindArgument("__page", page);
        mHttpClient.bindArgument("__start", page * mPageSize);
        if (!mHttpClient.sendRequest()) {
            return CacheProxyResult.failure(mHttpClient.getLastException(), page);
        }
        try {
            Json2Std json = mHttpClient.getJson2Std();
            mResponseJson = json.isMap() ? json.getResultMap() : new HashMap<String, Object>();
            CacheProxyDb db = CacheProxyDb.instance();
            long expire = MapHelper.getLongValueByKey(mOptions, "expire", 0);
            if (mCacheMode == CacheMode.detailCache) {
                String data = getDetailFromResponse();
                List<Map<String, Object>> rows = detailRows(data);
                String key = rows.isEmpty() ? "" : MapHelper.getStringValueByKey(rows.get(0),
                        MapHelper.getStringValueByKey(mOptions, "keyField", ""), "");
                db.updateDetailCache(request, mApi, key, data, expire, getResponseTick());
                return new CacheProxyResult(CacheProxyResult.RequestStat.requestSuccess, rows, null, page);
            }
            // the cache writes its own forms of nested values into the rows it is given
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            List<Object> cacheRows = new ArrayList<Object>();
            for (Object item : getListDataFromResponse()) {
                rows.add((Map<String, Object>) item);
                cacheRows.add(new HashMap<String, Object>((Map<String, Object>) item));
            }
            Map<String, Object> globals = getListGlobalFromResponse();
            Map<String, Object> options = new HashMap<String, Object>(mOptions);
            options.put("tick", getResponseTick());
            options.put("page", page);
            options.put("lastSeq", page == 0 ? "" : mLastSeq);
            options.put("incrementMode", increment);
            db.updateListCache(request, mApi, cacheRows, globals, options);
            deleteItems(request);
            return new CacheProxyResult(CacheProxyResult.RequestStat.requestSuccess, rows, globals, page);
        } catch (RuntimeException e) {
            return CacheProxyResult.failure(e, page);
        }
    }

    private static List<Map<String, Object>> detailRows(String data) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (!StringUtils.isEmpty(data)) {
            Json2Std json = new Json2Std(data);
            if (json.isMap()) {
                rows.add(json.getResultMap());
            }
        }
        return rows;
    }

    /**
     * delete_items: a JSON list of keys, or keys separated by commas.
     */
    private void deleteItems(String request) {
        String deleted = getDeletedFromResponse();
        if (StringUtils.isEmpty(deleted)) {
            return;
        }
        List<?> keys = deleted.trim().startsWith("[") ? new Json2Std(deleted).getResultArray()
                : Arrays.asList(deleted.split(","));
        StringBuilder quoted = new StringBuilder();
        for (Object key : keys) {
            quoted.append(quoted.length() == 0 ? "'" : ",'")
                    .append(StringUtils.sqliteEscape(String.valueOf(key).trim())).append('\'');
        }
        if (quoted.length() > 0) {
            CacheProxyDb.instance().deleteListCache(quoted.toString(), request, mApi);
        }
    }
}
