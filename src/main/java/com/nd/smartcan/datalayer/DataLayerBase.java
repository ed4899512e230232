/*
 * Keeps named data sources built from definition maps, in the order they were added, and passes
 * each call on to all of them. addDataSource accepts only cacheProxy definitions, and
 * makeDataSource turns one into a CacheProxyDataSource over an HttpWrapper with the global
 * arguments bound and the cache options set. applyParam binds caller arguments into each existing
 * source, reset rebuilds every source from its stored definition, and retrieveData collects one
 * result per name.
 */
package com.nd.smartcan.datalayer;

import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.cache.CacheProxy;
import com.nd.smartcan.datalayer.cache.CacheProxyDataSource;
import com.nd.smartcan.datalayer.cache.CacheProxyFactory;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.network.HttpWrapper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds data sources from their definitions, as DataSourceDefine writes them: {type:"cacheProxy",
 * mode:"list"|"detail", api, apiId:{ns,name}, pagesize, keyField, sortField, expire (seconds),
 * lastPageCondition, increment}. The request gets the global data-source arguments bound.
 */
public class DataLayerBase implements IDataLayer {

    private final Map<String, Map<String, Object>> mDefines = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, DataSourceBase> mDataSources = new LinkedHashMap<String, DataSourceBase>();

    @Override
    public void addDataSource(String name, Map<String, Object> define) {
        // Any other type, or none (it defaults to ""), is logged and dropped, so dataSourceForName
        // later gives null for that name.
        if (!"cacheProxy".equals(MapHelper.getStringValueByKey(define, "type", ""))) {
            Logger.w(DataLayerBase.class, "unsupported data source type for " + name);
            return;
        }
        // Adding a name again replaces both its definition and its built source.
        mDefines.put(name, define);
        mDataSources.put(name, makeDataSource(define));
    }

    private static DataSourceBase makeDataSource(Map<String, Object> define) {
        HttpWrapper http = new HttpWrapper(MapHelper.getStringValueByKey(define, "api", ""));
        // Global arguments are copied in at build time; ones bound later reach a source only after
        // reset or after it is added again.
        for (Map.Entry<String, Object> argument : DataSourceGlobalArgument.getArguments().entrySet()) {
            http.bindArgument(argument.getKey(), argument.getValue());
        }
        Map apiId = MapHelper.getMapByKey(define, "apiId");
        Api api = new Api(MapHelper.getStringValueByKey(apiId, "ns", ""), MapHelper.getStringValueByKey(apiId, "name", ""));
        // Any mode other than "detail", or a missing mode, makes a list cache.
        CacheProxy cp = "detail".equals(MapHelper.getStringValueByKey(define, "mode", "list"))
                ? CacheProxyFactory.initDetailRequestWithHttpWrapper(http, api)
                : CacheProxyFactory.initListRequestWithHttpWrapper(http, api);
        // expire defaults to 0 seconds; incrementMode is on only when increment is exactly 1.
        cp.setOptionalParam("expire", MapHelper.getLongValueByKey(define, "expire", 0));
        cp.setOptionalParam("keyField", MapHelper.getStringValueByKey(define, "keyField", ""));
        cp.setOptionalParam("sortField", MapHelper.getStringValueByKey(define, "sortField", ""));
        cp.setOptionalParam("incrementMode", MapHelper.getIntValueByKey(define, "increment", 0) == 1);

        CacheProxyDataSource ds = new CacheProxyDataSource(cp);
        // A definition without pagesize keeps the data source's own default.
        ds.mPageSize = MapHelper.getIntValueByKey(define, "pagesize", ds.mPageSize);
        ds.mLastPageCondition = MapHelper.getIntValueByKey(define, "lastPageCondition", 0);
        return ds;
    }

    @Override
    public void applyParam(Map<String, Object> param) {
        if (param == null) {
            return;
        }
        // Every argument goes to every source built so far; a source added later does not get
        // them.
        for (DataSourceBase ds : mDataSources.values()) {
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                ds.bindArgument(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Builds each data source anew from its definition: no page read, no argument bound.
     */
    @Override
    public void reset() {
        // Rebuilding drops what applyParam bound, while the global arguments are bound again with
        // their current values.
        for (Map.Entry<String, Map<String, Object>> entry : mDefines.entrySet()) {
            mDataSources.put(entry.getKey(), makeDataSource(entry.getValue()));
        }
    }

    @Override
    public Map<String, IDataResult> retrieveData(boolean forceRequest) throws SdkException {
        Map<String, IDataResult> results = new HashMap<String, IDataResult>();
        // A source that throws SdkException ends the loop, and the results already gathered are
        // lost with it.
        for (Map.Entry<String, DataSourceBase> entry : mDataSources.entrySet()) {
            results.put(entry.getKey(), entry.getValue().retrieveData(forceRequest));
        }
        return results;
    }

    @Override
    public void retrieveDataAsync(IDataLayerRetrieveListener listener, boolean forceRequest) {
        // The one listener is handed to every source in turn.
        for (DataSourceBase ds : mDataSources.values()) {
            ds.retrieveDataAsync(listener, forceRequest);
        }
    }

    @Override
    public IDataSource dataSourceForName(String name) {
        // Null for a name never added or refused by addDataSource.
        return mDataSources.get(name);
    }
}
