package com.nd.smartcan.frame.dao;

/**
 * Receives JSCacheDao's data as JSON text with its extras as a JSON object.
 */
public interface IJSDataRetrieveListener {
    void onCacheDataRetrieve(String data, String extras, boolean isNext);

    void onServerDataRetrieve(String data, String extras);

    void done();

    void onException(Exception e);
}
