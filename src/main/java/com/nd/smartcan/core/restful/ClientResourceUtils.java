/*
 * Static helpers that turn request inputs into network-layer bodies and turn failures and
 * responses into this package's types. genTypedOutput builds request bodies: with files it makes a
 * multipart body, otherwise it delegates to the JSON or form builder, each taking the first
 * non-null of a raw string, an entity object and a parameter map. toResourceException maps a
 * PerformException to a Status and, for client or server error statuses with a body, attaches
 * parsed ExtraErrorInfo. Lazily built static maps back the MIME-type and language lookups, and the
 * remaining helpers convert between objects, maps and JSON and build header values.
 */
package com.nd.smartcan.core.restful;

import android.content.Context;
import android.os.Build;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.android.smartcan.network.exception.NoConnectionException;
import com.nd.android.smartcan.network.exception.PerformException;
import com.nd.android.smartcan.network.exception.TimeoutException;
import com.nd.android.smartcan.network.mime.TypedFile;
import com.nd.android.smartcan.network.mime.TypedFormUrlEncoded;
import com.nd.android.smartcan.network.mime.TypedJson;
import com.nd.android.smartcan.network.mime.TypedMultipart;
import com.nd.android.smartcan.network.mime.TypedOutput;
import com.nd.android.smartcan.network.mime.TypedString;
import com.nd.smartcan.commons.util.helper.Tools;
import com.nd.smartcan.commons.util.logger.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientResourceUtils {
	private static final String TAG = "ClientResourceUtils";
	
	private static final String EMPTY_STRING = "";
	
	private ClientResourceUtils(){
	}
	
	/**
	 * 将对象转换为Map
	 * @param obj
	 * @return
	 */
	public static Map<String, String> turnObjToMap(Object obj){
		// A null object gives an empty map; otherwise Jackson converts the object's properties,
		// and the values keep the types Jackson produces, such as numbers or nested maps, despite
		// the String declaration.
		if(obj == null)return new HashMap<String, String>();
		
		@SuppressWarnings("unchecked")
		Map<String, String> result = new ObjectMapper().convertValue(obj, Map.class);

		return result;
	}
	
	/**
	 * 判断字符串是否为空
	 * @param string
	 * @return
	 */
	public static boolean isEmptyString(String string){
		return string == null || string.length() == 0;
	}
	
	/**
	 * Being synchronized keeps the lazy fill of the shared mMimeMaps from running twice at once.
	 * The text after the last dot is looked up case-sensitively, e.g. "report.pdf" gives
	 * application/pdf, while "a.PNG" or a name ending in a dot falls back to
	 * application/octet-stream.
	 */
	public static synchronized String mimeTypeForFileName(String fileName){
		if (isEmptyString(fileName)) {
			return "application/octet-stream";
		} else {
			int index = fileName.lastIndexOf('.');
			if (index == -1) {
				return "application/octet-stream";
			} else {
				if (mMimeMaps == null) {
					mMimeMaps = new HashMap<String, String>();
				}
				
				if (mMimeMaps.size() == 0) {
					mMimeMaps.put("png", "image/png");
					mMimeMaps.put("jpg", "image/jpeg");
					mMimeMaps.put("jpeg", "image/jpeg");
					mMimeMaps.put("bmp", "image/bmp");
					mMimeMaps.put("gif", "image/gif");
					mMimeMaps.put("ico", "image/ico");
					mMimeMaps.put("tif", "image/tiff");
					mMimeMaps.put("tiff", "image/tiff");
					mMimeMaps.put("cur", "image/ico");
					
					mMimeMaps.put("txt", "text/plain");
					mMimeMaps.put("html", "text/html");
					mMimeMaps.put("htm", "text/html");
					
					mMimeMaps.put("doc", "application/msword");
					mMimeMaps.put("docx", "application/msword");
					mMimeMaps.put("pdf", "application/pdf");
				}
				
				String mimeType = mMimeMaps.get(fileName.substring(index+1));
				return mimeType == null ? "application/octet-stream" : mimeType;
			}
		}
	}
	
	/**
	 * 用来获取http响应内容
	 * @param resp
	 * @return
	 */
	public static String readFromInputStream(HttpResponse resp) {
		InputStream inputSteam;
		try {
			// Callers must pass a response with a non-null entity, as toResourceException checks;
			// null is returned only when the content stream can't be opened.
			inputSteam = resp.getEntity().getContent();
		} catch (IOException e) {
			LogHandler.w(TAG, "String readFromInputStream(HttpResponse resp) IOException 读取内容"+e.getMessage());
			return null;
		} 

		StringBuilder sb = new StringBuilder();
		// Uses the platform default charset, and lines are joined without their line breaks, so
		// "a\nb" comes back as "ab".
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputSteam));
		String line;
		
		try {
			while ((line = reader.readLine()) != null) {
				LogHandler.d(TAG, "line is == " + line);
				sb.append(line);
			}
		} catch (IOException e) {
			// A read failure is logged and the lines read so far are still returned.
			LogHandler.w(TAG, "String readFromInputStream(HttpResponse resp) IOException" + e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				LogHandler.w(TAG, "String readFromInputStream(HttpResponse resp) IOException" + e.getMessage());
			}
		}
		
		return sb.toString();
	}

	
	/**
	 * With a response, its HTTP status code becomes the Status; without one, the exception subtype
	 * picks a timeout, connection-failed or unknown connector status. The original exception is
	 * kept as the cause.
	 */
	public static ResourceException toResourceException(PerformException performException){
		int statusCode = 0;
		Status status;
		HttpResponse resp = performException.getResponse();
		if(resp != null){
			StatusLine statusLine = resp.getStatusLine();
			statusCode = statusLine.getStatusCode();
			status = new Status(statusCode);
			LogHandler.d(TAG, "Http状态码为：" + status.getCode());
		} else {
			if(performException instanceof TimeoutException) {
				status = Status.CONNECTOR_ERROR_NETWORK_CONNECTION_TIMEOUT;
				
			} else if(performException instanceof NoConnectionException) {
				status = Status.CONNECTOR_ERROR_NETWORK_CONNECTION_FAILED;
				
			} else {
				status = Status.CONNECTOR_ERROR_UNKNOWN;
			}
			LogHandler.d(TAG, "状态码为：" + status.getCode());
		}
		
		ExtraErrorInfo extraErrorInfo = null;
		// The body is read only for client or server error statuses and only when an entity
		// exists; connector statuses have no response, so they carry no extra info.
		if((Status.isClientError(status.getCode()) || Status.isServerError(status.getCode())) && resp != null && resp.getEntity() != null){
			String tempStr = readFromInputStream(resp);
			extraErrorInfo = ExtraErrorInfo.toObject(tempStr);
		}
		
		ResourceException resourceException = new ResourceException(status);
		resourceException.setExtraErrorInfo(extraErrorInfo);
		resourceException.initCause(performException);
		
		return resourceException;
	}

	@SuppressWarnings("deprecation")
	public static String turnCookieListToString(List<NameValuePair> ck2SendServer) {
		if(ck2SendServer == null || ck2SendServer.size() == 0) return null;
		
		StringBuilder sb = new StringBuilder();
		for (NameValuePair ck : ck2SendServer) {
			sb.append(ck.getName()).append("=");
			sb.append(ck.getValue()).append(";");
		}
		
		if(sb.charAt(sb.length()-1) == ';') sb.deleteCharAt(sb.length()-1);
		
		return sb.toString();
	}
	
	/**
	 * 将一个对象转换为JSON格式的字符串
	 * @param postEntity
	 * @return
	 */
	public static String turnObjectToJsonParams(Object postEntity) throws ResourceException {
		JsonConverter converter = new JsonConverter();
		return converter.toJson(postEntity);
	}
	
	
	/**
	 * Null input and any parse failure both give null; otherwise top-level keys map to org.json
	 * values, so nested objects stay JSONObject instances.
	 */
	public static Map<String, Object> turnJsonStringToMap (String jsonParams) {
		if (jsonParams == null) {
			return null;
		}
		Map<String, Object> temp = new HashMap<String, Object>();
		try {
			JSONObject jsonObject = new JSONObject(jsonParams);
			Iterator iterator = jsonObject.keys();
			while(iterator.hasNext()){
				String key = iterator.next().toString();
				temp.put(key, jsonObject.get(key));
			}
		} catch (JSONException e) { 
			Logger.w(TAG, e.getMessage());
			return null;
		} 
		
		return temp;
	}
	
	/**
	 * 将Map类型转换为JSON格式的String
	 * @param entity
	 * @return
	 */
	public static String turnMapToJsonParams(Map<String, String> entity){
		// Values are put as strings, so a value "1" stays the JSON string "1", not a number.
		JSONObject jsonObj = new JSONObject(entity);
		return jsonObj.toString();
	}
	
	/**
	 * 将字符串转换为对象
	 * @param str
	 * @param cls
	 * @return
	 * @throws ResourceException
	 */
	public static <T> T stringToObj(String str, Class<T> cls) throws ResourceException {
		if(str == null || cls == null) return null;
		
		T ret = new JsonConverter().toObject(str, cls);
		return ret;
	}
	
	/**
	 * 将字符串转换为对象
	 * @param str
	 * @param converter
	 * @return
	 * @throws ResourceException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T stringToObj(String str, IJsonConverter converter) throws ResourceException {
		// Unlike the Class overload, a null result for non-empty input counts as a conversion
		// failure and is thrown; an empty string may still yield null.
		if(str == null || converter == null) return null;
		
		T ret = (T) converter.toObject(str);
		if(!str.equals("") && ret == null){
			throw ResourceException.createJsonConvertException(str, null);
		}
		
		return ret;
	}	
	
	/**
	 * 得到JSON格式化数据发送包
	 * @param mParamsString
	 * @param mPostEntity
	 * @param mPostParam
	 * @return
	 */
	public static TypedOutput getJsonTypedOutput(String mParamsString, Object mPostEntity, Map<String, String> mPostParam) throws ResourceException {
		// Priority is raw string, then entity, then map; with all three null the body is an empty
		// JSON string.
		String jsonString ="";
		if (mParamsString != null) {
			jsonString = mParamsString;
		} else if (mPostEntity != null) {
			jsonString = turnObjectToJsonParams(mPostEntity);
		} else if(mPostParam != null) {
			jsonString = turnMapToJsonParams(mPostParam);
		}
		
		TypedJson body = new TypedJson(jsonString);
		
		return body;
	}
	
	/**
	 * 得到FORM格式化数据发送包
	 * @param mParamsString
	 * @param mPostEntity
	 * @param mPostParam
	 * @return
	 */
	public static TypedOutput getFormTypedOutput(String mParamsString, Object mPostEntity, Map<String, String> mPostParam) {
		TypedFormUrlEncoded body = new TypedFormUrlEncoded();
		// Uses the same priority as the JSON builder, and with all three null the form is empty. A
		// raw string must be a JSON object whose top-level keys become form fields; a malformed
		// one throws IllegalArgumentException rather than ResourceException.
		if (mParamsString != null) {
			ObjectMapper mapper = new ObjectMapper();
			@SuppressWarnings("unchecked")
			Map<String, String> temp;
			boolean isError = false;
			try {
				temp = mapper.readValue(mParamsString, Map.class); 
			} catch (IOException e) {
				LogHandler.w(TAG, "TypedOutput genTypedOutput() IOException "+e.getMessage());
				isError = true;
				temp = null;
			}
			
			if(isError){
				throw new IllegalArgumentException("mParamsString 格式不正确");
			}
			for (String key : temp.keySet()) {
				body.addParam(key, temp.get(key));
			}
		} else if(mPostEntity != null) {
			Map<String, String> temp = turnObjToMap(mPostEntity);
			for (String key : temp.keySet()) {
				body.addParam(key, temp.get(key));
			}
		} else if(mPostParam != null) {
			for (String key : mPostParam.keySet()) {
				body.addParam(key, mPostParam.get(key));
			}
		}
		
		return body;
	}
	
	/**
	 * 根据参数类型不同，生成不让的typedoutput
	 * @param pType
	 * @param mParamString
	 * @param mPostEntity
	 * @param mPostParam
	 * @param mFilesParam
	 * @return
	 */
	public static TypedOutput genTypedOutput(ParamsType pType, String mParamString, Object mPostEntity, 
			Map<String, String> mPostParam, Map<String, File> mFilesParam)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, ResourceException {
		TypedOutput body = null;
		
		// Any non-null file map forces multipart whatever pType is: files are added first, then
		// mPostParam values as string parts, and the raw string and entity are not sent.
		if (mFilesParam != null) {
			TypedMultipart typedMultipart = new TypedMultipart();
			for (String key : mFilesParam.keySet()) {
				File tempFile = mFilesParam.get(key);
				// The part's MIME type comes from the file name extension only.
				String mimetype = ClientResourceUtils.mimeTypeForFileName(tempFile.getName());
				typedMultipart.addPart(key, new TypedFile(mimetype, tempFile));
			}

			if (mPostParam != null) {
				for (String key : mPostParam.keySet()) {
					TypedString string_part = new TypedString(mPostParam.get(key));
					typedMultipart.addPart(key, string_part);
				}
			}

			body = typedMultipart;
		} else {
            switch(pType) {
            case JSON:
            	body = getJsonTypedOutput(mParamString, mPostEntity, mPostParam);
            	break;
            case FORM:
            	body = getFormTypedOutput(mParamString, mPostEntity, mPostParam);
            	break;
            // Parameter types other than JSON and FORM leave the body null.
            default:
            	break;
			}
		}

		return body;
	}
	
	/**
	 * Filled on the first call of mimeTypeForFileName that reaches a file name with a dot.
	 */
	private static Map<String, String> mMimeMaps = null;
	
	private static Map<String, String> mLangMap = null;
	
	/**
	 * Built lazily on first use; only zh, in and th have entries.
	 */
	private static Map<String, String> getLangMap() {
		if (mLangMap == null) {
			mLangMap = new HashMap<String, String>();
			mLangMap.put("zh", "zh-CN");
			mLangMap.put("in", "id");
			mLangMap.put("th", "th");
		}
		
		return mLangMap;
	}
	
	
	/**
	 * 根据本地语言生成 accept_language
	 * @return
	 */
	public static String getMafAcceptLanguage() {
		Locale locale = Locale.getDefault();
		String lang = locale.getLanguage();
		
		return getMafAcceptLanguage(lang);
	}
	

	/**
	 * 根据本地语言生成 accept_language
	 * @param lang
	 * @return
	 */
	public static String getMafAcceptLanguage(String lang) {
		// Codes without an entry map to "en": "zh" gives "zh-CN", "in" gives "id", "fr" gives
		// "en".
		if (getLangMap().containsKey(lang)) {
			lang = getLangMap().get(lang);
		} else {
			lang = Locale.ENGLISH.toString();
		}
		
		return lang;
	}
	
	/**
	 * 返回请求的用户代理，举例如下：
	 * chatroomweb/1.0 1 (HTC Desire S;10)
	 * 其中：app名称/app版本号 app内部版本号 (手机型号;SDK版本号)
	 * @param context
	 * @return
	 */
	public static String getMafUserAgent(Context context){
		// Builds "label/versionName versionCode (model;sdk)" with the app label URL-encoded, so
		// "My App" becomes "My+App"; any failure is logged and yields an empty string.
		String agent = "";
		try{
			String labelName = URLEncoder.encode(context.getString(context.getApplicationInfo().labelRes));
			int versionCode = Tools.getVersionCode(context);
			String versionName = Tools.getVersionName(context);
			agent = String.format("%s/%s %d (%s;%d)", 
					labelName, 
					versionName, 
					versionCode,
					android.os.Build.MODEL, 
					android.os.Build.VERSION.SDK_INT);
		}catch(Exception e){
			Logger.e(TAG, "getMafUserAgent:"+e.getMessage());
		}
		return agent;
	}
}
