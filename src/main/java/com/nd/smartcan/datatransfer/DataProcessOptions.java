/*
 * Carries per-task settings as final fields, set once by the constructor and read back through
 * plain getters. The class holds no logic of its own, and every field may be null, as
 * CommonDownService's call shows.
 */
package com.nd.smartcan.datatransfer;

import com.nd.smartcan.datatransfer.download.IFileDownloader;
import com.nd.smartcan.datatransfer.process.IDataProcessor;
import com.nd.smartcan.datatransfer.upload.IFileUpLoader;

import java.util.Map;

/**
 * How one task is processed: its data processor, the processor's extra object, the request headers,
 * and a downloader or uploader in place of the engine's (null: the engine's).
 */
public class DataProcessOptions {

    private final IDataProcessor iDataProcessor;
    private final Object extraObject;
    /**
     * The caller's own map is stored, not a copy, so changes the caller makes to it later show
     * through here.
     */
    private final Map<String, Object> requestPropertyHashMap;
    private final IFileDownloader iFileDownloader;
    private final IFileUpLoader iFileUpLoader;

    public DataProcessOptions(IDataProcessor iDataProcessor, Object extraObject,
                              Map<String, Object> requestPropertyHashMap,
                              IFileDownloader iFileDownloader, IFileUpLoader iFileUpLoader) {
        this.iDataProcessor = iDataProcessor;
        this.extraObject = extraObject;
        this.requestPropertyHashMap = requestPropertyHashMap;
        this.iFileDownloader = iFileDownloader;
        this.iFileUpLoader = iFileUpLoader;
    }

    /**
     * Each getter returns its field as stored, null included, so callers must test for null before
     * use.
     */
    public IDataProcessor getIDataProcessor() {
        return iDataProcessor;
    }

    public Object getExtraObject() {
        return extraObject;
    }

    public Map<String, Object> getRequestPropertyHashMap() {
        return requestPropertyHashMap;
    }

    public IFileDownloader getIFileDownloader() {
        return iFileDownloader;
    }

    public IFileUpLoader getIFileUpLoader() {
        return iFileUpLoader;
    }
}
