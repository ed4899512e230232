/*
 * Extends CacheDao so that incremental synchronization runs through the default list data layer,
 * while reads come from other sources. Single-item get returns whatever getFromListCache yields,
 * and asynchronous list and next-page requests go to a search-result data source that is created
 * on first use. triggerSynchronize marks the list definition as incremental, then resets the
 * layer, binds parameters and forces a retrieval. hadSynchronize checks for a stored tick under
 * the same request URI. The synchronous list overloads only log an error and return null.
 */
package com.nd.smartcan.frame.dao;

import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.datalayer.cache.CacheProxyDb;
import com.nd.smartcan.datalayer.cache.CacheProxySearchResultDataSource;
import com.nd.smartcan.frame.dao.CacheDefine.IDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.IListDataRetrieveListener;
import com.nd.smartcan.frame.dao.CacheDefine.ListDataLayer;
import com.nd.smartcan.frame.exception.DaoException;

import java.util.List;
import java.util.Map;

/**
 * 增量缓存Dao封装
 * <p/>
 * <p>
 * 详情从列表缓存读取，列表数据通过搜索结果数据源获取，同步列表请求不受支持。
 * </p>
 *
 * @param <T> 列表项
 */
public abstract class IncrementCacheDao<T> extends CacheDao<T> {

    /**
     * Created on first use by getSearchDataSource and reused by list and nextPage, so nextPage
     * pages the same instance that list started.
     */
    protected CacheProxySearchResultDataSource mSearchDs;

    /**
     * 调用此方法执行一次增量更新
     */
    public void triggerSynchronize(final Map<String, Object> params) throws DaoException {
        ListDataLayer dataLayer = getDefaultListDataLayer();
        // The increment flag is set on the data source definition before the reset and retrieval
        // below run.
        dataLayer.getDataSourceDefine().setIncrement(1);

        // Reset first, then bindParam binds the subclass's own parameters, then the caller's
        // params are applied; retrieveData(true) asks for a forced refresh rather than cached
        // data.
        dataLayer.reset();
        bindParam(dataLayer.getDataLayer());
        dataLayer.applyParam(params);
        dataLayer.retrieveData(true);
    }

    /**
     * 是否已经同步过了
     *
     * @return true表示有请求过，否则没有请求过
     */
    public boolean hadSynchronize(Map<String, Object> params) {
        // A tick of 0 or below counts as never synchronized.
        return getTick(params) > 0;
    }

    /**
     * 获取tick
     */
    protected long getTick(Map<String, Object> params) {
        // The tick is keyed by the MD5 of the full bound URI, including __count set to the page
        // size, so params must match those of the synchronized request for the lookup to find it.
        ClientResource rest = new ClientResource(getDefaultListDefine().getApi());
        rest.bindArgument(params);
        rest.bindArgument("__count", getDefaultListDefine().getPagesize());
        String fullUri = rest.getURIBindMap();

        return StringUtils.toLong(CacheProxyDb.instance().tickForListRequest(StringUtils.getMD5(fullUri.getBytes())));
    }

    @Override
    public T get(Map<String, Object> params) {
        // params are ignored; the result always comes from the list cache.
        return getFromListCache();
    }

    public T get() {
        return get(null);
    }

    @Override
    public void get(final IDataRetrieveListener listener, Map<String, Object> params, boolean forceRefresh) {
        // Delivers the list-cache value as cache data with isNext false, then calls done(); no
        // server request is made and forceRefresh is ignored.
        T data = get();
        listener.onCacheDataRetrieve(data, false);
        listener.done();
    }

    protected CacheProxySearchResultDataSource getSearchDataSource() {
        if (null == mSearchDs) {
            // Built with this DAO's Api and kept for later calls.
            mSearchDs = new CacheProxySearchResultDataSource(getApi(), "", false);
        }
        return mSearchDs;
    }

    @Override
    public void list(final IListDataRetrieveListener<T> listener, Map<String, Object> params, boolean forceRefresh) {
        // The wrapper converts results to getEntityClass(); params and forceRefresh are not passed
        // to the search data source.
        getSearchDataSource().retrieveDataAsync(new ListDataLayer.InnerListListener<T>(listener, getEntityClass()), false);
    }

    @Override
    public void nextPage(final IListDataRetrieveListener<T> listener) {
        getSearchDataSource().nextPageAsync(new ListDataLayer.InnerListListener<T>(listener, getEntityClass()));
    }

    @Override
    protected List<T> list(ListDataLayer<T> dataLayer, Map<String, Object> params, boolean forceRefresh) {
        // Synchronous listing is not supported in this subclass; callers get null after an error
        // log.
        Logger.e(getClass(), "Should not call this function in incrementCacheDao.");
        return null;
    }

    @Override
    public List<T> list(Map<String, Object> params, boolean forceRefresh) {
        Logger.e(getClass(), "Should not call this function in incrementCacheDao.");
        return null;
    }
}
