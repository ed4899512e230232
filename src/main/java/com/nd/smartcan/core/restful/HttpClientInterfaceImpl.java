/*
 * Exposes a ClientResource through the string-based IHttpClientInterface: the caller sets a method
 * name and optional body, then sendRequest dispatches to the matching get, post, put, delete or
 * patch call. Failures are reduced to the boolean mHasError, readable through isError, and the
 * ResourceException details are dropped.
 */
package com.nd.smartcan.core.restful;

public class HttpClientInterfaceImpl extends
												ClientResource implements
												IHttpClientInterface {
	private static final String TAG = "HttpClientInterfaceImpl"; 
	
	public HttpClientInterfaceImpl(String path) {
		super(path);
	}
	
	
	private String mMethod = "GET";
	
	/**
	 * 存储post put 对象
	 */
	private Object mRequestEntity;	
	private boolean mHasError = false;
	
	@Override
	public final String getFinalUrl() {
		return getURI();
	}
	
	@Override
	public final String getMethodString() {
		return mMethod;
	}
	
	@Override
	public final void setMethod(String method) {
		this.mMethod = method;
	}
	
	
	@Override
	public final String getPostFields() {
		String postFields = "";
		if(mRequestEntity == null) return postFields;
		
		// String bodies are returned as is; other objects are serialized to JSON, and a conversion
		// failure gives an empty string.
		if(mRequestEntity instanceof String) {
			postFields = (String)mRequestEntity;
		} else {
			try {
				JsonConverter converter = new JsonConverter();
				postFields = converter.toJson(mRequestEntity);
			} catch (ResourceException e) {
				LogHandler.w(TAG, "getPostFields() ResourceException "+e.getMessage());
			}
		}
		
		return postFields;
	}
	
	public final void setPostFields(Object data) {
		this.mRequestEntity = data;
	}	
	
	@Override
	public final boolean sendRequest() {
		// The flag is reset on each call; method names match exactly and case-sensitively, so
		// "get" counts as an error and sends nothing.
		mHasError =  false;
		try {
			if(mMethod.equals("GET")) {
				get();
			} else if(mMethod.equals("POST")) {
				// The body is attached only for POST, PUT and PATCH.
				addField(mRequestEntity);
				post();
			} else if(mMethod.equals("PUT")) {
				addField(mRequestEntity);
				put();
			} else if(mMethod.equals("DELETE")) {
				delete();
			} else if(mMethod.equals("PATCH")) {
				addField(mRequestEntity);
				patch();
			} else {
				mHasError = true;
			}
			
		} catch(ResourceException e) {
			// 处理错误
			mHasError = true;
		}
		
		if(mHasError) return false;
		else return true;	
	}
	
	@Override
	public final boolean isError() {
		return mHasError;
	}
	
}
