/*
 * Adapts a DownloadManager.Request to IRequestDelegate so shared request code can read the
 * target's host and path and add headers to the download. Host and path are derived from the url
 * given to the constructor, and getMethod always returns 0.
 */
package com.nd.smartcan.core.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.security.IRequestDelegate;

import java.net.URI;

/**
 * 下载类，取得HEAD信息实现
 */
public class RequestDelegateDownloadImpl implements IRequestDelegate{
	
	private DownloadManager.Request request;
	private String url;
	
	public RequestDelegateDownloadImpl(DownloadManager.Request request, String url){
		this.request = request;
		this.url = url;
	}

	@Override
	public int getMethod() {
		return 0;
	}

	@Override
	public String getHost() {
		String host = "";
		
		try {
			URI url2 = URI.create(url);
			host = url2.getHost();
		} catch (Exception e) {
			// A malformed url is logged and gives an empty host; a url without a host part gives
			// null.
			Logger.w(getClass(), ""+e.getMessage());
		}
		
		return host;
	}

	@Override
	public String getURI() {
		String host = getHost();
		if(host == null || host == "") return "";
		
		int st = url.indexOf(host);
		if(st == -1) return "";
		
		return url.substring(st + host.length());
	}

	@TargetApi(9)
	@Override
	public void setRequestHead(String name, String value) {
		request.addRequestHeader(name, value);
	}

}
