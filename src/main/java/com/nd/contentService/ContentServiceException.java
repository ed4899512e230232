package com.nd.contentService;

import android.util.Log;

/**
 * Every construction logs the message at debug level. code defaults to 0.
 */
public class ContentServiceException extends Exception {

	private int code;

	public ContentServiceException(String detailMessage) {
		super(detailMessage);
		Log.d("xxxxxx", detailMessage);
	}
	
	public ContentServiceException(String detailMessage, int errorCode) {
		super(detailMessage);
		Log.d("xxxxxx", detailMessage);
		code = errorCode;
	}

}
