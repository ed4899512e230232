/*
 * Builds cached data access on top of RestDao: each DAO lazily creates one default list data layer
 * and one default detail data layer from DataSourceDefine values made from getApi, getResourceUri
 * and getObjId, and routes list, next-page and detail requests through them, synchronously or with
 * a listener. Before each request a layer receives bindParam's extra parameters and then the
 * caller's map. Other methods read the cache directly through CacheProxyDb and CacheProxyResult
 * keyed by getApi, and turn stored rows or JSON into the entity type from getEntityClass, or into
 * JSON text when that type is String.
 */
package com.nd.smartcan.frame.dao;

import android.text.TextUtils;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.cache.CacheProxyResult;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.tools.PojoConverter;
import com.nd.smartcan.frame.dao.CacheDefine.DetailDataLayer;
import com.nd.smartcan.frame.dao.CacheDefine.IDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.IListDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.ListDataLayer;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 包含缓存读写的大部分CRUD实现逻辑的基础DAO, 应用可以基于此实现local或rest数据访问
 *
 * @param <T>
 */
public abstract class CacheDao<T> extends RestDao<T> {

    private static final String TAG = "CacheDao";

    /**
     * Compared by class name against getEntityClass to decide that results are returned as JSON
     * strings rather than converted objects.
     */
    private static final String STRING_TYPE = String.class.getName();

    /**
     * Created on first use by the default getters and then reused, so the detail layer's URI keeps
     * the object ID that was current when it was built.
     */
    protected ListDataLayer<T> mDefaultListDataLayer;
    protected DetailDataLayer<T> mDefaultDetailDataLayer;

    public CacheDao() {
        super();
    }

    public CacheDao(String objId) {
        super(objId);
    }

    /**
     * 获得默认列表数据定义
     *
     * @return
     */
    protected DataSourceDefine getDefaultListDefine() {
        return newListDefine();
    }

    /**
     * 获得默认详情数据定义
     *
     * @return
     */
    protected DataSourceDefine getDefaultDetailDefine() {
        return newDetailDefine();
    }

    /**
     * 由应用通过重写此方法可以定义list_default数据集参数
     *
     * @return
     */
    protected DataSourceDefine newListDefine() {
        // The list define uses getApi as its API ID, mode list, and the resource URI as its
        // request address.
        return new DataSourceDefine().withApiId(getApi()).withMode("list").withApi(getResourceUri());
    }

    /**
     * 由应用通过重写此方法可以定义detail-default数据集参数
     *
     * @return
     */
    protected DataSourceDefine newDetailDefine() {
        // The object ID is appended at build time: a resource URI of /documents and an object ID
        // of 42 give /documents/42.
        return new DataSourceDefine().withApiId(getApi()).withMode("list").withApi(getResourceUri()
                + "/" + getObjId());
    }

    /**
     * 为dataLayer绑定额外参数
     *
     * @param dataLayer
     */
    protected void bindParam(IDataLayer dataLayer) {
    }

    /**
     * 获得默认数据集
     *
     * @return
     */
    protected ListDataLayer getDefaultListDataLayer() {
        // The define is built only on the first call, so overriding getDefaultListDefine or
        // newListDefine affects only a layer not yet created.
        if (null == mDefaultListDataLayer) {
            mDefaultListDataLayer = newListDataLayer(getDefaultListDefine());
        }
        return mDefaultListDataLayer;
    }

    /**
     * 创建一个数据集
     *
     * @param dataSourceDefine
     * @return
     */
    protected ListDataLayer newListDataLayer(DataSourceDefine dataSourceDefine) {
        // Each call creates a fresh layer; only getDefaultListDataLayer caches one.
        return new ListDataLayer<T>(getApi(), dataSourceDefine, getEntityClass());
    }

    /**
     * 获得默认明细数据集
     *
     * @return
     */
    protected DetailDataLayer<T> getDefaultDetailDataLayer() {
        if (null == mDefaultDetailDataLayer) {
            mDefaultDetailDataLayer = newDetailDataLayer(getDefaultDetailDefine());
        }
        return mDefaultDetailDataLayer;
    }

    /**
     * 创建一个明细数据集
     *
     * @param dataSourceDefine
     * @return
     */
    protected DetailDataLayer newDetailDataLayer(DataSourceDefine dataSourceDefine) {
        return new DetailDataLayer<T>(getApi(), dataSourceDefine, getEntityClass());
    }

    /*************************************************************************************************
     * start section -- 使用默认DataLayer处理数据请求
     ************************************************************************************************/

    /**
     * 获得用于列表的数据布局
     *
     * @param listDataLayer
     * @param listener
     * @param param
     * @param forceRetrieve
     */
    protected void list(ListDataLayer<T> listDataLayer, IListDataRetrieveListener<T> listener,
                        Map<String, Object> param, boolean forceRetrieve) {
        // Reset runs on every list call, before the parameters are applied; nextPage does not
        // reset, so it continues from the state the last list call left in the layer.
        listDataLayer.reset();
        bindParam(listDataLayer.getDataLayer());
        listDataLayer.applyParam(param);
        // Results arrive through the listener; forceRetrieve is passed through to the layer
        // unchanged.
        listDataLayer.retrieveDataAsync(listener, forceRetrieve);
    }

    /**
     * 获得默认列表数据
     *
     * @param listener
     * @param param
     * @param forceRetrieve
     */
    public void list(IListDataRetrieveListener<T> listener, Map<String, Object> param, boolean forceRetrieve) {
        list(getDefaultListDataLayer(), listener, param, forceRetrieve);
    }

    /**
     * 同步获取列表数据
     *
     * @param listDataLayer
     * @param param
     * @param forceRetrieve
     * @return
     * @throws DaoException
     */
    protected List<T> list(ListDataLayer<T> listDataLayer, Map<String, Object> param, boolean forceRetrieve) throws DaoException {
        // Same order as the listener version, reset, bindParam, then the caller's map, but the
        // list is returned directly and a DaoException from the layer reaches the caller.
        listDataLayer.reset();
        bindParam(listDataLayer.getDataLayer());
        listDataLayer.applyParam(param);
        return listDataLayer.retrieveData(forceRetrieve);
    }

    /**
     * 同步获取列表数据
     *
     * @param param
     * @param forceRetrieve
     * @return
     * @throws DaoException
     */
    public List<T> list(Map<String, Object> param, boolean forceRetrieve) throws DaoException {
        return list(getDefaultListDataLayer(), param, forceRetrieve);
    }

    /**
     * 列表获取下页数据
     *
     * @param listDataLayer
     * @param listener
     */
    protected void nextPage(ListDataLayer<T> listDataLayer, IListDataRetrieveListener<T> listener) {
        // No reset and no bindParam here, so the page request uses the parameters already applied
        // by the previous list call.
        listDataLayer.nextPageAsync(listener);
    }

    /**
     * 列表获取下页数据
     *
     * @param listener
     */
    public void nextPage(IListDataRetrieveListener<T> listener) {
        nextPage(getDefaultListDataLayer(), listener);
    }

    /**
     * 列表获取单页数据数量
     *
     * @param listDataLayer
     * @return
     */
    protected int getListPageSize(ListDataLayer<T> listDataLayer) {
        // Read from the layer's define, so a custom layer reports its own page size.
        return listDataLayer.getDataSourceDefine().getPagesize();
    }

    protected int getListPageSize() {
        return getListPageSize(getDefaultListDataLayer());
    }

    /**
     * 获得明细数据
     *
     * @param detailDataLayer
     * @param param
     * @return
     */
    protected T get(DetailDataLayer<T> detailDataLayer, Map<String, Object> param) throws DaoException {
        // Unlike list, detail requests do not reset the layer before applying parameters.
        bindParam(detailDataLayer.getDataLayer());
        detailDataLayer.applyParam(param);
        return detailDataLayer.get();
    }

    /**
     * 获得明细数据
     *
     * @param detailDataLayer
     * @param param
     * @param forceRetrieve
     * @return
     */
    public T get(DetailDataLayer<T> detailDataLayer, Map<String, Object> param, boolean forceRetrieve) throws DaoException {
        bindParam(detailDataLayer.getDataLayer());
        detailDataLayer.applyParam(param);
        return detailDataLayer.get(forceRetrieve);
    }

    /**
     *
     * @return 返回该api请求url地址对应的table name
     */
    public String getCacheTableName() {
        // CacheProxyDb maps the API ID to the cache table that holds its rows.
        return CacheProxyDb.instance().tableNameForApi(getApi());
    }

    /**
     * 获得指定条件缓存的数据
     *
     * @param condition
     * @param curPage
     * @param page_size
     * @return
     */
    public List<T> searhListCache(String condition, int curPage, int page_size) {
        // Every row that matches the condition on the given page is turned into one element, so no
        // match gives an empty list, never null.
        CacheProxyResult rtn = CacheProxyResult.listResultWithCondition(condition, getApi(), curPage, page_size, null);
        Class<T> clazz = getEntityClass();
        List<T> listRtn = new ArrayList<T>();
        while (rtn.next()) {
            Map<String, Object> data = rtn.resultDictionary();
            // A null entity class takes the else branch and is handed to PojoConverter as it is.
            if (null != clazz && clazz.getName().equals(STRING_TYPE)) {
                //如果clazz类型是String, 执行list转换为很多json字符串
                listRtn.add((T) new JSONObject(data).toString());
            } else {
                T t = PojoConverter.map2pojo(data, clazz);
                listRtn.add(t);
            }
        }
        return listRtn;
    }

    /**
     * 查询列表缓存中满足条件的指定字段
     *
     * @param field
     * @param condition
     * @return
     */
    public String searchListField(String field, String condition) {
        // The field's value comes back as a string, as CacheProxyDb returns it.
        return CacheProxyDb.instance().listResultFieldWithCondition(field, condition, getApi(), true);
    }

    public int searchCountForListCache(String condition) {
        // The count arrives as text and is parsed, so a null or non-numeric result throws
        // NumberFormatException.
        String sRtn = CacheProxyDb.instance().listResultFieldWithCondition("count(*)", condition, getApi(), true);
        return Integer.parseInt(sRtn);
    }

    /**
     * 清除列表缓存
     */
    public void clearListCache() {
        CacheProxyDb.instance().deleteListCache(getApi());
    }

    /**
     * 清除明细缓存
     */
    public void clearDetailCache() {
        CacheProxyDb.instance().deleteDetailCache(getApi());
    }

    public T getDetailCache(String objId) {
        // Looks up the stored detail JSON by object ID and API; an empty or missing entry gives
        // null through getT.
        return getT(CacheProxyDb.instance().detailCache(objId, getApi()));
    }


    public List<T> getDetailCacheList(List<String> objIds) {
        // One element per returned string, in the same order; an entry that is empty or fails to
        // parse becomes a null element.
        List<String> dataList = CacheProxyDb.instance().detailCacheList(getApi(), objIds);
        List<T> rt = new ArrayList<T>();
        for (String s : dataList) {
            rt.add(getT(s));
        }
        return rt;
    }

    /**
     * @param param
     * @return 返回用于'详情'的缓存的数据
     */
    public T getDetailCache(Map<String, Object> param) {

        // The request URI is rebuilt from the default detail API and the same parameters, so only
        // a parameter map equal to the one used for the original request finds its cached entry.
        ClientResource client = new ClientResource(getDefaultDetailDefine().getApi());
        client.bindArgument(param);
        // The bytes use the platform default charset, and the MD5 of those bytes is the lookup
        // key.
        byte[] uri = client.getURI().getBytes();

        //通过uri的MD5查找
        return getT(CacheProxyDb.instance().detailCacheForRequest(StringUtils.getMD5(uri)));
    }

    /**
     * Parses the JSON into a map, passes each top-level map value to
     * MapHelper.mapValueLongToString and each top-level list value to listMapValueLongToString,
     * then converts the map into the entity class; values nested deeper are passed along only
     * inside those calls.
     */
    private T getT(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                Map<String, Object> objectDictionary = Json2Std.getObectMapper().readValue(json, Map.class);
                // An empty or null map skips the value pass but is still converted below.
                if (null != objectDictionary && !objectDictionary.isEmpty()) {
                    Iterator<?> keys = objectDictionary.keySet().iterator();
                    while (keys.hasNext()) {
                        Object key = keys.next();
                        Object value = objectDictionary.get(key);
                        if (value instanceof Map<?, ?>) {
                            Map headDictionary = (Map) value;
                            MapHelper.mapValueLongToString(headDictionary);
                        } else if (value instanceof List) {
                            List subList = (List) value;
                            MapHelper.listMapValueLongToString(subList);
                        }
                    }
                }
                return Json2Std.getObectMapper().convertValue(objectDictionary, getEntityClass());
            } catch (IOException e) {
                // A parse failure is logged and falls through to return null, the same result as
                // empty input.
                Logger.w(TAG, "getCache:" + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public T get(Map<String, Object> param) throws DaoException {
        // Uses the default detail layer without a force flag, through the two-argument get.
        return get(getDefaultDetailDataLayer(), param);
    }

    /*************************************************************************************************
     * end section -- 使用非默认DataLayer处理数据请求
     ************************************************************************************************/

    /**
     * 从列表缓存获取一个单体
     *
     * @return object or null
     */
    public T getFromListCache() {
        Class<T> clazz = getEntityClass();
        // Reads the single list-cache row keyed by the current object ID for this API.
        CacheProxyResult rtn = CacheProxyResult.listRow(getObjId(), getApi(), null);

        Map<String, Object> data = rtn.resultDictionary();
        T t;
        // As in searhListCache, a String entity type yields the row as JSON text instead of a
        // converted object.
        if (null != clazz && clazz.getName().equals(STRING_TYPE)) {
            t = (T) new JSONObject(data).toString();
        } else {
            t = PojoConverter.map2pojo(data, clazz);
        }
        return t;
    }

    /**
     * 从非默认的数据集中获得明细数据
     *
     * @param detailDataLayer
     * @param listener
     * @param param
     * @param forceRetrieve
     */
    protected void get(DetailDataLayer<T> detailDataLayer, IDataRetrieveListener listener, Map<String, Object> param,
                       boolean forceRetrieve) {
        // Parameters are applied to the given layer before the asynchronous request, and the
        // result reaches the caller through the listener.
        bindParam(detailDataLayer.getDataLayer());
        detailDataLayer.applyParam(param);
        detailDataLayer.retrieveDataAsync(listener, forceRetrieve);
    }

    /***
     * 从默认的数据集中获得明细数据
     * @param listener
     * @param param
     * @param forceRetrieve
     */
    public void get(IDataRetrieveListener listener, Map<String, Object> param, boolean forceRetrieve) {
        get(getDefaultDetailDataLayer(), listener, param, forceRetrieve);
    }
}
