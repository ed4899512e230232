/*
 * Builds and runs a single HTTP request and keeps its response for later reads. A caller sets the
 * URL, query fields, headers, a JSON field set or a raw body string, and upload files or Bitmaps.
 * exec then builds a ClientResource in getHttpRequest, adds headers in prepareHeader, sends
 * through handelRequest, records the status or a ResourceException, and deletes any temporary
 * upload files. Text placeholders written as ${id} and registered with bindArgument are filled in
 * by replaceStringWithArg wherever URL, query values, body text or identifier strings are
 * produced. Response text and its parsed Json2Std form are cached lazily and cleared at the start
 * of each exec.
 */
package com.nd.smartcan.datalayer.network;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.language.JsonUtils;
import com.nd.smartcan.commons.util.language.StringUtils;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ExtraErrorInfo;
import com.nd.smartcan.core.restful.IHttpClientInterface;
import com.nd.smartcan.core.restful.ParamsType;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.core.restful.Status;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds the settings of one request plus the state of its last send; calling exec
 * again reuses the same URL, fields and bindings and overwrites the status, response and caches.
 */
@SuppressWarnings("UnusedDeclaration")
public class HttpWrapper implements IHttpClientInterface {

    ///////////////////////////////////////////////////////////////////////
    //  HttpWrapper private data
    //
    ///////////////////////////////////////////////////////////////////////
    private static final String HTTP_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded; charset=utf-8";
    private static final String HTTP_CONTENT_TYPE_JSON = "application/json; charset=utf-8";

    /**
     * Query fields, created on first addGetField; being a HashMap, the order of the joined pairs
     * follows hash order, not insertion order.
     */
    private Map<String, String> mGetParam;
    /**
     * Extra headers, copied onto the resource in getHttpRequest and again in prepareHeader.
     */
    private HashMap<String, String> mHeaders = new HashMap<String, String>();
    /**
     * Last response received; stays null until a send returns one, and keeps the previous response
     * when a later send throws.
     */
    private HttpResponse mRawResponse;
    /**
     * Only stored and returned here; no request step in this class invokes it.
     */
    private WrapperCallback mCompleteBlock;
    private HttpEntity mEntity = null;
    /**
     * -1 before any request, reset to 0 at the start of each exec (and left at 0 if the send
     * throws), otherwise the received status code.
     */
    private int mHttpStatus = -1;
    /**
     * Entries are file path strings or Bitmaps; uploadFile appends to this list and the key list
     * together, so index i of one matches index i of the other.
     */
    private List<Object> mUploadFile = null;
    private List<String> mUploadFileKey = null;
    /**
     * PNG files written for Bitmap uploads; exec deletes and clears them in its finally block
     * after every send.
     */
    private List<File> mTempFiles = new ArrayList<File>();
    /**
     * Cached response text; null means not read yet, so exec and sendRequest reset it before a new
     * request.
     */
    private String mContentString = null;
    /**
     * URL actually sent, after placeholder substitution and with the query string appended.
     */
    private String mFinalUrl;
    private ClientResource mClientResource;
    /**
     * Read timeout in milliseconds; setTimeOut takes seconds and converts.
     */
    private int mTimeDelay = 60 * 1000; //1min
    /**
     * Keys are stored already wrapped, so bindArgument("uid", 5) stores "${uid}" and
     * replaceStringWithArg searches for that exact text.
     */
    private HashMap<String, Object> mBindMaps = null;
    /**
     * Body fields; they become the JSON body, the multipart fields of an upload, and the sorted
     * part of uniqueIdentifier.
     */
    private JSONObject mPostJson = new JSONObject();
    /**
     * Raw body text; when non-empty it is sent instead of mPostJson unless there are uploads.
     */
    private String mPostBodyString = null;
    private String mUrl = "";
    /**
     * Chooses ParamsType.JSON when true and ParamsType.FORM when false for the built resource.
     */
    private boolean mJsonPost = true;
    /**
     * Method used by sendRequest; set by setMethod and overwritten by each exec call.
     */
    private HTTP_Method mHTTPMethod = HTTP_Method.GET;
    /**
     * True after a non-2xx status or a ResourceException from the send; exec returns its negation.
     */
    private boolean mErrorFlag;
    private ResourceException mLastResourceException;
    /**
     * Parsed form of the response text, built on first getJson2Std call.
     */
    private Json2Std mJson2Std = null;
    /**
     * Extension-to-MIME table, filled on first use in mimeTypeForFileName.
     */
    private HashMap<String, String> mMimeMaps;


    ///////////////////////////////////////////////////////////////////////
    //  HttpWrapper types
    //
    ///////////////////////////////////////////////////////////////////////

    public enum HTTP_Method {
        /**
         * GET or POST method.
         */
        DEPRECATED_GET_OR_POST(-1), // Obsolete

        /**
         * The GET method means retrieve whatever information (in the form of an
         * entity) is identified by the Request-URI.
         */
        GET(0),
        /**
         * The POST method is used to request that the origin server accept the
         * entity enclosed in the request as a new subordinate of the resource
         * identified by the Request-URI in the Request-Line.
         */
        POST(1),
        /**
         * The PUT method requests that the enclosed entity be stored under the
         * supplied Request-URI.
         */
        PUT(2),
        /**
         * The DELETE method requests that the origin server deletes the resource
         * identified by the Request-URI.
         */
        DELETE(3),
        /**
         * The HEAD method retrieves whatever information (in the form of an
         * entity) is identified by the Request-URI.
         */
        HEAD(4),
        /**
         * The OPTIONS method requests information about the communication options
         * available on the request/response chain identified by the
         * Request-URI.
         */
        OPTIONS(5),
        /**
         * The TRACE method is used to invoke a remote, application-layer loop-
         * back of the request message.
         */
        TRACE(6),

        /**
         * The int value of each constant is what exec passes to handelRequest to select the
         * method.
         */
        PATCH(7);

        private int intValue;
        /**
         * Lookup from int value to constant, filled from the enum constructor as each constant is
         * created.
         */
        private static SparseArray<HTTP_Method> mappings;

        /**
         * An enum constructor may not read a non-constant static field directly, so the map is
         * reached through this method and created on the first constant's construction.
         */
        private static synchronized SparseArray<HTTP_Method> getMappings() {
            if (mappings == null) {
                mappings = new SparseArray<HTTP_Method>();
            }
            return mappings;
        }

        HTTP_Method(int value) {
            intValue = value;
            getMappings().put(value, this);
        }

        public int getValue() {
            return intValue;
        }

        /**
         * Returns null for a value with no constant, e.g. forValue(8); forValue(-1) gives
         * DEPRECATED_GET_OR_POST.
         */
        public static HTTP_Method forValue(int value) {
            return getMappings().get(value);
        }
    }

    public interface WrapperCallback {
        void callBack(HttpWrapper pThis);
    }

    /**
     * @param url       url
     * @param jsonPost  是否json提交
     */
    public HttpWrapper(String url, boolean jsonPost) {
        mUrl = url;
        mJsonPost = jsonPost;
    }

    /**
     * @param result    url包含参数
     * @param jsonPost  是否json提交
     */
    public HttpWrapper(URI result, boolean jsonPost) {
        mUrl = result.getScheme() + "://" + result.getHost() + result.getRawPath()
                + (result.getRawQuery() != null ? "?" + result.getRawQuery() : "");
        Logger.d(HttpWrapper.class, mUrl);
        mJsonPost = jsonPost;
    }

    public HttpWrapper(Map<String, Object> request, boolean jsonPost) {
        // Expects the map keys "url" and "param"; the "param" map is copied into a new JSONObject
        // as the body fields.
        mUrl = (String) request.get("url");
        Map<String, Object> params = (Map<String, Object>) request.get("param");
        HttpWrapper.this.setPostJSONObject(params);
        mJsonPost = jsonPost;
    }

    public HttpWrapper(Map<String, Object> request) {
        this(request, true);
    }

    public HttpWrapper(URI result) {
        this(result, true);
    }

    public HttpWrapper(String Url) {
        this(Url, true);
    }

    public void setJsonPost(boolean jsonPost) {
        mJsonPost = jsonPost;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Seconds in, milliseconds stored: 30 gives 30000.
     */
    public void setTimeOut(int timeOut) {
        mTimeDelay = timeOut * 1000;
    }

    public void addHeader(String key, String value) {
        mHeaders.put(key, value);
    }

    public void addHeader(Map<String, String> header) {
        mHeaders.putAll(header);
    }

    /**
     * Needs a prior send that produced a response, since mRawResponse is dereferenced without a
     * null check.
     */
    public Header[] getResponseHeader(String key) {
        return mRawResponse.getHeaders(key);
    }

    public void bindArgument(String vId, Object vString) {
        if (mBindMaps == null) {
            mBindMaps = new HashMap<String, Object>();
        }

        // Re-binding the same id replaces its value; the value type decides how it is inserted in
        // replaceStringWithArg.
        mBindMaps.put("${" + vId + "}", vString);
    }

    public void delBindArgument(String vId) {
        if (mBindMaps != null) {
            mBindMaps.remove("${" + vId + "}");
        }
    }

    /**
     * Turns content into text (Map as JSON object, List as JSON array, anything else by toString)
     * and then replaces every bound placeholder found in that text.
     */
    private String replaceStringWithArg(Object vContent) {
        String ss = "";

        if (vContent instanceof Map) {
            JSONObject jsonObject = new JSONObject((Map) vContent);
            ss = jsonObject.toString();
        } else if (vContent instanceof List) {
            JSONArray jsonArray = new JSONArray((List) vContent);
            ss = jsonArray.toString();
        } else {
            ss = vContent.toString();
        }

        // Skips the scan when nothing is bound or the text holds no "${", returning the plain
        // text.
        if ((mBindMaps == null) || (mBindMaps.size() == 0) || (!ss.contains("${"))) {
            return ss;
        }

        // Bindings are applied in HashMap order, so a bound value that itself contains a
        // placeholder may or may not be replaced by a later binding.
        Iterator<String> iterator = mBindMaps.keySet().iterator();

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object obj = mBindMaps.get(key);

            if (obj instanceof String) {
                String value = (String) obj;
                ss = ss.replace(key, value);
            } else if (obj instanceof Number) {
                ss = ss.replace(key, obj.toString());
            } else if (obj instanceof Map) {
                try {
                    String value = JsonUtils.map2jsonStr((Map) obj);
                    // The quoted placeholder is replaced first so JSON text gets a real object:
                    // {"a":"${m}"} with m bound to {k=1} becomes {"a":{"k":1}}; bare occurrences
                    // are replaced afterwards.
                    ss = ss.replace("\"" + key + "\"", value).replace(key, value);
                } catch (Exception e) {
                    Logger.w(HttpWrapper.class, "convert bind map value to string failed for " + key);
                }
            } else if (obj instanceof List) {
                try {
                    String value = JsonUtils.list2jsonStr((List) obj);
                    ss = ss.replace("\"" + key + "\"", value).replace(key, value);
                } catch (Exception e) {
                    Logger.w(HttpWrapper.class, "convert bind list value to string failed for " + key);
                }
            } else {
                // Values of other types leave their placeholder in the text.
                Logger.w(HttpWrapper.class, "unsupport bind value type for " + key);
            }
        }

        return ss;
    }

    /**
     * Returns null when method is null or building the body throws, in which case exec returns
     * false before touching status, error flag or response.
     */
    protected ClientResource getHttpRequest(HTTP_Method method) {
        ClientResource resource = null;

        if (method == null) {
            Logger.w(HttpWrapper.class,
                    "HTTPMethod can not be null ");
            return null;
        }


        mHTTPMethod = method;

        // Placeholders in the URL are filled before the query string is appended, so bound values
        // there are not URL-encoded.
        String url = replaceStringWithArg(mUrl);

        String params = makeGetString();

        //组装get参数
        if (!StringUtils.isEmpty(params)) {
            if (!url.contains("?")) {
                url += "?" + params;
            } else {
                url += "&" + params;
            }
        }

        mFinalUrl = url;

        resource = new ClientResource(mFinalUrl);
        resource.setParamsType(mJsonPost ? ParamsType.JSON : ParamsType.FORM);
        // The bindings are also handed to the resource.
        resource.bindArgument(mBindMaps);


        Iterator<String> it = mHeaders.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            resource.addHeader(key, mHeaders.get(key));
        }

        resource.setReadTimeout(mTimeDelay);

        try {

            // Only POST gets a body from this class, and only when JSON fields, a raw string or
            // uploads exist; PUT, PATCH and DELETE are sent without one here.
            if (method == HTTP_Method.POST) {
                // create entity
                if ((mPostJson.length() > 0) || (!StringUtils.isEmpty(mPostBodyString))
                        || ((mUploadFile != null) && mUploadFile.size() > 0)) {
                    Logger.i(HttpWrapper.class, "url:post request ");
                    makeHttpEntity(resource);
                }
            }
        } catch (Exception e) {
            // Any failure while building the body discards the whole resource.
            Logger.w(HttpWrapper.class, "getHttpRequest " + e.getMessage());
            resource = null;
        }

        return resource;
    }

    public HTTP_Method getMethod() {
        return mHTTPMethod;
    }

    /**
     * HEAD, OPTIONS, TRACE and DEPRECATED_GET_OR_POST fall through to the "POST" default.
     */
    public String getMethodString() {
        String ss = "POST";

        if (mHTTPMethod == HTTP_Method.GET) {
            ss = "GET";
        } else if (mHTTPMethod == HTTP_Method.POST) {
            ss = "POST";
        } else if (mHTTPMethod == HTTP_Method.PUT) {
            ss = "PUT";
        } else if (mHTTPMethod == HTTP_Method.PATCH) {
            ss = "PATCH";
        } else if (mHTTPMethod == HTTP_Method.DELETE) {
            ss = "DELETE";
        }

        return ss;
    }

    public String getFinalUrl() {
        return mFinalUrl;
    }

    /**
     * Writes to mClientResource, so it must run after getHttpRequest has set it; adds a fixed
     * browser-like User-Agent before the caller's headers.
     */
    protected void prepareHeader() {
        //创建http协议头

        //可以模拟成浏览器的访问
        mClientResource.addHeader(
                "User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.104 Safari/537.36");

        Iterator<String> it = mHeaders.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            mClientResource.addHeader(key, mHeaders.get(key));
        }
    }

    /**
     * The path is stored as given and only turned into a File when the multipart body is built.
     */
    public void uploadFile(String filePath, String key) {
        if (mUploadFile == null) {
            mUploadFile = new ArrayList<Object>();
        }

        mUploadFile.add(filePath);

        if (mUploadFileKey == null) {
            mUploadFileKey = new ArrayList<String>();
        }

        mUploadFileKey.add(key);
    }

    public void uploadFile(Bitmap bitmap, String key) {
        if (mUploadFile == null) {
            mUploadFile = new ArrayList<Object>();
        }

        mUploadFile.add(bitmap);

        if (mUploadFileKey == null) {
            mUploadFileKey = new ArrayList<String>();
        }

        mUploadFileKey.add(key);
    }

    public boolean get() {
        return exec(HTTP_Method.GET);
    }

    public boolean delete() {
        return exec(HTTP_Method.DELETE);
    }

    public boolean post() {
        return exec(HTTP_Method.POST);
    }

    /**
     * Reads only the stored status, so -1 before any request and 0 after a send that threw both
     * give false.
     */
    public boolean success() {
        return ((mHttpStatus >= 200) && (mHttpStatus < 299));
    }

    public int getStatusCode() {
        return mHttpStatus;
    }

    /**
     * Returns null when there are no fields; otherwise the substituted JSON text as a UTF-8
     * entity, or null if creating the entity fails.
     */
    protected StringEntity getPostJsonEntity() {
        StringEntity rEntity = null;

        if (mPostJson.length() == 0) {
            return rEntity;
        }

        String param = replaceStringWithArg(mPostJson.toString());
        Logger.i(HttpWrapper.class, "post body=" + param);

        try {
            rEntity = new StringEntity(param, HTTP.UTF_8);
        } catch (Exception e) {
            Logger.w(HttpWrapper.class, "UnsupportedEncodingException thows:" + e.getMessage());
        }

        return rEntity;
    }

    /**
     * Each top-level value goes through replaceStringWithArg, so a nested object or array becomes
     * its JSON text inside one form field.
     */
    @SuppressWarnings("unchecked")
    protected UrlEncodedFormEntity getPostFormEntity() {
        UrlEncodedFormEntity rEntity = null;

        if (mPostJson.length() == 0) {
            return rEntity;
        }

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Iterator<String> keys = mPostJson.keys();

        try {
            while (keys.hasNext()) {
                String key = keys.next();
                String value = replaceStringWithArg(mPostJson.get(key));
                params.add(new BasicNameValuePair(key, value));
            }
        } catch (JSONException e) {
            // The JSONException is rethrown unchanged although this method declares none.
            throw sneakyThrow(e);
        }

        try {
            rEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
        } catch (UnsupportedEncodingException e) {
            Logger.w(HttpWrapper.class, "UnsupportedEncodingException thows:" + e.getMessage());
        }

        return rEntity;
    }

    /**
     * Precedence is uploads, then the raw body string, then JSON fields; uploads are chosen
     * whenever the list exists, even if empty, and then the raw string is not sent.
     */
    private void makeHttpEntity(ClientResource resource) {
        //创建Entity
        if (mUploadFile != null) {
            makeUploadRequest(resource);
        } else if (!StringUtils.isEmpty(mPostBodyString)) {
            String body = replaceStringWithArg(mPostBodyString);
            Logger.i(HttpWrapper.class, "post body=" + body);
            resource.addField(body);
        } else if (mPostJson.length() != 0) {
            String post = replaceStringWithArg(mPostJson.toString());
            resource.addField(post);
        }
    }

    /**
     * Runs the full request cycle and returns true for a 2xx status; exceptions other than
     * ResourceException from the send propagate after the temporary files are deleted.
     */
    protected boolean exec(HTTP_Method method) {
        Logger.d(getClass(), "exec start");

        mClientResource = getHttpRequest(method);

        if (mClientResource == null) {
            return false;
        }

        prepareHeader();

        // Status and caches are cleared before sending so reads after a failed send don't return
        // the previous response text.
        mHttpStatus = 0;
        mContentString = null;
        mJson2Std = null;

        try {
            // Added after prepareHeader, on top of the caller's headers.
            mClientResource.addHeader("Accept", "application/json");

            // The enum's int value selects the HTTP method inside ClientResource.
            mRawResponse = mClientResource.handelRequest(method.getValue());

            mHttpStatus = mRawResponse.getStatusLine().getStatusCode();

            if ((mHttpStatus >= 200) && (mHttpStatus < 300)) {
                mErrorFlag = false;
            } else {
                // Non-2xx responses are turned into an exception object here too, so
                // getLastException reports both thrown and status-based failures.
                mLastResourceException = toResourceException(mHttpStatus, null);
                mErrorFlag = true;
            }
        } catch (ResourceException e) {
            mLastResourceException = e;
            mErrorFlag = true;
            Logger.w(getClass(), "exec end, e=" + e.getMessage());
        } finally {
            // Runs on every path, so Bitmap temp files never outlive one send.
            for (File temp : mTempFiles) {
                temp.delete();
            }
            mTempFiles.clear();
        }

        Logger.d(getClass(), "exec end");

        return (!mErrorFlag);
    }

    /**
     * Wraps a status in a ResourceException and, for error statuses with a body, attaches the
     * server's error info parsed from the response text.
     */
    private ResourceException toResourceException(int httpStatus, Exception e) {
        final Status status = new Status(httpStatus);
        // Matches 400 through 498 and 500 through 598 with a response entity; reading the text
        // here caches it in mContentString, so later getResponseString calls return the same text.
        ExtraErrorInfo extraErrorInfo = (httpStatus >= 400 && httpStatus < 499 || httpStatus >= 500 && httpStatus < 599) && mRawResponse != null && mRawResponse.getEntity() != null
                ? ExtraErrorInfo.toObject(getResponseString())
                : null;
        ResourceException ex = new ResourceException(status);
        ex.setExtraErrorInfo(extraErrorInfo);
        ex.initCause(e);
        return ex;
    }


    public ResourceException getLastException() {
        return mLastResourceException;
    }

    /**
     * Falls back to application/octet-stream when the name has no dot or an unknown extension.
     */
    protected String mimeTypeForFileName(String name) {
        String rMime = "";

        if (mMimeMaps == null) {
            mMimeMaps = new HashMap<String, String>();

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

        int pos = name.lastIndexOf(".");

        if (pos == -1) {
            rMime = "application/octet-stream";
        } else {
            // The extension is everything after the last dot and the lookup is case-sensitive:
            // "photo.jpg" gives image/jpeg, "a.PNG" and "a.tar.gz" give application/octet-stream.
            String ext = name.substring(pos + 1);
            rMime = mMimeMaps.get(ext);

            if (rMime == null) {
                rMime = "application/octet-stream";
            }
        }

        return rMime;
    }

    protected void makeUploadRequest(ClientResource resource) {

        // A random UUID makes a new boundary for each request; it is set in the Content-Type
        // header.
        String boundary = "--www.sample.example--" + UUID.randomUUID().toString();

        resource.addHeader("Connection", "Keep-Alive");
        resource.addHeader("Content-Type", "multipart/form-data;boundary=" + boundary);

        // All JSON body fields are handed over as one object next to the file parts.
        if (mPostJson.length() != 0) {

            resource.addField(mPostJson);
        }

        if (mUploadFile != null) {
            for (int i = 0; i < mUploadFile.size(); ++i) {
                Object aObj = mUploadFile.get(i);
                File file = null;
                String name = null;
                // A Bitmap is first written as PNG to a temporary file named from the current
                // milliseconds, and that file is the part sent.
                if (aObj instanceof Bitmap) { //图片

                    name = String.valueOf(System.currentTimeMillis()) + ".png";
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    BufferedOutputStream bos = null;
                    try {
                        file = new File(System.getProperty("java.io.tmpdir"), name);
                        // Registered before writing so exec deletes the file even when compressing
                        // fails partway.
                        mTempFiles.add(file);
                        bos = new BufferedOutputStream(new FileOutputStream(file));
                        ((Bitmap) aObj).compress(Bitmap.CompressFormat.PNG, 100, bos);
                        bos.flush();
                    } catch (FileNotFoundException e) {
                        Logger.w(getClass(), e.getMessage() + "");
                        // A Bitmap that can't be written is skipped, so the request still goes out
                        // with the remaining parts.
                        file = null;
                    } catch (IOException e) {
                        Logger.w(getClass(), e.getMessage() + "");
                        file = null;
                    } finally {
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (IOException e) {
                                Logger.w(getClass(), e.getMessage() + "");
                            }
                        }
                    }
                } else {
                    // The part name is the last path segment; whether the file exists is not
                    // checked here.
                    String path = aObj.toString();
                    file = new File(path);
                    name = file.getName();
                }
                if (null != file) {
                    resource.addField(name, file);
                }

            }
        }

    }

    public boolean isError() {
        return mErrorFlag;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

    public HttpResponse getHttpResponse() {
        return mRawResponse;
    }

    /**
     * The result is cached until the next request clears it. It returns null when there is no response
     * and "" when reading fails.
     */
    public String getResponseString() {
        // A response whose header gives no charset gets ISO-8859-1 as the value logged below.
        Logger.d(getClass(), "getResponseString start");

        if (mContentString != null) {
            return mContentString;
        } else if (mRawResponse == null) {
            return null;
        }

        try {
            String charset = EntityUtils.getContentCharSet(mRawResponse.getEntity());

            if (StringUtils.isEmpty(charset)) {
                charset = HTTP.ISO_8859_1;
            }
            Logger.d(getClass(), "EntityUtils.getContentCharSet, charset =" + charset);
            // Reading the text consumes a streamed entity, so this and getResponseInputStream or
            // getResponseByte can only both succeed on a repeatable entity.
            mContentString = EntityUtils.toString(mRawResponse.getEntity(), (String) null);
            Logger.d(HttpWrapper.class, "EntityUtils.toString, content=" + mContentString);

        } catch (Exception e) {
            Logger.w(HttpWrapper.class, "getResponseString, e=" + e.getMessage());
            mContentString = "";
        }

        Logger.d(getClass(), "getResponseString end");

        return mContentString;
    }

    /**
     * Returns the entity's own stream, or null when there is no response or the content can't be
     * opened.
     */
    public InputStream getResponseInputStream() {
        InputStream input = null;

        if (mRawResponse != null) {
            try {
                input = mRawResponse.getEntity().getContent();
            } catch (IllegalStateException e) {
                Logger.w(getClass(), e.getMessage() + "");
            } catch (IOException e) {
                Logger.w(getClass(), e.getMessage() + "");
            }
        }

        return input;
    }

    /**
     * Copies the entity byte by byte into memory; returns null when there is no response or
     * reading fails.
     */
    public byte[] getResponseByte() {
        byte[] refStr = null;
        if (mRawResponse != null) {
            try {
                InputStream input = mRawResponse.getEntity().getContent();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int b;
                while ((b = input.read()) != -1) {
                    bos.write(b);
                }
                refStr = bos.toByteArray();
                bos.close();
            } catch (IllegalStateException e) {
                Logger.w(getClass(), e.getMessage() + "");
            } catch (IOException e) {
                Logger.w(getClass(), e.getMessage() + "");
            }
        }
        return refStr;
    }

    public String uniqueIdentifier() {
        return uniqueIdentifier(null);
    }

    /**
     * Builds a cache key from the resolved URL and query, with filtered parameters removed, plus
     * the body fields in sorted order and the raw body, then returns its MD5.
     */
    public String uniqueIdentifier(List<String> filters) {
        String refString = replaceStringWithArg(mUrl);

        String params = makeGetString();

        //组装get参数
        if (!StringUtils.isEmpty(params)) {
            if (!refString.contains("?")) {
                refString += "?" + params;
            } else {
                refString += "&" + params;
            }
        }

        if (filters != null) {
            Iterator<String> filterIt = filters.iterator();
            while (filterIt.hasNext()) {
                String key = filterIt.next() + "=[^&]*";
                Pattern p = Pattern.compile(key);
                Matcher m = p.matcher(refString);
                while (m.find()) {
                    String matchStr = m.group(0);
                    refString = refString.replace(matchStr, "");
                }
            }
        }

        // Calculate STD String
        if (mPostJson.length() != 0) {
            String[] keys = new String[mPostJson.length()];
            int i = 0;
            for (Iterator<?> it = mPostJson.keys(); it.hasNext(); ) {
                keys[i] = (String) it.next();
                i++;
            }
            Arrays.sort(keys, String.CASE_INSENSITIVE_ORDER);
            try {
                for (i = 0; i < keys.length; i++) {
                    if (filters != null && filters.contains(keys[i])) {
                        continue;
                    }
                    if (mPostJson.get(keys[i]) != null) {
                        refString += "&" + keys[i].toString() + "="
                                + replaceStringWithArg(mPostJson.get(keys[i]));
                    }
                }
            } catch (JSONException e) {
                Logger.w(HttpWrapper.class, "uniqueIdentifier encounter json error: "
                        + e.getMessage());
            }
        }
        if (!StringUtils.isEmpty(mPostBodyString)) {
            refString += "&" + replaceStringWithArg(mPostBodyString);
        }

        Logger.d(HttpWrapper.class, "uniqueIdentifier:"
                + refString);
        // The string is hashed as bytes in the platform default charset.
        return StringUtils.getMD5(refString.getBytes());
    }

    /**
     * Parses the response text on first use through getJson2Std.
     */
    public Map<String, Object> getRetrievedJson() {
        return getJson2Std().getResultMap();
    }

    public List<Object> getlRetrievedJson() {
        return getJson2Std().getResultArray();
    }

    /**
     * Cached until exec or sendRequest clears it, so it always matches the latest response text.
     */
    public Json2Std getJson2Std() {
        if (mJson2Std == null) {
            mJson2Std = new Json2Std(getResponseString());
        }

        return mJson2Std;
    }

    /**
     * Sends with the method chosen by setMethod, reads the response text into the cache, and
     * returns success() rather than the result of exec.
     */
    public boolean sendRequest() {
        mContentString = null;
        mJson2Std = null;

        String uri = getUrl();
        long stTime = System.currentTimeMillis();
        Logger.d(getClass(), "handleRequest start, uri="
                + uri);

        exec(mHTTPMethod);

        getResponseString();
        long endTime = System.currentTimeMillis();
        long timing = endTime - stTime;

        Logger.d(getClass(), "handleRequest end, time="
                + timing + "ms, uri=" + uri);

        return success();
    }

    /**
     * Unknown names such as "head" leave the current method unchanged.
     */
    public void setMethod(String method) {
        if (method.equalsIgnoreCase("get")) {
            mHTTPMethod = HTTP_Method.GET;
        } else if (method.equalsIgnoreCase("post")) {
            mHTTPMethod = HTTP_Method.POST;
        } else if (method.equalsIgnoreCase("put")) {
            mHTTPMethod = HTTP_Method.PUT;
        } else if (method.equalsIgnoreCase("patch")) {
            mHTTPMethod = HTTP_Method.PATCH;
        } else if (method.equalsIgnoreCase("delete")) {
            mHTTPMethod = HTTP_Method.DELETE;
        }

    }

    public void setMethod(HTTP_Method method) {
        if (method == null) {
            Logger.w(HttpWrapper.class,
                    "setMethod HTTPMethod can not be null ");
            return;
        }

        mHTTPMethod = method;

    }

    public WrapperCallback getCompleteBlock() {
        return mCompleteBlock;
    }

    public void setCompleteBlock(WrapperCallback completeBlock) {
        mCompleteBlock = completeBlock;
    }

    public void setPostEntity(HttpEntity vEntity) {
        mEntity = vEntity;
    }

    /**
     * Replaces all earlier body fields; the given object itself is held, so later addPostField
     * calls change the caller's object.
     */
    public void setPostJSONObject(JSONObject jo) {
        mPostJson = jo;
    }

    public void setPostJsonArray(JSONArray jaMap) {
    }

    public void addPostField(String key, JSONObject value) throws JSONException {
        mPostJson.put(key, value);
    }

    public void addPostField(String key, JSONArray value) throws JSONException {
        mPostJson.put(key, value);
    }

    public void addPostField(String key, String value) throws JSONException {
        mPostJson.put(key, value);
    }

    public void setPostString(String PostString) {
        mPostBodyString = PostString;
    }

    /**
     * Values may contain placeholders; they are substituted and then URL-encoded in makeGetString.
     */
    public void addGetField(String itemname, String itemvalue) {
        if (mGetParam == null) {
            mGetParam = new HashMap<String, String>();
        }

        mGetParam.put(itemname, itemvalue);
    }

    /**
     * Encodes each key and substituted value as UTF-8 and joins them with "&"; {q="a b"} gives
     * "q=a+b", and a pair whose encoding fails is left out.
     */
    private String makeGetString() {
        String value = "";

        if ((mGetParam == null) || (mGetParam.size() == 0)) {
            return value;
        }

        Iterator<String> iter = mGetParam.keySet().iterator();
        String field = "";

        while (iter.hasNext()) {
            String key = iter.next();

            try {
                field = URLEncoder.encode(key, HTTP.UTF_8) + "="
                        + URLEncoder.encode(replaceStringWithArg(mGetParam.get(key)), HTTP.UTF_8);
            } catch (UnsupportedEncodingException e) {
                Logger.w(getClass(), "" + e.getMessage());
                field = "";
            }

            if (!StringUtils.isEmpty(field)) {
                value = StringUtils.isEmpty(value) ? field : (value + "&" + field);
                field = "";
            }
        }

        return value;
    }

    public void addPostField(String fieldName, long value) throws JSONException {
        mPostJson.put(fieldName, value);
    }

    public void addPostField(String fieldName, int value) throws JSONException {
        mPostJson.put(fieldName, value);
    }

    /**
     * The list is wrapped as a JSONArray so it appears as a JSON array in the body.
     */
    public void addPostField(String fieldName, List<?> value) throws JSONException {
        JSONArray jo = new JSONArray(value);
        mPostJson.put(fieldName, jo);
    }

    /**
     * Copies the map into a new object, replacing all fields added earlier.
     */
    public void setPostJSONObject(Map<String, Object> jo) {
        mPostJson = new JSONObject(jo);
    }

    /**
     * Merges the map's top-level entries into the existing fields, overwriting equal keys; any
     * throwable is rethrown unchanged.
     */
    public void addPostDictionary(Map<String, Object> postDic) throws JSONException {
        try {
            JSONObject jo = new JSONObject(postDic);

            for (Iterator<?> it = jo.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                mPostJson.put(key, jo.get(key));
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Null or empty text is ignored; otherwise the parsed top-level map is merged like
     * addPostDictionary.
     */
    public void addPostJsonMap(String jsonString) throws JSONException {
        if (!StringUtils.isEmpty(jsonString)) {
            Json2Std json = new Json2Std(jsonString);
            Map<String, Object> maps = json.getResultMap();
            addPostDictionary(maps);
        }
    }

    /**
     * Same substituted JSON text that getHttpRequest sends as the body in JSON mode.
     */
    public String getPostFields() {
        String s = replaceStringWithArg(mPostJson.toString());

        return s;
    }

    // Rethrows any throwable, including checked exceptions, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable leaves here; the declared
        // return type lets callers write "throw sneakyThrow(e)" to end a branch.
        throw (T) thrown;
    }

}
