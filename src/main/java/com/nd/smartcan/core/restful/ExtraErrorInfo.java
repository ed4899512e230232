/*
 * Holds the error body a server returns with a failed REST call. toObject keeps the raw text in
 * mJson and, when it parses as a JSON object, copies the code, message, request_id, host_id and
 * server_time keys into their fields and every other top-level key into the mExInfo map. Fields
 * default to empty strings and stay so when a key is absent or the text isn't JSON. Setters other
 * than setJson are private, so after toObject callers only read the parsed values.
 */
package com.nd.smartcan.core.restful;

import android.annotation.TargetApi;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unchecked", "unused"})
public class ExtraErrorInfo {
	private static final String TAG = "ExtraErrorInfo";

	private String mCode = "";
	private String mMessage = "";
	private String mID = "";
	private String mHost = "";
	private String mServerTime = "";
	private String mJson = "";
	private Map<String, Object> mExInfo;
	
	public ExtraErrorInfo(){
		
	}
	
	// mJson stays empty for objects built this way.
	public ExtraErrorInfo(String code, String message, String mID, String host, String tServerTime, Map<String, Object> map) {
		this.mCode = code;
		this.mMessage = message;
		this.mID = mID;
		this.mHost = host;
		this.mServerTime = tServerTime;
		
		this.mExInfo = map;
	}
	
	public String getJson(){
		return mJson;
	}
	
	public void setJson(String content) {
		mJson = content;
	}
	
	@TargetApi (9)
	public static ExtraErrorInfo toObject(String json) {
		// Bad JSON never escapes as an exception: the parse failure is logged and the returned
		// object has only mJson set.
		ExtraErrorInfo info = new ExtraErrorInfo();
		info.setJson(json);
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while(keys.hasNext()) {
				String key = keys.next();
				// Non-string values of the known keys are stored as text, e.g. "code": 404 becomes
				// "404".
				if (key.equals("code")) {
					info.setCode(obj.getString(key));
				} else if (key.equals("message")) {
					info.setMessage(obj.getString(key));
				} else if (key.equals("request_id")) {
					info.setID(obj.getString(key));
				} else if (key.equals("host_id")) {
					info.setHost(obj.getString(key));
				} else if (key.equals("server_time")) {
					info.setServerTime(obj.getString(key));
				} else {
					info.addExInfo(key, obj.get(key));
				}
			}
		} catch (JSONException e) {
			LogHandler.w(TAG, "服务端返回错误信息非JSON格式:" + json);
		}
		
		
		return info;
		
	}
	
	private void setID(String mID) {
		this.mID = mID;
	}
	public final String getID() {
		return this.mID;
	}
	
	private void setCode(String mCode) {
		this.mCode = mCode;
	}
	public final String getCode() {
		return this.mCode;
	}
	
	private void setMessage(String mMessage) {
		this.mMessage = mMessage;
	}
	public final String getMessage() {
		return this.mMessage;
	}
	
	private void setHost(String mHost) {
		this.mHost = mHost;
	}
	public final String getHost() {
		return this.mHost;
	}
	
	private void setServerTime(String mServerTime) {
		this.mServerTime = mServerTime;
	}
	public final String getServerTime() {
		return this.mServerTime;
	}
	
	private void addExInfo(String key, Object value) {
		// The map is created on the first unknown key, so getExInfo returns null both when no
		// extra keys were seen and when the key is absent.
		if (mExInfo == null) {
			mExInfo = new HashMap<String, Object>();
		}
		
		mExInfo.put(key, value);
	}
	public final Object getExInfo(String key) {
		if (mExInfo == null) {
			return null;
		}
		
		return mExInfo.get(key);
	}
}
