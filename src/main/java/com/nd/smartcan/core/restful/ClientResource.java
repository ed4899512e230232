/*
 * Builds and sends HTTP requests against one resource URI, which may hold ${key} placeholders. A
 * caller constructs it with that URI, then adds headers, cookies, body fields and placeholder
 * bindings, and finally calls get, post, put, patch or delete. The body-carrying verbs first turn
 * the stored parameters into a TypedOutput on the request. Every verb then goes through
 * handleRequestString, which times, logs and reads the response into text, and handleRequest,
 * which resolves the URI, attaches the Cookie header, runs the SecurityDelegate hooks and retries
 * failures the delegate asks to retry. Instance state persists across calls on the same object,
 * while global bindings and the default user agent are static and shared by every instance; typed
 * variants convert non-empty text and return null for empty text.
 */
package com.nd.smartcan.core.restful;

import android.text.TextUtils;

import com.nd.android.smartcan.network.NetworkClientOkImpl;
import com.nd.android.smartcan.network.NetworkRequest;
import com.nd.android.smartcan.network.exception.PerformException;
import com.nd.android.smartcan.network.mime.TypedOutput;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.security.SecurityDelegate;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;

/**
 *
 * HTTP客户端资源操作类，用于调用RESTful接口。
 *
 */
public class ClientResource {
    /**
     * Passed by the constructor to setConnectionTimeout, so each new instance starts with a 10000
     * ms connect timeout until a caller sets another positive value.
     */
    private static final int CONNECTION_TIMEOUT = 10000; // 连接超时时间 10s

    /**
     * Applied the same way through setReadTimeout; a non-positive override is ignored, so this
     * value stays in force.
     */
    private static final int READ_TIMEOUT = 60000; // 读取数据超时时间 1min

    private static final String TAG = "ClientResource";

    /** 最大重试次数 */
    public static final int DEFAULT_MAX_NUM_RETRIES = 0;
    /**
     * Caps the retry loop in handleRequest, which runs only when the SecurityDelegate answers a
     * failure with 1. With 5, one request is sent at most six times. This is separate from the
     * NetworkRequest retry policy set through setRetryAttempts.
     */
    public static final int MAX_RETRY_TIME = 5;

    /**
     * Returned by getMapValues for a null binding value, so a placeholder bound to null is removed
     * from the URI instead of becoming the text "null".
     */
    private static final String EMPTY_STRING = "";

    /**
     * Compared with the requested result class name, so passing String.class returns the raw
     * response text with no conversion.
     */
    private static final String STRING_TYPE = "java.lang.String";

    /**
     * Message of the IllegalArgumentException thrown by put, post and patch when building the
     * request body fails with a reflection exception.
     */
    private static final String CHANGE_TYPE_ERROR = "object 对象转型失败！";

    /**
     * 资源地址，不带有参数的URI，可包含 ${key} 占位符
     */
    private String mResourceURI;

    /**
     * 网络请求
     */
    private NetworkRequest mNetworkRequest;

    /**
     * 网络处理类
     */
    private NetworkClientOkImpl mNetworkClient;

    /** 默认USER_AGENT */
    private static String mDefaultUserAgent;

    /** 参数类型 */
    private ParamsType mParamsType = ParamsType.JSON;

    /** Form参数 */
    private Map<String, String> mParamsMap;

    /** JSON/XML参数 */
    private String mParamsString;

    /** 唯一写入的对象 */
    private Object mParamsObj;

    /** 新增并存的 上传Form文件 */
    private Map<String, File> mUploadFileMap;

    /** cookie */
    private List<NameValuePair> mCookies;

    /** 已加入请求头的Cookie */
    private Header mCookieHeader;

    /** 私域绑定参数集合 */
    private Map<String, Object> mBindMaps = new HashMap<>(1);

    /** 全局绑定参数集合 */
    private static ConcurrentHashMap<String, Object> sBindMaps = new ConcurrentHashMap<>(1);


    /**
     * constractor
     *
     * @param resourceURI
     *            资源标识符URI
     */
    public ClientResource(String resourceURI) {
        // The raw URI is kept with its placeholders. Each send resolves it again through getURI,
        // so bindings added after construction still take effect.
        mResourceURI = resourceURI;
        // 网络处理类
        mNetworkClient = new NetworkClientOkImpl();
        // 网络请求参数实体
        mNetworkRequest = NetworkRequest.url(mResourceURI);

        // Defaults go through the public setters: both timeouts are positive and pass the checks,
        // and retries start at DEFAULT_MAX_NUM_RETRIES on the request's retry policy.
        setConnectionTimeout(CONNECTION_TIMEOUT);
        setReadTimeout(READ_TIMEOUT);
        setRetryAttempts(DEFAULT_MAX_NUM_RETRIES);
        // 添加一些基础头信息
        addHeader("Accept-Language", ClientResourceUtils.getMafAcceptLanguage());
        // 如果设置了userAgent就添加
        if (!TextUtils.isEmpty(mDefaultUserAgent)) {
            // The static default user agent is read only here, so setDefaultUserAgent affects only
            // instances constructed after it is called.
            addHeader("User-Agent", mDefaultUserAgent);
        }
    }

    /** 已弃用，第二个参数不再使用 */
    @Deprecated
    public ClientResource(String resourceURI, String file) {
        // The second argument is ignored; the result is identical to the single-argument
        // constructor.
        this(resourceURI);
    }

    /**
     * 设置参数格式 Body
     */
    public final ClientResource setParamsType(ParamsType type) {
        // Read only when put, post or patch builds the body, so it must be set before those calls.
        // It has no effect on get or delete, which build no body here.
        mParamsType = type;
        return this;
    }

    /**
     * 设置参数格式 的键值对【Form/普通字符串】，最重要的一种类型，java中最常见，字段为key，值为value（表单提交，或者get请求）
     */
    public final ClientResource addField(String key, String value) {
        // The map is created lazily. Until a string field is added it stays null, and
        // genTypedOutput receives null for it.
        if (mParamsMap == null) {
            mParamsMap = new HashMap<String, String>();
        }
        // 判断 key或value不为null
        if (key != null && value != null) {
            // A pair with a null key or null value is silently dropped, and an existing key is
            // overwritten. Empty strings are kept, since only null is checked.
            mParamsMap.put(key, value);
        }
        return this;

    }

    /**
     * 设置参数格式 的键值对【Form/文件】(Multipart)
     */
    public final ClientResource addField(String name, File file) {
        if (mUploadFileMap == null) {
            mUploadFileMap = new HashMap<String, File>();
        }
        // No null check here. A repeated name replaces the earlier file. Files are kept apart from
        // string fields, and both maps go to genTypedOutput together.
        mUploadFileMap.put(name, file);
        return this;

    }

    /**
     * 设置参数格式 的键值对【Form/普通字符串】(Multipart)，最重要的一种类型，java中最常见，字段为key=value（表单提交，或者get请求）
     */
    public final ClientResource addField(Map<String, String> paramsMap) {
        if (mParamsMap == null) {
            mParamsMap = new HashMap<String, String>();
        }
        // paramsMap must not be null, because HashMap.putAll throws NullPointerException on null.
        // Unlike addField(key, value), entries with null values are copied as they are.
        mParamsMap.putAll(paramsMap);
        return this;
    }

    /**
     * 加入Rest对象 到 【Json/XML（字段为中文的Body请求）】
     */
    public final ClientResource addField(Object object) {
        // Only one body object is held, so a second call replaces the first. It stays stored after
        // a request and is sent again by later put, post or patch calls on this instance.
        mParamsObj = object;
        return this;
    }

    /**
     * 加入Rest对象 到 【Json/XML（字段为中文的Body请求）】
     */
    public final ClientResource addField(String string) {
        // Same single-slot rule as the body object: the last string wins, and it is kept for later
        // requests on this instance.
        mParamsString = string;
        return this;
    }

    /**
     * 指定最大重试次数，默认无重试
     *
     * @param retryAttempts
     */
    public final void setRetryAttempts(int retryAttempts) {
        // Acts on the NetworkRequest retry policy. It does not change MAX_RETRY_TIME, which caps
        // handleRequest's own delegate-driven loop.
        mNetworkRequest.getRetryPolicy().setMaxNumRetries(retryAttempts);
    }

    /**
     * 设置重试等待时间，单位毫秒
     *
     * @param retryDelay
     */
    public final void setRetryDelay(int retryDelay) {
        // Also stored on the request's retry policy. This class never reads it, so it does not
        // delay the delegate-driven retries in handleRequest.
        mNetworkRequest.getRetryPolicy().setRetryWaitTime(retryDelay);
    }

    /**
     * 设置连接超时时间，单位为毫秒，不大于0时忽略。
     *
     * @param ms
     *            超时时间。
     */
    public final void setConnectionTimeout(int ms) {
        // Zero or negative values leave the current timeout unchanged, so this setter cannot clear
        // or disable a timeout.
        if (ms > 0) {
            mNetworkRequest.timeoutMs(ms);
        }
    }

    /**
     * 设置读超时时间，单位为毫秒，不大于0时忽略。
     *
     * @param ms
     *            超时时间。
     */
    public final void setReadTimeout(int ms) {
        if (ms > 0) {
            mNetworkRequest.readTimeoutMs(ms);
        }
    }

    /**
     * deprecated 设置客户端自定义请求头信息
     *
     * @param name 自定义字段名称
     * @param value 自定义字段内容
     */
    @Deprecated
    public final void setCustomRequestHead(String name, String value) {
        addHeader(name, value);
    }

    /**
     * deprecated 设置客户端自定义的请求头信息。
     *
     * @param cookies
     *            自定义请求头列表。
     */
    @Deprecated
    public final void setCustomRequestHead(List<NameValuePair> cookies) {
        // Each pair becomes a header under its own name, not a joined Cookie header. Cookies meant
        // for the Cookie header go through setCookie.
        List<Header> _cookies = new ArrayList<>();
        for (NameValuePair mCookie : cookies) {
            BasicHeader header = new BasicHeader(mCookie.getName(), mCookie.getValue());
            _cookies.add(header);
        }

        // The converted list goes through addHeader(List), which passes it on with no empty-value
        // filtering.
        addHeader(_cookies);
    }

    /**
     * deprecated
     * @param headers
     */
    @Deprecated
    public final void setCustomRequestHeads(List<Header> headers) {
        addHeader(headers);
    }

    /**
     * 增加头信息
     * @param name
     * @param value
     */
    public final void addHeader(String name, String value) {
        // An empty name or value is ignored, so this overload cannot add a header with an empty
        // value, including the Accept-Language default if it resolves to empty.
        if (!ClientResourceUtils.isEmptyString(name) && !ClientResourceUtils.isEmptyString(value)) {
            // 临时增加Header信息
            mNetworkRequest.addHeader(name, value);
        }
    }

    public final void addHeader(List<Header> headers) {
        // Passed straight to the request with no checks, unlike the name/value overload.
        mNetworkRequest.addHeaders(headers);
    }

    /**
     * 获取所有请求头信息
     */
    public final List<Header> getHeader() {
        // Returns the request's own header list. handleRequest removes and adds the Cookie header
        // through this same list.
        return mNetworkRequest.getHeaders();
    }


    /**
     * 设置开发者传递的Cookie信息。 设置好的cookie在请求URI时加入到HTTP Header中。
     *
     * @param name
     *            Cookie名称。
     * @param value
     *            Cookie内容。
     */
    public final void setCookie(String name, String value) {
        // An empty name or value adds nothing. Otherwise the pair is wrapped in a one-element list
        // and merged by the list overload.
        if (!ClientResourceUtils.isEmptyString(name) && !ClientResourceUtils.isEmptyString(value)) {
            List<NameValuePair> cookies = new ArrayList<NameValuePair>(1);
            cookies.add(new NameValuePair(name, value));
            setCookie(cookies);
        }
    }

    /**
     * 设置开发者传递的Cookie信息。 设置好的cookie在请求URI时加入到HTTP Header中。
     *
     * @param cookies
     *            Cookie列表。
     */
    public final void setCookie(List<NameValuePair> cookies) {
        if (cookies != null && !cookies.isEmpty()) {
            if (mCookies == null) {
                mCookies = new ArrayList<NameValuePair>();
            }
            // Cookies accumulate across calls and are never removed. Setting the same name twice
            // keeps both pairs, and all pairs are joined into one Cookie header at each send.
            mCookies.addAll(cookies);
        }
    }

    /**
     * 绑定变量key-value，替换URI地址中 ${}的字符串
     *
     * @param key
     * @param value
     */
    public final void bindArgument(String key, Object value) {
        if (!ClientResourceUtils.isEmptyString(key)) {
            // Null values are allowed and resolve to an empty string in the URI. A repeated key
            // replaces the earlier value.
            mBindMaps.put(key, value);
        }
    }

    /**
     * 绑定变量Map，替换URI地址中 ${}的字符串
     *
     * @param argMap
     */
    public final void bindArgument(Map<String, Object> argMap) {
        if (argMap != null && !argMap.isEmpty()) {
            // Entries replace earlier bindings with the same key. Null values inside the map are
            // accepted, as in the single-key form.
            mBindMaps.putAll(argMap);
        }
    }

    /**
     * 绑定全局变量key-value，
     * 也就是说每个资源将有相同效果
     * 为每个资源加入一个默认值
     *
     * @param key
     * @param value
     */
    public static void bindGlobalArgument(String key, Object value) {
        if (!ClientResourceUtils.isEmptyString(key)) {
            // sBindMaps is a ConcurrentHashMap, which rejects a null value with
            // NullPointerException. Unlike the instance form, value must therefore be non-null.
            sBindMaps.put(key, value);
        }
    }

    /**
     * 为URI ${}占位符赋值
     * @param argMap
     */
    public static void bindGlobalArgument(Map<String, Object> argMap) {
        if (argMap != null && !argMap.isEmpty()) {
            // Also fails with NullPointerException if argMap holds a null key or value, since
            // ConcurrentHashMap accepts neither.
            sBindMaps.putAll(argMap);
        }
    }

    /**
     * 删除绑定的变量key
     * @param key
     */
    public final void delBindArgument(String key) {
        if (!ClientResourceUtils.isEmptyString(key)) {
            // Removes only this instance's binding. A global binding with the same key then fills
            // that placeholder instead.
            mBindMaps.remove(key);
        }
    }

    /**
     * 删除绑定的多个变量key
     * @param argMap
     */
    public final void delBindArgument(Map<String, Object> argMap) {
        if (argMap != null && !argMap.isEmpty()) {
            Set<String> set = argMap.keySet();
            Iterator<String> i = set.iterator();
            while (i.hasNext()) {
                // Only the keys of argMap are used; its values are ignored.
                mBindMaps.remove(i.next());
            }
        }
    }

    /**
     * 删除全局绑定的变量key
     * @param key
     */
    public static void delbindGlobalArgument(String key) {
        if (!ClientResourceUtils.isEmptyString(key)) {
            // Removes the key from the shared map, so the change applies to every instance from
            // its next send on.
            sBindMaps.remove(key);
        }
    }

    /**
     * 删除全局绑定的多个变量key
     * @param argMap
     */
    public static void delbindGlobalArgument(Map<String, Object> argMap) {
        if (argMap != null && !argMap.isEmpty()) {
            Set<String> set = argMap.keySet();
            Iterator<String> i = set.iterator();
            while (i.hasNext()) {
                sBindMaps.remove(i.next());
            }
        }
    }

    /**
     * 获取Uri地址，未绑定的占位符会被去掉
     * @return
     */
    public final String getURI() {
        // The pattern matches "${" through the first "}", so every placeholder left after both
        // binding passes is deleted. Example: "/users/${uid}/files/${dir}" with only uid bound to
        // 7 gives "/users/7/files/".
        return getURIBindMap().replaceAll("\\$\\{[^}]*\\}", "");
    }

    /**
     * 返回绑定后的Uri地址
     * @return
     */
    public final String getURIBindMap() {
        String uri = mResourceURI;

        // 参数绑定
        if (mBindMaps.size() > 0) {
            for (String key : mBindMaps.keySet()) {
                // String.replace is literal, so keys need no regex escaping. Local bindings run
                // first, and a replaced placeholder is gone before the global pass, so an instance
                // binding wins. Example: local uid=1 and global uid=2 on "/u/${uid}" give "/u/1".
                uri = uri.replace("${" + key + "}", getMapValues(mBindMaps, key));
            }
        }

        // 系统参数绑定
        if (sBindMaps.size() > 0) {
            for (String key : sBindMaps.keySet()) {
                // Fills only the placeholders still left after the local pass, using the map
                // shared by all instances.
                uri = uri.replace("${" + key + "}", getMapValues(sBindMaps, key));
            }
        }

        return uri;
    }

    private String getMapValues(Map<String, Object> map, String key) {
        // Null becomes the empty string, and any other value uses its toString; for example,
        // Integer 42 becomes "42".
        return map.get(key) == null ? EMPTY_STRING : map.get(key).toString();
    }

    // ============ GET --------------
    // ===========================================================
    /**
     * 构造request
     */
    public final String get() throws ResourceException {
        // GET builds no body and passes method code 0 to handleRequestString.
        return handleRequestString(0);
    }

    /*
     * 对于GET请求返回Response的转化类
     */
    public final <T> T get(IJsonConverter resultConverter) throws ResourceException {
        String result = handleRequestString(0);
        T jsonReturn = null;
        // An empty or null response returns null without calling the converter, so callers must
        // handle null.
        if (!ClientResourceUtils.isEmptyString(result)) {
            jsonReturn = ClientResourceUtils.stringToObj(result, resultConverter);
        }
        return jsonReturn;

    }

    /**
     * 获取返回Json类，返回类型为String（传入.class类型）
     */
    @SuppressWarnings("unchecked")
    public final <T> T get(Class<T> resultClass) throws ResourceException {
        String result = handleRequestString(0);
        T jsonReturn = null;
        if (!ClientResourceUtils.isEmptyString(result)) {
            // Matched by class name. String.class gets the raw text through an unchecked cast, and
            // any other class goes through stringToObj.
            if (resultClass.getName().equals(STRING_TYPE)) {
                jsonReturn = (T) result;
            } else {
                jsonReturn = ClientResourceUtils.stringToObj(result, resultClass);
            }
        }
        return jsonReturn;
    }

    // ============ PUT dep --------------
    // ===========================================================
    /**
     * Deprecated
     *
     *            传入对象，默认ParamsType为Json（此方法将被弃用）
     */
    @Deprecated
    public final String put(Object object) throws ResourceException {
        // After this call the object stays stored as the body, so later put, post or patch calls
        // on this instance send it again unless it is replaced.
        addField(object);
        return put();
    }

    /**
     * 传入对象，默认ParamsType为Json，自定义IJsonConverter进行转化（此方法将被弃用）
     */
    @Deprecated
    public final <T> T put(Object object, IJsonConverter resultConverter) throws ResourceException {
        addField(object);
        return put(resultConverter);
    }

    /**
     * 传入对象，默认ParamsType为Json，按指定类型转化结果（此方法将被弃用）
     */
    @Deprecated
    public final <T> T put(Object object, Class<T> resultClass) throws ResourceException {
        addField(object);
        return put(resultClass);
    }

    /**
     * 传入字符串，如果是只有一个参数，可直接把key-value写入（此方法将被弃用）
     */
    @Deprecated
    public final String put(String object) throws ResourceException {
        addField(object);
        return put();
    }

    /**
     * 传入字符串，如果是只有一个参数，可直接把key-value写入，使用自定义IJsonConverter进行Result转化（此方法将被弃用）
     */
    @Deprecated
    public final <T> T put(String object, IJsonConverter resultConverter) throws ResourceException {
        addField(object);
        return put(resultConverter);
    }

    /**
     * 传入字符串，如果是只有一个参数，可直接把key-value写入，按指定类型转化Result（此方法将被弃用）
     */
    @Deprecated
    public final <T> T put(String object, Class<T> resultClass) throws ResourceException {
        addField(object);
        return put(resultClass);
    }

    // ============ PUT --------------
    // ===========================================================
    public final String put() throws ResourceException {
        TypedOutput output = null;
        boolean flag = false;
        try {
            // Builds the body from every stored parameter slot and the current ParamsType;
            // ClientResourceUtils decides which slots are used.
            output = ClientResourceUtils.genTypedOutput(mParamsType, mParamsString, mParamsObj, mParamsMap, mUploadFileMap);
        } catch (NoSuchMethodException e) {
            // Each reflection failure only logs and sets flag, so all three cases end in the same
            // IllegalArgumentException below. Any other exception from genTypedOutput propagates
            // unchanged.
            flag = true;
            Logger.w(TAG, "String put() NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            flag = true;
            Logger.w(TAG, "String put() IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            flag = true;
            Logger.w(TAG, "String put() InvocationTargetException" + e.getMessage());
        }
        if (flag) {
            // The request is never sent when the body could not be built.
            throw new IllegalArgumentException(CHANGE_TYPE_ERROR);
        }
        // 添加输出流
        mNetworkRequest.output(output);
        // PUT passes method code 2. The body stays attached to mNetworkRequest after this call.
        return handleRequestString(2);

    }

    /**
     *
     * 构造request
     */
    public final <T> T put(IJsonConverter resultConverter) throws ResourceException {
        TypedOutput output = null;
        boolean flag = false;
        try {
            output = ClientResourceUtils.genTypedOutput(mParamsType, mParamsString, mParamsObj, mParamsMap, mUploadFileMap);
        } catch (NoSuchMethodException e) {
            flag = true;
            Logger.w(TAG, "put NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            flag = true;
            Logger.w(TAG, "put IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            flag = true;
            Logger.w(TAG, "put InvocationTargetException" + e.getMessage());
        }
        if (flag) {
            throw new IllegalArgumentException(CHANGE_TYPE_ERROR);
        }
        // 添加输出流
        mNetworkRequest.output(output);
        T jsonReturn = null;
        // Same conversion rule as the GET converter variant: empty text gives null.
        String result = handleRequestString(2);
        if (!ClientResourceUtils.isEmptyString(result)) {
            jsonReturn = ClientResourceUtils.stringToObj(result, resultConverter);
        }
        return jsonReturn;

    }

    /**
     * 构造request,带泛型
     */
    @SuppressWarnings("unchecked")
    public final <T> T put(Class<T> resultClass) throws ResourceException {
        TypedOutput output = null;
        boolean flag = false;
        try {
            output = ClientResourceUtils.genTypedOutput(mParamsType, mParamsString, mParamsObj, mParamsMap, mUploadFileMap);
        } catch (NoSuchMethodException e) {
            flag = true;
            Logger.w(TAG, "<T> T put(Class<T> resultClass) NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            flag = true;
            Logger.w(TAG, "<T> T put(Class<T> resultClass) IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            flag = true;
            Logger.w(TAG, "<T> T put(Class<T> resultClass) InvocationTargetException" + e.getMessage());
        }
        if (flag) {
            throw new IllegalArgumentException(CHANGE_TYPE_ERROR);
        }
        // 添加输出流
        mNetworkRequest.output(output);
        T jsonReturn = null;
        String result = handleRequestString(2);
        if (!ClientResourceUtils.isEmptyString(result)) {
            // Same String shortcut as get(Class): String.class returns the raw response text.
            if (resultClass.getName().equals(STRING_TYPE)) {
                jsonReturn = (T) result;
            } else {
                jsonReturn = ClientResourceUtils.stringToObj(result, resultClass);
            }
        }
        return jsonReturn;
    }

    // ============ POST dep --------------
    // ===========================================================
    /**
     * 传入对象，默认ParamsType为Json（此方法将被弃用）
     */
    @Deprecated
    public final String post(Object object) throws ResourceException {
        // A deprecated wrapper. It stores the object as the body, then runs the matching
        // no-argument POST.
        addField(object);
        return post();
    }

    /**
     * 传入对象，默认ParamsType为Json，自定义IJsonConverter进行转化（此方法将被弃用）
     */
    @Deprecated
    public final <T> T post(Object object, IJsonConverter resultConverter) throws ResourceException {
        addField(object);
        return post(resultConverter);
    }

    /**
     * 传入对象，默认ParamsType为Json，按指定类型转化结果（此方法将被弃用）
     */
    @Deprecated
    public final <T> T post(Object object, Class<T> resultClass) throws ResourceException {
        addField(object);
        return post(resultClass);
    }

    /**
     * 传入字符串，如果是只有一个参数，可直接把key-value写入（此方法将被弃用）
     */
    @Deprecated
    public final String post(String object) throws ResourceException {
        addField(object);
        return post();
    }

    /**
     * 传入字符串，如果是只有一个参数，可直接把key-value写入，使用自定义IJsonConverter进行Result转化（此方法将被弃用）
     */
    @Deprecated
    public final <T> T post(String object, IJsonConverter resultConverter) throws ResourceException {
        addField(object);
        return post(resultConverter);
    }

    /**
     * 传入字符串，如果是只有一个参数，可直接把key-value写入，按指定类型转化Result（此方法将被弃用）
     */
    @Deprecated
    public final <T> T post(String object, Class<T> resultClass) throws ResourceException {
        addField(object);
        return post(resultClass);
    }

    // ============ POST --------------
    // ===========================================================
    /**
     * 构造request
     */
    public final String post() throws ResourceException {
        TypedOutput output = null;
        boolean flag = false;
        try {
            // Same body construction and reflection handling as put.
            output = ClientResourceUtils.genTypedOutput(mParamsType, mParamsString, mParamsObj, mParamsMap, mUploadFileMap);
        } catch (NoSuchMethodException e) {
            flag = true;
            Logger.w(TAG, " String post() NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            flag = true;
            Logger.w(TAG, " String post() IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            flag = true;
            Logger.w(TAG, " String post() InvocationTargetException" + e.getMessage());
        }
        if (flag) {
            throw new IllegalArgumentException(CHANGE_TYPE_ERROR);
        }
        mNetworkRequest.output(output);
        // POST passes method code 1.
        return handleRequestString(1);
    }

    /**
     * 构造request，使用IJsonConverter转化结果
     */
    public final <T> T post(IJsonConverter resultConverter) throws ResourceException {
        TypedOutput output = null;
        boolean flag = false;
        try {
            output = ClientResourceUtils.genTypedOutput(mParamsType, mParamsString, mParamsObj, mParamsMap, mUploadFileMap);
        } catch (NoSuchMethodException e) {
            flag = true;
            Logger.w(TAG, "  <T> T post(IJsonConverter jsonConverter) NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            flag = true;
            Logger.e(TAG, "  <T> T post(IJsonConverter jsonConverter) IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            flag = true;
            Logger.w(TAG, "  <T> T post(IJsonConverter jsonConverter) InvocationTargetException" + e.getMessage());
        }
        if (flag) {
            throw new IllegalArgumentException(CHANGE_TYPE_ERROR);
        }
        mNetworkRequest.output(output);
        T jsonReturn = null;
        // The body set just above is sent with method code 1, and the text is converted only when
        // non-empty.
        String result = handleRequestString(1);
        if (!ClientResourceUtils.isEmptyString(result)) {
            jsonReturn = ClientResourceUtils.stringToObj(result, resultConverter);
        }
        return jsonReturn;

    }

    /**
     *
     * 构造request,带泛型
     */
    @SuppressWarnings("unchecked")
    public final <T> T post(Class<T> resultClass) throws ResourceException {
        TypedOutput output = null;
        boolean flag = false;
        try {
            output = ClientResourceUtils.genTypedOutput(mParamsType, mParamsString, mParamsObj, mParamsMap, mUploadFileMap);
        } catch (NoSuchMethodException e) {
            flag = true;
            Logger.w(TAG, "  <T> T post(Class<T> resultClass) NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            flag = true;
            Logger.w(TAG, "  <T> T post(Class<T> resultClass) IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            flag = true;
            Logger.w(TAG, "  <T> T post(Class<T> resultClass) InvocationTargetException" + e.getMessage());
        }
        if (flag) {
            throw new IllegalArgumentException(CHANGE_TYPE_ERROR);
        }
        mNetworkRequest.output(output);
        T jsonReturn = null;
        // Same result rule as put(Class): String.class returns raw text, empty text gives null.
        String result = handleRequestString(1);
        if (!ClientResourceUtils.isEmptyString(result)) {
            if (resultClass.getName().equals(STRING_TYPE)) {
                jsonReturn = (T) result;
            } else {
                jsonReturn = ClientResourceUtils.stringToObj(result, resultClass);
            }
        }
        return jsonReturn;
    }

    // ============ PATCH dep --------------
    // ===========================================================
    /**
     * 传入对象，默认ParamsType为Json（此方法将被弃用）
     */
    @Deprecated
    public final String patch(Object object) throws ResourceException {
        // Like the other deprecated wrappers, this leaves the object stored for later requests.
        addField(object);
        return patch();
    }

    /**
     * 传入对象，默认ParamsType为Json，自定义IJsonConverter进行转化（此方法将被弃用）
     */
    @Deprecated
    public final <T> T patch(Object object, IJsonConverter resultConverter) throws ResourceException {
        addField(object);
        return patch(resultConverter);
    }

    /**
     * 传入对象，默认ParamsType为Json，按指定类型转化结果（此方法将被弃用）
     */
    @Deprecated
    public final <T> T patch(Object object, Class<T> resultClass) throws ResourceException {
        addField(object);
        return patch(resultClass);
    }

    /**
     * 传入字符串，如果是只有一个参数，可直接把key-value写入（此方法将被弃用）
     */
    @Deprecated
    public final String patch(String object) throws ResourceException {
        addField(object);
        return patch();
    }

    /**
     * 传入字符串，如果是只有一个参数，可直接把key-value写入，使用自定义IJsonConverter进行Result转化（此方法将被弃用）
     */
    @Deprecated
    public final <T> T patch(String object, IJsonConverter resultConverter) throws ResourceException {
        addField(object);
        return patch(resultConverter);
    }

    /**
     * 传入字符串，如果是只有一个参数，可直接把key-value写入，按指定类型转化Result（此方法将被弃用）
     */
    @Deprecated
    public final <T> T patch(String object, Class<T> resultClass) throws ResourceException {
        addField(object);
        return patch(resultClass);
    }

    // =============== PATCH --------------
    // ===========================================================
    /**
     * 构造request
     */
    public final String patch() throws ResourceException {
        TypedOutput output = null;
        boolean flag = false;
        try {
            output = ClientResourceUtils.genTypedOutput(mParamsType, mParamsString, mParamsObj, mParamsMap, mUploadFileMap);
        } catch (NoSuchMethodException e) {
            flag = true;
            Logger.w(TAG, "String patch() NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            flag = true;
            Logger.w(TAG, "String patch() IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            flag = true;
            Logger.w(TAG, "String patch() InvocationTargetException" + e.getMessage());
        }
        if (flag) {
            throw new IllegalArgumentException(CHANGE_TYPE_ERROR);
        }

        // 添加输出流
        mNetworkRequest.output(output);
        // PATCH passes method code 7.
        return handleRequestString(7);
    }

    /**
     * 构造request
     */
    public final <T> T patch(IJsonConverter resultConverter) throws ResourceException {
        TypedOutput output = null;
        boolean flag = false;
        try {
            output = ClientResourceUtils.genTypedOutput(mParamsType, mParamsString, mParamsObj, mParamsMap, mUploadFileMap);
        } catch (NoSuchMethodException e) {
            flag = true;
            Logger.w(TAG, "<T> T patch(IJsonConverter jsonConverter) NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            flag = true;
            Logger.w(TAG, "<T> T patch(IJsonConverter jsonConverter) IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            flag = true;
            Logger.w(TAG, "<T> T patch(IJsonConverter jsonConverter) InvocationTargetException" + e.getMessage());
        }
        if (flag) {
            throw new IllegalArgumentException(CHANGE_TYPE_ERROR);
        }

        mNetworkRequest.output(output);
        T jsonReturn = null;
        // Sends the body just attached with method code 7, then converts non-empty text.
        String result = handleRequestString(7);
        if (!ClientResourceUtils.isEmptyString(result)) {
            jsonReturn = ClientResourceUtils.stringToObj(result, resultConverter);
        }
        return jsonReturn;

    }

    /**
     * 构造request,带泛型
     */
    @SuppressWarnings("unchecked")
    public final <T> T patch(Class<T> resultClass) throws ResourceException {
        TypedOutput output = null;
        boolean flag = false;
        try {
            output = ClientResourceUtils.genTypedOutput(mParamsType, mParamsString, mParamsObj, mParamsMap, mUploadFileMap);
        } catch (NoSuchMethodException e) {
            flag = true;
            Logger.w(TAG, "<T> T patch(Class<T> resultClass) NoSuchMethodException" + e.getMessage());
        } catch (IllegalAccessException e) {
            flag = true;
            Logger.w(TAG, "<T> T patch(Class<T> resultClass) IllegalAccessException" + e.getMessage());
        } catch (InvocationTargetException e) {
            flag = true;
            Logger.w(TAG, "<T> T patch(Class<T> resultClass) InvocationTargetException" + e.getMessage());
        }
        if (flag) {
            throw new IllegalArgumentException(CHANGE_TYPE_ERROR);
        }

        // 添加输出流
        mNetworkRequest.output(output);
        T jsonReturn = null;
        // Same result rule as the other Class-typed variants.
        String result = handleRequestString(7);
        if (!ClientResourceUtils.isEmptyString(result)) {
            if (resultClass.getName().equals(STRING_TYPE)) {
                jsonReturn = (T) result;
            } else {
                jsonReturn = ClientResourceUtils.stringToObj(result, resultClass);
            }
        }
        return jsonReturn;
    }

    // ============ DELETE --------------
    // ===========================================================
    /**
     * 构造Delete请求，返回响应字符串
     */
    public final String delete() throws ResourceException {
        // DELETE passes method code 3 and builds no body in this class.
        return handleRequestString(3);
    }

    /**
     * 构造Delete请求，传入对象构选
     *
     * @param resultConverter
     *            请求返回的Json字符串转化类
     * @return
     * @throws ResourceException
     */
    public final <T> T delete(IJsonConverter resultConverter) throws ResourceException {
        // Empty or null response text gives null without calling the converter.
        String result = handleRequestString(3);
        T jsonReturn = null;
        if (!ClientResourceUtils.isEmptyString(result)) {
            jsonReturn = ClientResourceUtils.stringToObj(result, resultConverter);
        }
        return jsonReturn;

    }

    /**
     * 构造Delete请求，面向对象，带泛型
     *
     * @param resultClass
     *            Delete请求的类型
     *
     * @return
     * @throws ResourceException
     */
    @SuppressWarnings("unchecked")
    public final <T> T delete(Class<T> resultClass) throws ResourceException {
        // Same String shortcut and null-on-empty rule as get(Class).
        String result = handleRequestString(3);
        T jsonReturn = null;
        if (!ClientResourceUtils.isEmptyString(result)) {
            if (resultClass.getName().equals(STRING_TYPE)) {
                jsonReturn = (T) result;
            } else {
                jsonReturn = ClientResourceUtils.stringToObj(result, resultClass);
            }
        }
        return jsonReturn;
    }

    /*
     * 方法：构造请求 ，返回类型为 Response
     * @param int method 请求类型常量值，外部无权调用，等价于所有的同名函数处理方式
     * @param boolean intercept 是否拦截并处理拦截事件
     * @return HttpResponse
     *
     * @see #handleRequestString(int)
     */
    protected final HttpResponse handleRequest(int method) {
        // Always passes intercept as true, so handleBeforeSend runs before every attempt.
        return handleRequest(method, true);
    }

    @SneakyThrows
    protected final HttpResponse handleRequest(int method, boolean intercept) {

        // （请求拦截器）在请求前添加一些处理逻辑
        SecurityDelegate.getInstance().doIntercept();

        // 请求或许携带参数，在这里拼装得出Uri
        String uri = getURI();
        // The URI is resolved on every send, after doIntercept, so binding changes made between
        // calls are picked up.
        mNetworkRequest.resetUrl(uri);

        // （请求拦截器）中，在拦截处理中可以拿到这个委托
        // 可以通过这个delegate拿到client和request对象
        RequestDelegateImpl delegate = new RequestDelegateImpl(this, method);
        // 构造cookie
        final String cookies = ClientResourceUtils.turnCookieListToString(mCookies);
        // The cookie list is joined into one Cookie header here, at send time, not when setCookie
        // is called. An empty result adds no header; a header from an earlier send is replaced.
        if (!ClientResourceUtils.isEmptyString(cookies)) {
            // mCookieHeader keeps the exact header object added before, so that object can be
            // removed on the next send. On the first send it is null, and removing null from the
            // list finds nothing.
            mNetworkRequest.getHeaders().remove(mCookieHeader);
            mCookieHeader = new BasicHeader("Cookie", cookies);
            mNetworkRequest.getHeaders().add(mCookieHeader);
        }

        // 设置方法
        mNetworkRequest.method(method);

        // 已重试次数
        int reTryCount = 0;

        // The loop ends only by returning a response or throwing. handleError sees every failure,
        // but the && makes the counter rise only when it returns 1. With MAX_RETRY_TIME 5, the
        // sixth failure makes the counter 6 and throws; any other answer throws at once.
        while (true) {
            try {
                // （请求拦截器）客户端发送http请求之前，先进行处理其默认行为
                if (intercept) {
                    // Runs before each attempt, retries included, with the same delegate built
                    // once for this call.
                    SecurityDelegate.getInstance().handleBeforeSend(delegate);
                }

                // 发送请求和接收返回结果
                HttpResponse response = mNetworkClient.performRequest(mNetworkRequest);
                // Any response returned by performRequest is passed back whatever its status. Only
                // PerformException enters the retry handling.
                return response;
                // 对异常处理
            } catch (PerformException e) {
                // 把底层网络的异常包装成SDK指定的ResourceException
                // 错误异常可以在 拦截器 Delegate里拿到
                ResourceException exception = ClientResourceUtils.toResourceException(e);
                // 当拦截接口实现者的返回结果为重试(1) 且重试次数不超过 最大次数时向下执行即重试请求
                if (!(SecurityDelegate.getInstance().handleError(delegate, exception) == 1
                        && ++reTryCount <= MAX_RETRY_TIME)) {
                    // 重试次数超过限定次数那么抛出异常
                    throw exception;
                }
            }
        }
    }

    /**
     * handleRequestString
     *
     * @param method
     *
     * @return String
     *
     * @see
     */
    @SneakyThrows
    protected final String handleRequestString(int method) {

        // Resolved here only for the log lines; handleRequest resolves the URI again for the
        // actual send.
        String uri = getURI();
        // 请求开始时间
        long start = System.currentTimeMillis();

        Logger.d(TAG, "handleRequest start, uri=" + uri);
        try {
            // Goes through the intercepting overload, so the SecurityDelegate hooks and the retry
            // loop apply to every verb.
            HttpResponse response = handleRequest(method);
            // 网络层返回数据转化为String进行处理,并把最终结果返回
            String result = ClientResourceUtils.readFromInputStream(response);
            // Elapsed time is measured from before handleRequest, so it includes interceptors,
            // retries and reading the response body.
            Logger.d(TAG, "handleRequest end, time=" + (System.currentTimeMillis() - start) + "ms, uri=" + uri);
            return result;
        } catch (Exception e) {
            // 请求失败时以警告级别记录耗时
            if (e instanceof ResourceException) {
                // Only a ResourceException logs the end line with its time. Other exceptions are
                // rethrown with no timing log.
                Logger.w(TAG, "handleRequest end, time=" + (System.currentTimeMillis() - start) + "ms, uri=" + uri);
            }
            // Rethrown unchanged; @SneakyThrows lets checked types pass without a throws clause.
            throw e;
        }
    }

    /**
     * 获取文件集合 例如参数集合：[name,GzTEAY.jpg] [File,/storage/emulated/0/DCIM/Camera/GzTEAY.jpg]
     *
     * @return
     */
    protected final Map<String, File> getUploadFileMap() {
        // Returns the live map, not a copy. It is null until a file field is added.
        return mUploadFileMap;
    }

    /**
     * 获取资源中的占位符map集合
     * @return
     */
    protected final Map<String, Object> getBindMaps() {
        // The live instance map, so changes made through it affect the next URI resolution.
        return mBindMaps;
    }

    /**
     * 获取全局占位符map集合
     *
     * @return
     */
    protected static final ConcurrentHashMap<String, Object> getsBindMaps() {
        // The static map shared by every instance, so changes through it affect all later sends.
        return sBindMaps;
    }

    /**
     * 获取资源（原始的 未绑定占位符之前的资源）
     * @return
     */
    protected final String getResourceURI() {
        // Returns the URI as constructed, placeholders included; getURI gives the resolved form.
        return mResourceURI;
    }

    /**
     * get paramsType
     * @return
     */
    protected final ParamsType getParamsType() {
        // JSON unless setParamsType changed it.
        return mParamsType;
    }

    /**
     *
     * @return 参数集合
     */
    protected final Map<String, String> getParamsMap() {
        // The live map of string fields, null until a string field is added.
        return mParamsMap;
    }

    /**
     * Null until addField(String) or a deprecated String overload stores a body string.
     */
    protected final String getParamsString() {
        return mParamsString;
    }

    /**
     * Null until addField(Object) or a deprecated Object overload stores a body object.
     */
    protected final Object getParamsObj() {
        return mParamsObj;
    }

    /**
     * @return cookies集合
     */
    protected final List<NameValuePair> getCookies() {
        // The accumulating cookie list, null until setCookie adds a non-empty entry; it is joined
        // into the Cookie header at send time.
        return mCookies;
    }

    /**
     * @param defaultUserAgent the default user agent to set
     */
    public static void setDefaultUserAgent(String defaultUserAgent) {
        // Static, so it applies to every instance constructed afterwards. A null or empty value
        // makes later constructors skip the User-Agent header.
        mDefaultUserAgent = defaultUserAgent;
    }

}
