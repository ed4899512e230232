/*
 * Builds named data sources from definition maps, applies parameters to them and retrieves from
 * them together, either synchronously or through a listener.
 */
package com.nd.smartcan.datalayer.interfaces;

import com.nd.smartcan.datalayer.exception.SdkException;

import java.util.Map;

/**
 * Named data sources built from their definitions, asked together.
 */
public interface IDataLayer {

    /**
     * Adds allDone to the callbacks of a single data source.
     */
    interface IDataLayerRetrieveListener extends IDataSource.IDataSourceRetrieveListener {
        void allDone();
    }

    void addDataSource(String name, Map<String, Object> define);

    void applyParam(Map<String, Object> param);

    void reset();

    Map<String, IDataResult> retrieveData(boolean forceRequest) throws SdkException;

    void retrieveDataAsync(IDataLayerRetrieveListener listener, boolean forceRequest);

    IDataSource dataSourceForName(String name);
}
