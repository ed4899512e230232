package com.nd.smartcan.frame.dao.CacheDefine;

import android.os.Handler;

/**
 * Receives a detail: the cached one first (isNext: it has expired and a refresh follows), then the
 * server's, then done(); or onException. With a handler, the calls run on its looper.
 */
public interface IDataRetrieveListener<T> {
    void onCacheDataRetrieve(T data, boolean isNext);

    void onServerDataRetrieve(T data);

    void done();

    void onException(Exception e);

    Handler getCallBackLooperHandler();
}
