/*
 * Keeps process-wide flags for which download, keyed by URL plus local path, is in progress,
 * shared by ApkUpdateCheckService's check task and DownloadService. A lazily created singleton
 * guards the map with the class lock. Missing keys read as not downloading, and markFinished
 * removes the key rather than storing false.
 */
package com.nd.pad.icr.service.update;

import java.util.HashMap;
import java.util.Map;

public class DownloadStateCache {

    /**
     * volatile lets the double-checked creation in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static DownloadStateCache instance = null;
    private Map<String, Boolean> downloading = new HashMap<String, Boolean>();

    public static DownloadStateCache getInstance() {
        if (instance == null) {
            synchronized (DownloadStateCache.class) {
                if (instance == null) {
                    instance = new DownloadStateCache();
                }
            }
        }
        return instance;
    }

    public boolean isDownloading(String url, String file) {
        synchronized (DownloadStateCache.class) {
            Boolean down = downloading.get(buildKey(url, file));
            return down == null ? false : down;
        }
    }

    public void setDownloading(String url, String file, boolean flag) {
        synchronized (DownloadStateCache.class) {
            downloading.put(buildKey(url, file), flag);
        }
    }

    public void markStarted(String url, String file) {
        setDownloading(url, file, true);
    }

    public void markFinished(String url, String file) {
        if (!downloading.isEmpty()) {
            synchronized (DownloadStateCache.class) {
                downloading.remove(buildKey(url, file));
            }
        }
    }

    private String buildKey(String url, String file) {
        // The two strings are joined with no separator: url "u1" and file "/sd/x.apk" give
        // "u1/sd/x.apk".
        return url + file;
    }
}
