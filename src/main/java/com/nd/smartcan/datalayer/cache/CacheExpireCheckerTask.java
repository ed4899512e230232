/*
 * Refreshes one CacheProxy's data on demand. trigger can first merge extra POST parameters into
 * the proxy's HTTP client. It then sends requests, walking page by page in list-cache mode, and
 * passes each successful result to an optional callback. The optional completion block runs only
 * when every request succeeded. CacheExpireChecker uses getApiNs and getApiName to key and match
 * tasks, and calls trigger from its own threads.
 */
package com.nd.smartcan.datalayer.cache;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.interfaces.ICallBackBlock;

import java.util.Map;

import org.json.JSONException;

/**
 * 功能:每个CacheProxy 对应一个缓存过期检测任务
 */
public class CacheExpireCheckerTask {
    /**
     * getApiNs and getApiName return "" while this is null.
     */
    CacheProxy mCacheProxy;
    CacheProxy.CacheProxyCallBackResult mOnRequestSuccess;

    ICallBackBlock.IVoidBlock mOnComplete;

    /**
     * CacheExpireChecker.registerTask reads this to decide whether to trigger the task right after
     * registration. It is false unless it is set.
     */
    boolean mTriggerAtStart;

    public boolean isTriggerAtStart() {
        return mTriggerAtStart;
    }

    public void setTriggerAtStart(boolean triggerAtStart) {
        mTriggerAtStart = triggerAtStart;
    }

    public CacheExpireCheckerTask(CacheProxy cacheProxy) {
        mCacheProxy = cacheProxy;
    }

    public CacheExpireCheckerTask(CacheProxy cacheProxy, CacheProxy.CacheProxyCallBackResult onRequestSuccess, ICallBackBlock.IVoidBlock onComplete) {
        mCacheProxy = cacheProxy;
        mOnRequestSuccess = onRequestSuccess;
        mOnComplete = onComplete;
    }

    public String getApiNs() {
        return mCacheProxy != null ? mCacheProxy.getApiNs() : "";
    }

    public String getApiName() {
        return mCacheProxy != null ? mCacheProxy.getApiName() : "";
    }

    /**
     * The non-forced variant, used for the start-up trigger on registration.
     */
    public boolean trigger(Map<String, Object> map) {
        return trigger(map, false);
    }


    public boolean trigger(Map<String, Object> map, boolean forceRequest) {

        // If merging the map fails with a JSONException, the error is only logged and the request
        // is still sent.
        if (map != null) {
            try {
                mCacheProxy.httpClient().addPostDictionary(map);
            } catch (JSONException e) {
                Logger.w(getClass(), "" + e.getMessage());
            }
        }

        CacheProxyResult proxyResult;

        // This is set once before the loop, so it applies to every page request in this run.
        mCacheProxy.setForceRequest(forceRequest);

        boolean success = true;

        // In listCache mode, a count reaching the page size means more pages follow. Each such page
        // is reported to mOnRequestSuccess, and the loop moves to the next page. Any failed
        // request ends the loop, returns false and skips mOnComplete.
        while (true) {
            proxyResult = mCacheProxy.sendRequestWithRefreshCallBack(null);
            if (!proxyResult.success()) {
                success = false;
                break;
            }


            // Example with a page size of 20: a count of 20 reports the result and requests the
            // next page, while a count of 7 reports it and stops. Detail-cache mode always stops
            // after the first success.
            if (mCacheProxy.getCacheMode() == CacheMode.listCache &&
                    proxyResult.count() >= mCacheProxy.getPageSize()) {
                    if (mOnRequestSuccess != null) {
                        mOnRequestSuccess.CallBackResult(proxyResult);
                    }
                mCacheProxy.nextPage();
                continue;
            } else {
                if (mOnRequestSuccess != null) {
                    mOnRequestSuccess.CallBackResult(proxyResult);
                }
                break;
            }
        }
        // A failed request leaves success false, so the completion block is skipped.
        if (success && mOnComplete != null) {
            mOnComplete.triggerBlock();
        }

        return success;
    }
}
