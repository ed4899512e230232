package com.nd.smartcan.frame;

import android.app.Application;

import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ClientResourceUtils;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.nd.smartcan.frame.util.AppContextUtils;
import com.nd.smartcan.frame.util.DataLayerAdapter;

/**
 * Sets the framework up for the app: the global context, the global HTTP arguments from
 * /http_global_param.properties, the User-Agent of every request, and the data layer, which sends
 * queued requests when the network comes back.
 */
public class AppDelegate {

    public AppDelegate(Application app) {
        AppContextUtils.init(app);
        GlobalHttpConfig.loadGlobalConfig();
        ClientResource.setDefaultUserAgent(ClientResourceUtils.getMafUserAgent(app));
        DataLayerAdapter.init(app);
    }
}
