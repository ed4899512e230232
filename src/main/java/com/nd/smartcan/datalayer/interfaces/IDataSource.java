package com.nd.smartcan.datalayer.interfaces;

import com.nd.smartcan.datalayer.exception.SdkException;

/**
 * A source of paged rows: the cache proxy, the local cache search or SQL.
 */
public interface IDataSource {

    interface IDataSourceRetrieveListener {
        void onCacheDataRetrieve(IDataSource dataSource, IDataResult result, boolean expired, SdkException e);

        void onServerDataRetrieve(IDataSource dataSource, IDataResult result, SdkException e);

        void done(IDataSource dataSource);
    }

    interface IDataSourceComplete {
        void completion(IDataSource dataSource);
    }

    /**
     * @return every row retrieved since the last reset, page after page.
     */
    IDataResult allResult();

    boolean hasRefreshResult();

    void useRefreshResult();

    IDataResult nextPage(boolean forceRequest) throws SdkException;

    void nextPageAsync(IDataSourceRetrieveListener listener);

    void nextPageWithCompletion(IDataSourceComplete completion);

    IDataResult retrieveData(boolean forceRequest) throws SdkException;

    void retrieveDataAsync(IDataSourceRetrieveListener listener, boolean forceRequest);

    void bindArgument(String key, Object value);

    boolean cacheExpire();

    boolean haveNextPage();
}
