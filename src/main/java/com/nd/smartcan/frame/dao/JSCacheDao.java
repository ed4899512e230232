/*
 * Adapts string- and JSON-based calls to the cache DAO layer. Each call parses JSON text into a
 * map or JSONObject and points a list or detail data layer at an Api derived from the table name.
 * Results are returned or delivered as text. One anonymous CacheDaoByUri<String> handler creates
 * both layers, which are built on first use and kept until recycle. The asynchronous variants wrap
 * the JS listener in adapters that turn lists into JSON array text and extras maps into JSON
 * object text.
 */
package com.nd.smartcan.frame.dao;

import android.os.Handler;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResourceUtils;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.frame.dao.CacheDefine.DetailDataLayer;
import com.nd.smartcan.frame.dao.CacheDefine.IDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.IListDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.ListDataLayer;
import com.nd.smartcan.frame.exception.DaoException;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于缓存的JSDao
 * <p/>
 * <p>Title: JSCacheDao.java</p>
 */
public class JSCacheDao implements IJSHttpCacheBaseDao {

    private static final String TAG = "JSCacheDao";

    /**
     * JSON keys read from requestParam; the two api_* keys are filled in by addTableKey from the
     * table name.
     */
    private static final String KEY_API_PACKAGE_NAME = "api_package_name";
    private static final String KEY_API_CLASS_NAME = "api_class_name";
    private static final String KEY_PAGE_SIZE = "page_size";
    private static final String KEY_FIELD = "key_field";
    private static final String KEY_SORD_FIELD = "sort_field";
    private static final String KEY_NEXT_PAGE = "next_page";

    /**
     * Each list or get call that reaches getListDataLayerCustomize or getDetailDataLayerCustomize
     * sets this handler's Api to the one for its table.
     */
    private CacheDaoByUri<String> daoHandler = null;
    /**
     * Built on first use from that call's api, page size, key field and sort field. Later calls
     * reuse it and change only the Api id, until recycle clears it.
     */
    private ListDataLayer mListDataLayer = null;
    private DetailDataLayer mDetailDataLayer = null;

    public JSCacheDao() {
        daoHandler = new CacheDaoByUri<String>() {
            @Override
            protected String getResourceUri() {
                return "";
            }
        };
    }

    public JSCacheDao(String schema) {
        // Same as the no-argument constructor, but passes schema to CacheDaoByUri.
        daoHandler = new CacheDaoByUri<String>(schema) {
            @Override
            protected String getResourceUri() {
                return "";
            }
        };
    }

    /**
     * 自定义listDataLayer的获取
     */
    private ListDataLayer getListDataLayerCustomize(String api, final JSONObject requestParam) {

        // The definition is built only once, so api, page_size, key_field and sort_field from
        // later requests have no effect until recycle.
        if (null == mListDataLayer) {
            mListDataLayer = daoHandler.newListDataLayer(
                    daoHandler.newListDefine().withApi(api)
                            .withPagesize(requestParam.optInt(KEY_PAGE_SIZE))
                            .withKeyField(requestParam.optString(KEY_FIELD))
                            .withSortField(requestParam.optString(KEY_SORD_FIELD)));
        }

        // Both keys are present whenever addTableKey succeeded, which list callers ensure by
        // requiring a non-empty table name.
        if (requestParam.has(KEY_API_PACKAGE_NAME) && requestParam.has(KEY_API_CLASS_NAME)) {
            final Api mApi = new Api(requestParam.optString(KEY_API_PACKAGE_NAME), requestParam.optString(KEY_API_CLASS_NAME));

            mListDataLayer.getDataSourceDefine().withApiId(mApi);
            daoHandler.setApi(mApi);

        }


        return mListDataLayer;
    }


    /**
     * Returns null for empty text, malformed JSON, or an object missing page_size, key_field or
     * sort_field. For example, {"page_size":20,"key_field":"id"} gives null because sort_field is
     * absent.
     */
    private JSONObject getListRequestParam(String requestparam) {
        if (!TextUtils.isEmpty(requestparam)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(requestparam);
            } catch (JSONException e) {
                Logger.w(TAG, e.getMessage());
                return null;
            }


            if (null == jsonObject || !jsonObject.has(KEY_PAGE_SIZE) || !jsonObject.has(KEY_FIELD) || !jsonObject.has(KEY_SORD_FIELD)) {
                return null;
            }

            return jsonObject;
        }

        return null;
    }




    private void addTableKey(String tableName, JSONObject jsonObject) {
        if (!TextUtils.isEmpty(tableName) && null != jsonObject) {

            // Example: table "user-list.v2" gives package name "pageNameuser_list_v2" with class
            // name "className", so the Api depends on the table name.
            String packagename = "pageName" + tableName.replace('-', '_').replace('.', '_');
            try {
                jsonObject.put(KEY_API_PACKAGE_NAME, packagename);
                jsonObject.put(KEY_API_CLASS_NAME, "className");
            } catch (JSONException e) {
                // If put fails, the object may lack the Api keys, and the layer then keeps
                // whatever Api it held before.
                Logger.w(getClass(), e.getMessage() + "");
            }
        }
    }



    @Override
    public String list(String api, String param, String requestParam, boolean forceFresh, String tableName) throws DaoException {

        // Invalid request params or an empty table name give null instead of an exception.
        JSONObject jsonObject = getListRequestParam(requestParam);
        if (null == jsonObject || TextUtils.isEmpty(tableName)) {
            return null;
        }

        //补上table参数
        addTableKey(tableName, jsonObject);
        Map<String, Object> paramMap = ClientResourceUtils.turnJsonStringToMap(param);
        ListDataLayer listDataLayer = getListDataLayerCustomize(api, jsonObject);
        List<String> list;
        // When next_page is true, paging continues on the layer's current state without applying
        // param. Otherwise the layer is reset and the new params fetch the first page.
        if (jsonObject.has(KEY_NEXT_PAGE) && jsonObject.optBoolean(KEY_NEXT_PAGE)) {
            list = listDataLayer.nextPage(forceFresh);
        } else {
            listDataLayer.reset();
            listDataLayer.applyParam(paramMap);
            list = listDataLayer.retrieveData(forceFresh);
        }

        // A null list gives null; otherwise the items are joined as JSON array text.
        return convertListToString(list);

    }


    /**
     * 将IJSDataRetrieveListener 转化成IListDataRetrieveListener
     */
    IListDataRetrieveListener<String> getListRetrieveListener(final IJSDataRetrieveListener listener) {
        // Each callback is forwarded only when listener is non-null; lists are converted by
        // convertListToString and extras by turnObjMapToString.
        return new IListDataRetrieveListener<String>() {
            @Override
            public void onCacheDataRetrieve(List<String> data, Map<String, Object> extras, boolean isNext) {
                if (null != listener) {
                    listener.onCacheDataRetrieve(convertListToString(data), turnObjMapToString(extras), isNext);
                }
            }

            @Override
            public void onServerDataRetrieve(List<String> data, Map<String, Object> extras) {
                if (null != listener) {
                    listener.onServerDataRetrieve(convertListToString(data), turnObjMapToString(extras));
                }
            }

            @Override
            public void done() {
                if (null != listener) {
                    listener.done();
                }
            }

            @Override
            public void onException(Exception e) {
                if (null != listener) {
                    listener.onException(e);
                }
            }

            @Override
            public Handler getCallBackLooperHandler() {
                return null;
            }
        };
    }

    @Override
    public void list(String api, final IJSDataRetrieveListener listener, String param, String requestParam, boolean forceFresh, String tableName) throws DaoException {

        JSONObject jsonObject = getListRequestParam(requestParam);

        // A missing listener throws code -1, while bad params are reported through the listener as
        // code -2 without throwing.
        if (null == listener) {
            throw new DaoException(-1, "no listener");
        }

        if (null == jsonObject || TextUtils.isEmpty(tableName)) {
            listener.onException(new DaoException(-2, "param error"));
            return;
        }


        //补上table参数
        addTableKey(tableName, jsonObject);

        Map<String, Object> paramMap = ClientResourceUtils.turnJsonStringToMap(param);
        ListDataLayer listDataLayer = getListDataLayerCustomize(api, jsonObject);


        // Same next_page branching as the synchronous list, but results arrive through the adapted
        // listener.
        if (jsonObject.has(KEY_NEXT_PAGE) && jsonObject.optBoolean(KEY_NEXT_PAGE)) {
            listDataLayer.nextPageAsync(getListRetrieveListener(listener));
        } else {
            listDataLayer.reset();
            listDataLayer.applyParam(paramMap);
            listDataLayer.retrieveDataAsync(getListRetrieveListener(listener), forceFresh);
        }

    }

    /**
     * 自定义DetailDataLayer的获取
     */

    private DetailDataLayer getDetailDataLayerCustomize(String api, final JSONObject requestParam) {

        // Like the list layer, built once with the first call's api.
        if (null == mDetailDataLayer) {

            mDetailDataLayer = daoHandler.newDetailDataLayer(daoHandler.newDetailDefine().withApi(api));
        }

        if (requestParam.has(KEY_API_PACKAGE_NAME) && requestParam.has(KEY_API_CLASS_NAME)) {
            final Api mApi = new Api(requestParam.optString(KEY_API_PACKAGE_NAME), requestParam.optString(KEY_API_CLASS_NAME));

            mDetailDataLayer.getDataSourceDefine().withApiId(mApi);
            daoHandler.setApi(mApi);

        }

        return mDetailDataLayer;
    }

    @Override
    public List<String> searhListCache(String tabkey, int index, int pagesize, String dbName) {
        // Delegates to the handler with the table key, start index and page size.
        return daoHandler.searhListCache(tabkey, index, pagesize);
    }

    @Override
    public String get(String api, String requestParam, boolean forceFresh, String tableName) throws DaoException {

        // An empty table name returns null before requestParam is parsed.
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }
        Map<String, Object> paramMap = ClientResourceUtils.turnJsonStringToMap(requestParam);

        // A new object holding only the Api keys from addTableKey, so the detail layer is pointed
        // at this table's Api.
        JSONObject jsonObject = new JSONObject();
        addTableKey(tableName, jsonObject);

        DetailDataLayer detailDataLayer = getDetailDataLayerCustomize(api, jsonObject);
        // Reset runs before the new params are applied, in the same order as the list path.
        detailDataLayer.reset();
        detailDataLayer.applyParam(paramMap);

        // The cast expects the layer to yield a String or null.
        return (String) detailDataLayer.get(forceFresh);

    }

    @Override
    public void get(String api, final IJSDataRetrieveListener listener, String requestParam, boolean forceFresh, String tableName) throws DaoException {

        if (null == listener) {
            throw new DaoException(-1, "no listener");
        }

        // Reported through the listener with code -2 rather than thrown.
        if (TextUtils.isEmpty(tableName)) {
            listener.onException(new DaoException(-2, "no guid"));
            return;
        }

        JSONObject jsonObject = new JSONObject();
        addTableKey(tableName, jsonObject);


        DetailDataLayer detailDataLayer = getDetailDataLayerCustomize(api, jsonObject);
        detailDataLayer.reset();
        detailDataLayer.applyParam(ClientResourceUtils.turnJsonStringToMap(requestParam));
        detailDataLayer.retrieveDataAsync(getDataRetrieveListener(listener), forceFresh);
    }

    /**
     * 适配IDataRetrieveListener
     */
    IDataRetrieveListener getDataRetrieveListener(final IJSDataRetrieveListener listener) {
        // Detail adapter: data is converted with objectToString, and extras are always passed as
        // an empty string.
        return new IDataRetrieveListener() {
            @Override
            public void onCacheDataRetrieve(Object data, boolean isNext) {

                if (null != listener) {
                    listener.onCacheDataRetrieve(objectToString(data), "", isNext);
                }

            }

            @Override
            public void onServerDataRetrieve(Object data) {
                if (null != listener) {
                    listener.onServerDataRetrieve(objectToString(data), "");
                }
            }

            @Override
            public void done() {
                if (null != listener) {
                    listener.done();
                }
            }

            @Override
            public void onException(Exception e) {
                if (null != listener) {
                    listener.onException(e);
                }
            }

            @Override
            public Handler getCallBackLooperHandler() {
                return null;
            }
        };
    }

    @Override
    public String getFromListCache() {
        return daoHandler.getFromListCache();
    }

    @Override
    public void clearListCache() {
        daoHandler.clearListCache();
    }

    @Override
    public void clearDetailCache() {
        daoHandler.clearDetailCache();
    }

    @Override
    public void recycle() {
        // The next call rebuilds both layers with that call's api and list definition values; the
        // handler and its current Api are kept.
        mListDataLayer = null;
        mDetailDataLayer = null;
    }

    /**
     * null gives "", a String is returned unchanged, and anything else is written as JSON by
     * Jackson. For example, a Map {a=1} gives {"a":1}; a serialization failure gives "".
     */
    public String objectToString(Object obj) {

        if (null == obj) {
            return "";
        }
        if (obj instanceof String) {
            return (String) obj;
        }

        ObjectMapper objectMapper = new ObjectMapper();
        String ret = "";
        try {
            ret = objectMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
        }
        return ret;
    }

    /**
     * Each value goes through objectToString, so values become strings: {n=5} gives {"n":"5"}. A
     * null map gives "{}". If a put fails, the keys not yet added are skipped.
     */
    private String turnObjMapToString(Map<String, Object> map) {

        JSONObject jsonObject = new JSONObject();

        if (null != map) {
            try {
                for (String key : map.keySet()) {
                    jsonObject.put(key, objectToString(map.get(key)));
                }
            } catch (JSONException e) {
                Logger.w(getClass(), "" + e.getMessage());
            }
        }


        return jsonObject.toString();
    }


    /**
     * 将各项字符串直接拼接成JSON数组文本
     */
    private String convertListToString(List<String> datalist) {

        // Items are joined without quoting, so each must already be JSON text. For example,
        // ["{\"a\":1}","2"] gives [{"a":1},2], an empty list gives "[]", and null gives null.
        if (null != datalist) {

            JSONArray jsonArray = new JSONArray();

            StringBuilder stringBuilder = new StringBuilder("[");

            for (String item : datalist) {
                stringBuilder.append(item).append(",");
            }

            if (!datalist.isEmpty()) {
                // Drops the trailing comma, which exists only when at least one item was appended.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }

            stringBuilder.append("]");

            return stringBuilder.toString();
        }

        return null;
    }


}
