package com.nd.smartcan.frame.dao.CacheDefine;

import android.os.Handler;

import java.util.List;
import java.util.Map;

/**
 * Receives a list with the page's global values: the cached rows first (isNext: they have
 * expired and a refresh follows), then the server's, then done(); or onException. With a handler,
 * the calls run on its looper.
 */
public interface IListDataRetrieveListener<T> {
    void onCacheDataRetrieve(List<T> data, Map<String, Object> extras, boolean isNext);

    void onServerDataRetrieve(List<T> data, Map<String, Object> extras);

    void done();

    void onException(Exception e);

    Handler getCallBackLooperHandler();
}
