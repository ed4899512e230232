/*
 * Holds static switches for REST requests: enableNetworkConverter installs the DnsOptimizer
 * singleton as the network layer's URL converter when true, removes any converter when false, and
 * logs the change.
 */
package com.nd.smartcan.core.restful;

import com.nd.android.smartcan.network.NetworkOptions;
import com.nd.android.smartcan.network.dns.DnsOptimizer;
import com.nd.smartcan.commons.util.logger.Logger;

/**
 * 此类用来设置REST请求时的一些选项。
 */
public final class ClientResourceOption {
	
	private static final String TAG = "ClientResourceOption";
	
	private ClientResourceOption() {
	}
	
	/**
	 * 是否启用网络转换
	 * @param flag
	 */
	public static void enableNetworkConverter(boolean flag){
		NetworkOptions.setUrlConverter(flag ? DnsOptimizer.getInstance() : null);
		Logger.i(TAG, "enableNetworkConverter " + flag);
	}
}
