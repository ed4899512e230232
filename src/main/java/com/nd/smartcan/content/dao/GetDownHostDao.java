/*
 * Checks whether a host answers an HTTP GET, and fetches the hosts descriptor from the content
 * service base URL, parsing it into a Host with default and proxy upload/download addresses. Both
 * public paths go through the private get helper, which sends a GET on the instance's network
 * client and reads the body as a string. Failures are logged, never thrown: isHttpOk reports false
 * and getHost returns a partly or wholly empty Host.
 */
package com.nd.smartcan.content.dao;

import android.text.TextUtils;

import com.nd.android.smartcan.network.NetworkClient;
import com.nd.android.smartcan.network.NetworkClientOkImpl;
import com.nd.android.smartcan.network.NetworkRequest;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.content.model.Host;
import com.nd.smartcan.content.model.HostData;
import com.nd.smartcan.core.restful.ClientResourceUtils;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取下载用域名
 * 
 */
public class GetDownHostDao {

	private static final String TAG = "GetDownHostDao";

	private NetworkClient networkClient = new NetworkClientOkImpl();

	protected String getResourceUri() {
		// "hosts" is concatenated directly onto the configured base URL, so that value needs its
		// own trailing separator.
		return GlobalHttpConfig.getArgument("CSBaseUrl") + "hosts";
	}

    /**
     * 验证当前域名是否可用，缺少协议时追加HTTP
     *
     * @param host 主机地址
     * @return 是否可用
     */
	public boolean isHttpOk(String host) {
		return isHttpOk(host, true);
	}

	public boolean isHttpOk(String host, boolean isAppendHTTP) {

		boolean result = false;
		if (!TextUtils.isEmpty(host)) {
            if(isAppendHTTP && !host.toLowerCase().startsWith("http://") && !host.toLowerCase().startsWith("https://")){
                String hostHTTP = "http://" + host;
                host = hostHTTP;
            }
			Logger.w(GetDownHostDao.class.getSimpleName(),
					"验证当前域名是否可用---------------" + host);
			try {
				String res = get(host);
				Logger.w(GetDownHostDao.class.getSimpleName(),
						"验证结果---------------" + res);
				// Reaching here only means get threw nothing; the response body is logged but not
				// inspected.
				result = true;
			} catch (Exception e) {
				Logger.w(GetDownHostDao.class.getSimpleName(), "验证失败"
						+ e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 获取Host中下载服务器的主机名
	 * 
	 * @return Host实体
	 */
	public final Host getHost() {

		Logger.i(TAG, "get host ==============");

		String result = null;
		// Host and both HostData objects are linked before the request, so callers get non-null
		// default and proxy data even when fetching or parsing fails.
		Host host = new Host();
		HostData defaultData = new HostData();
		host.setDefaultData(defaultData);
		HostData proxyData = new HostData();
		host.setProxyData(proxyData);

		try {
			result = get(getResourceUri());
		} catch (Exception e) {
			Logger.w(TAG, e.getMessage());
		}

		Logger.w(TAG, "get host ==============" + result);

		if (!TextUtils.isEmpty(result)) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				host.setIp(jsonObj.optString("ip"));
				// getJSONObject throws JSONException for an absent key, caught below; fields set
				// before that, such as ip, are kept.
				JSONObject dataObj = jsonObj.getJSONObject("data");
				if (dataObj != null) {
					JSONObject defaultObj = dataObj.getJSONObject("default");
					if (defaultObj != null) {
						defaultData.setUpload(defaultObj.optString("upload"));
						defaultData.setDownload(defaultObj
								.optString("download"));
					}
					JSONObject proxyObj = dataObj.getJSONObject("proxy");
					if (proxyObj != null) {
						proxyData.setUpload(proxyObj.optString("upload"));
						proxyData.setDownload(proxyObj.optString("download"));
					}
				}
			} catch (JSONException e) {
				Logger.w(TAG, e.getMessage());
			}
		}
		return host;
	}

	private String get(String url) {
		NetworkRequest request = new NetworkRequest();
		request.resetUrl(url);
		// 0: GET
		request.method(0);

		// Exceptions from the request or stream read propagate to both callers, which log them as
		// failures.
		String ret = ClientResourceUtils.readFromInputStream(networkClient.performRequest(request));
		return ret;
	}
}
