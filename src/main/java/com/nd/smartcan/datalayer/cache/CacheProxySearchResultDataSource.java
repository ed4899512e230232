/*
 * Pages through the rows of an Api's list cache that meet a condition by calling CacheProxyDb, and
 * every retrieve and next-page path ends in loadNextPage. That method advances the page counter
 * inherited from DataSourceBase, makes the page the current result, adds it to the accumulated
 * result and decides whether another page may follow. The retrieve methods call reset first, while
 * the next-page methods go on from the current page, so neither ever asks a server.
 */
package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.commons.util.helper.ExecutorsHelper;
import com.nd.smartcan.datalayer.DataSourceBase;
import com.nd.smartcan.datalayer.ListMapResult;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;

/**
 * The rows of an Api's list cache that meet an SQL condition, page by page; nothing is asked of
 * the server.
 */
public class CacheProxySearchResultDataSource extends DataSourceBase {

    private final Api mApi;
    private final String mCondition;
    private final boolean mMemberOnly;

    public CacheProxySearchResultDataSource(Api api, String condition, boolean memberOnly) {
        mApi = api;
        mCondition = condition;
        mMemberOnly = memberOnly;
    }

    /**
     * The page counter is advanced before the query, so each call reads the page after the last
     * one read.
     */
    private ListMapResult loadNextPage() {
        mPage++;
        mResult = new ListMapResult(CacheProxyDb.instance().listResultWithCondition(mCondition, mApi, mMemberOnly,
                mPage, mPageSize));
        // Only a short page ends the paging: with a page size of 20, a page of 20 rows leaves more
        // possible even if the next page turns out empty, while a page of 13 rows sets it to
        // false.
        mHaveNextPage = mResult.allItems().size() >= mPageSize;
        addToAllResult(mResult);
        return mResult;
    }

    /**
     * The load and both callbacks run on the network executor's thread, not the caller's, and the
     * page is reported as cache data that is not expired and has no error, followed by done.
     */
    private void deliverNextPage(final IDataSource.IDataSourceRetrieveListener listener) {
        ExecutorsHelper.instance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                listener.onCacheDataRetrieve(CacheProxySearchResultDataSource.this, loadNextPage(), false, null);
                listener.done(CacheProxySearchResultDataSource.this);
            }
        });
    }

    @Override
    public IDataResult retrieveData(boolean forceRequest) {
        // forceRequest has no effect here because nothing is fetched from a server.
        reset();
        return loadNextPage();
    }

    @Override
    public void retrieveDataAsync(IDataSource.IDataSourceRetrieveListener listener, boolean forceRequest) {
        reset();
        deliverNextPage(listener);
    }

    @Override
    public IDataResult nextPage(boolean forceRequest) {
        return loadNextPage();
    }

    @Override
    public void nextPageAsync(IDataSource.IDataSourceRetrieveListener listener) {
        deliverNextPage(listener);
    }

    @Override
    public void nextPageWithCompletion(IDataSource.IDataSourceComplete completion) {
        // Unlike nextPageAsync, this loads on the caller's thread, so completion runs only after
        // the page has been added.
        loadNextPage();
        completion.completion(this);
    }

    @Override
    public boolean hasRefreshResult() {
        // No server request is ever made, so there is never a refreshed result to switch to.
        return false;
    }

    @Override
    public boolean haveNextPage() {
        return mHaveNextPage;
    }
}
