/*
 * Wraps a CacheProxy as a paged data source, turning each CacheProxyResult into the base class's
 * result through makeResult. The sync and async retrieve paths first advance the page and hand the
 * proxy the last result's sequence, then choose between cached and server data. The async paths
 * run on the network executor and report through listener callbacks, always ending with done.
 * mCurrentResult is the state shared by makeResult and cacheExpire, so it must be set before
 * either is called.
 */
package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.commons.util.helper.ExecutorsHelper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataSourceBase;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.tools.SdkEnvironment;

/**
 * 数据来源，各种CURD数据来源
 */
public class CacheProxyDataSource extends DataSourceBase {

    /**
     * Holds the latest successful server result from nextPageWithCompletion's callback until
     * useRefreshResult takes it.
     */
    private CacheProxyResult mRefreshResult = null;
    /**
     * The result that the last makeResult was built from. Its lastSeq seeds the next page request.
     */
    private CacheProxyResult mCurrentResult = null;
    private CacheProxy mCp = null;

    /**
     * 初始化
     *
     * @param cp 代理
     */
    public CacheProxyDataSource(CacheProxy cp) {
        mCp = cp;
    }


    /**
     * 设置参数
     *
     * @param key
     * @param value
     */
    @Override
    public void bindArgument(String key, Object value) {
        // "__page" is stored one lower because prepare and nextPage increment before sending. For
        // example, "3" becomes 2, and the request goes out as page 3. The value must parse as an
        // int.
        if (key.equals("__page")) {
            mPage = Integer.parseInt(value.toString()) - 1;
        } else if (key.equals("__count")) {
            mPageSize = Integer.parseInt(value.toString());
        } else {
            mCp.bindArgument(key, value);
        }
    }

	/**
     * 触发下一页
     *
     * @param completion 取回数据的回掉，回调时直接将数据包装成DataSource返回
     */
    @Override
    public void nextPageWithCompletion(final IDataSource.IDataSourceComplete completion) {

        // The completion can run twice: once below with the immediate result, and again from this
        // callback when server data arrives.
        mCurrentResult = nextPage(new CacheProxy.CacheProxyCallBackResult() {

            @Override
            public void CallBackResult(CacheProxyResult proxyResult) {

                if (proxyResult.success()) {
                    // Only successful refreshes are kept, but the completion is notified either
                    // way.
                    mRefreshResult = proxyResult;
                }

                if (completion != null) {
                    completion.completion(CacheProxyDataSource.this);
                }
            }
        });

        Logger.i(getClass(), "result stat=" + mCurrentResult.getRequestStat());

        makeResult();

        if (completion != null) {
            completion.completion(this);
        }
    }

    public CacheProxyResult nextPage(CacheProxy.CacheProxyCallBackResult onServerResult) {

        ++mPage;

        // There is no previous result on the first call, so only the page number and size are
        // sent.
        if (mCurrentResult != null) {
            String lastSeq = mCurrentResult.lastSeq();
            mCp.setNextPageWithLastSeq(lastSeq);
        }

        mCp.setPage(mPage);
        mCp.setPageSize(mPageSize);

        return mCp.sendRequestWithRefreshCallBack(onServerResult);
    }

    /**
     * 将适配器查询结果转换成数据源结果
     */
    private void makeResult() {

        // Pagination fields come from the current result, except the page size, which is this
        // source's own setting. hasNextSource is always false.
        mResult = mCurrentResult.makeDataResultFromList();

        mResult.setTotal(mCurrentResult.totalRows());
        mResult.setPage(mCurrentResult.page());
        mResult.setPageSize(mPageSize);

        mResult.setHasNextSource(false);
        mResult.setAlias(mAlias);
        mResult.setActionField(mActionField);

        mResult.setGlobal(mCurrentResult.getGlobalVar());

        // Example: with a page size of 20, a count of 20 marks more data as loadable, and a count
        // of 15 does not.
        if (mPageSize > mCurrentResult.count()) {
            Logger.i(getClass(), "nextPage pagesize=" + mPageSize + " count="
                    + mCurrentResult.count() + " can't load more.");
            mResult.setCanLoadMoreInCurrentDs(false);
        } else {
            Logger.i(getClass(), "nextPage pagesize=" + mPageSize + " count="
                    + mCurrentResult.count() + " can load more.");
            mResult.setCanLoadMoreInCurrentDs(true);
        }

        // Appends to the accumulated results, so they grow across pages until clearAllResult is
        // called.
        addToAllResult(mResult);

    }

    @Override
    public boolean hasRefreshResult() {
        return mRefreshResult != null;
    }

    @Override
    public void useRefreshResult() {
        if (mRefreshResult != null) {

            // The previous state is reset before the swap. mPage then follows the refresh result's
            // page, so the next request continues after it.
            reset();
            mCurrentResult = mRefreshResult;
            makeResult();
            mPage = mCurrentResult.page();

            mRefreshResult = null;
        }
    }

    /**
     * 检查是否所有数据都持过期，即所有数据都需要更新
     *
     * @return 缓存是否过期
     */
    @Override
    public boolean cacheExpire() {
        // True only when the proxy served a cached result flagged as needing a refresh.
        // mCurrentResult must already be set.
        return mCurrentResult.getRequestStat() == CacheProxyResult.RequestStat.useCacheNeedRefresh;
    }

    public void setForceRequest(boolean forceRequest) {
        mCp.setForceRequest(forceRequest);
    }

	@Override
	public IDataResult retrieveData(boolean forceRequest) throws SdkException {
		prepare();
		return fetchDataCommon(forceRequest);
	}
	
	private IDataResult fetchDataCommon(boolean forceRequest) throws SdkException {
		
		CacheProxyResult cacheResult = null;
		boolean networkAvailable = true;	
		
        // A non-forced call returns the cache when the proxy marks it usable, or when the device
        // is offline even if the cache is stale. Otherwise it falls through to the server.
        if (!forceRequest) {
        	cacheResult = queryCache();
        	networkAvailable = SdkEnvironment.isNetworkAvailable();
            if (cacheResult != null
                    && (cacheResult.mRequestStat == CacheProxyResult.RequestStat.useCache || !networkAvailable)) {

                mCurrentResult = cacheResult;

                makeResult();

                return mAllResult;
            }
        }
        
        mCp.setForceRequest(forceRequest);
        CacheProxyResult serverResult = queryServer();    	
    	
        // Success or incrementFinish from the server wins. Any other server outcome falls back to
        // the cache found earlier, if there was one.
        if (serverResult != null && (serverResult.mRequestStat == CacheProxyResult.RequestStat.requestSuccess || serverResult.mRequestStat == CacheProxyResult.RequestStat.incrementFinish)) {
        	mCurrentResult = serverResult;
            makeResult();
            return mAllResult;
        } 
        else if (cacheResult != null) {
            mCurrentResult = cacheResult;
            makeResult();
            return mAllResult;
        }
        else {
            // cacheResult is always null here, so the exception is built from the server result or
            // carries a generic message.
            SdkException e = newSdkException(serverResult != null ? serverResult : cacheResult);
        	throw e;
        }
	}
	
	private SdkException newSdkException(CacheProxyResult result) {
		return result != null ? new SdkException(21, result.mRequestStat.name(), result.getException())
				: new SdkException(21, "proxyresult is null");
	}

    /**
     * Advances the page and hands the proxy the last sequence, the same steps that
     * nextPage(callback) takes.
     */
    private void prepare() {

        ++mPage;

        if (mCurrentResult != null) {
            String lastSeq = mCurrentResult.lastSeq();
            mCp.setNextPageWithLastSeq(lastSeq);
        }

        mCp.setPage(mPage);
        mCp.setPageSize(mPageSize);
    }

    private CacheProxyResult queryCache() {
    	return mCp.getCacheResult();
    }
    
    private CacheProxyResult queryServer() {
    	return mCp.getServerResult();
    }

	/**
	 * Returns only this page's result and not the accumulated one. It returns null unless the
	 * increment finished.
	 */
	public IDataResult sendIncrementRequest(boolean forceRequest) {
		prepare();
		
		mCp.setForceRequest(forceRequest);
		
		mCurrentResult = mCp.sendIncrementRequest();
		
		if (mCurrentResult.getRequestStat() == CacheProxyResult.RequestStat.incrementFinish) {
			makeResult();
			return mResult;
		} else {
			return null;
		}
	}

	@Override
	public void retrieveDataAsync(IDataSource.IDataSourceRetrieveListener listener, boolean forceRequest) {
        prepare();
        retrieveFirstPage(listener, forceRequest);
	}
	
	@Override
	public IDataResult nextPage(boolean forceRequest) throws SdkException {
        // The proxy advances here, and retrieveData also runs prepare, so both the proxy's page
        // and mPage move.
        mCp.nextPage();
		return retrieveData(forceRequest);
	}

	@Override
	public void nextPageAsync(IDataSource.IDataSourceRetrieveListener listener) {
        mCp.nextPage();
        retrieveNextPage(listener);
	}

    private void retrieveNextPage(final IDataSource.IDataSourceRetrieveListener listener){
    	
    	ExecutorsHelper.instance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
            	
            	// A cache hit ends the lookup without querying the server, even when the cache is
            	// stale. cacheExpire() lets the listener detect staleness.
            	mCurrentResult = queryCache();
                
                if (mCurrentResult != null) {
                    makeResult();
                    refreshHaveNextPage();
                    listener.onCacheDataRetrieve(CacheProxyDataSource.this, mResult, cacheExpire(), null);
                    listener.done(CacheProxyDataSource.this);
                } else {
                    mCurrentResult = queryServer();
                    
                    // Only requestSuccess counts here. Any other outcome is reported as an error
                    // with code 21 and an empty message.
                    if (mCurrentResult != null && mCurrentResult.mRequestStat == CacheProxyResult.RequestStat.requestSuccess) {
                        makeResult();
                        refreshHaveNextPage();
                        listener.onServerDataRetrieve(CacheProxyDataSource.this, mResult, null);
                    } else {
                        listener.onServerDataRetrieve(CacheProxyDataSource.this, null, new SdkException(21, ""));
                    }
                    
                    listener.done(CacheProxyDataSource.this);
                }
            }   		
    	});
    }	

    private void refreshHaveNextPage() {
        if (mResult == null || mResult.allItems() == null) {
            return;
        }
        mHaveNextPage = haveNextPage(mResult.allItems().size());
    }
    
    private boolean haveNextPage(int size) {
        // A condition of 0 means any non-empty page implies more pages. Otherwise only a full page
        // does. For example, with a page size of 20, a size of 19 means no next page.
        if (mLastPageCondition == 0) {
            return size <= 0 ? false : true;
        } else {
            return size < mPageSize ? false : true;
        }
    }
    
	private void retrieveFirstPage(final IDataSource.IDataSourceRetrieveListener listener, final boolean forceRequest) {
		ExecutorsHelper.instance().getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // The cache is reported first. The server can then report a second time, so a
                // listener may get both onCacheDataRetrieve and onServerDataRetrieve.
                mCurrentResult = queryCache();
                if (mCurrentResult != null) {
                    // 清除阶段性组合数据
                    clearAllResult();
                    makeResult();
                    listener.onCacheDataRetrieve(CacheProxyDataSource.this, mResult, cacheExpire(), null);
                }

                // 强制请求、无缓存、缓存列表为空或缓存需要刷新时向服务器请求
                if (forceRequest || mCurrentResult == null
                        || mCurrentResult.mListData != null && mCurrentResult.mListData.isEmpty()
                        || mCurrentResult.mRequestStat == CacheProxyResult.RequestStat.useCacheNeedRefresh) {

                    mCp.setForceRequest(forceRequest);
                    mCurrentResult = queryServer();

                    if (mCurrentResult != null && mCurrentResult.mRequestStat == CacheProxyResult.RequestStat.requestSuccess) {
                        // 清除阶段性组合数据
                        clearAllResult();
                        makeResult();
                        listener.onServerDataRetrieve(CacheProxyDataSource.this, mResult, null);
                    } else {
                    	SdkException e = newSdkException(mCurrentResult);
                        listener.onServerDataRetrieve(CacheProxyDataSource.this, null, e);
                    }
                }
                
	            // Runs exactly once per call, whichever branches were taken.
	            listener.done(CacheProxyDataSource.this);            	                	
            }    		
    	});
    }

	@Override
	public boolean haveNextPage() {
		// Only retrieveNextPage updates this. The first-page and sync paths leave it unchanged.
		return mHaveNextPage;
	}

}
