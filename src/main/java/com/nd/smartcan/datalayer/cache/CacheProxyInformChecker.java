package com.nd.smartcan.datalayer.cache;

/**
 * Keeps each cache-expiry inform in the cp_inform table until the refresh it asks for has
 * succeeded, so that a failed one stays on record.
 */
public final class CacheProxyInformChecker {

    public static final String kNdNotificationCacheExpire = "kNdNotificationCacheExpire";

    private static final CacheProxyInformChecker sDaemon = new CacheProxyInformChecker();

    private CacheProxyInformChecker() {
    }

    public static CacheProxyInformChecker getDaemonIntance() {
        return sDaemon;
    }

    /**
     * @param refresh run at once; true when the refresh succeeded.
     */
    public void dealInformWithApiNs(Api api, CacheProxy.VoidBlock refresh) {
        CacheProxyDb db = CacheProxyDb.instance();
        db.addInformWithApiNs(api, "");
        if (refresh.block()) {
            db.deleteInformWithApiNs(api);
        }
    }
}
