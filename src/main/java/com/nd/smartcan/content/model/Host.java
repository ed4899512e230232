package com.nd.smartcan.content.model;

/**
 * The content service's hosts: the caller's address as the service sees it, and the default and
 * proxy routes.
 */
public class Host {

    private String mIp;
    private HostData mDefaultData;
    private HostData mProxyData;

    public void setIp(String ip) {
        mIp = ip;
    }

    public HostData getDefaultData() {
        return mDefaultData;
    }

    public void setDefaultData(HostData defaultData) {
        mDefaultData = defaultData;
    }

    public HostData getProxyData() {
        return mProxyData;
    }

    public void setProxyData(HostData proxyData) {
        mProxyData = proxyData;
    }
}
