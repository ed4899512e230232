/*
 * Extends the restful ClientResource only to add getDownFileHttpResponse, which logs the target
 * URI as a warning and returns the raw HttpResponse from handleRequest for BaseFileDownLoaderByMaf
 * to stream.
 */
package com.nd.smartcan.datatransfer.download;

import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.ResourceException;

import org.apache.http.HttpResponse;

public class DownUpClientResource extends ClientResource {

	private static final String TAG = "DownUpClientResource";

	public DownUpClientResource(String uri) {
		super(uri);
	}

	/**
	 * 下载文件的HttpResponse
	 * 
	 * @return response HTTP响应
	 */
	public HttpResponse getDownFileHttpResponse() throws ResourceException {
		Logger.w(TAG, "getDownFileHttpResponse, uri=" + this.getURI());

		return handleRequest(0, false);
	}

}
