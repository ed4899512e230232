/*
 * Performs REST get, put, post, patch and delete on top of HttpBaseDao, building a fresh
 * ClientResource per call with bound query arguments and body fields, and turning
 * ResourceException or JSON parse failures into DaoException. Public entity methods build the URI
 * from getResourceUri(), adding "/" and getObjId() for single-object operations. Protected
 * overloads take an explicit URI and return either a Class-typed result or a TypeReference-typed
 * one parsed with Jackson. POSTs can instead go through a pending request queue, configured by the
 * enable flag, Api, duplicate rule, login rule and cache Api fields. The constructors enable this
 * queue by default, and the list, count and delete helpers read the same Api and duplicate
 * settings.
 */
package com.nd.smartcan.frame.dao;

import android.text.TextUtils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.core.restful.ClientResource;
import com.nd.smartcan.core.restful.HttpClientInterfaceImpl;
import com.nd.smartcan.core.restful.IHttpClientInterface;
import com.nd.smartcan.core.restful.ResourceException;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.pending.PendingRequest;
import com.nd.smartcan.datalayer.tools.PojoConverter;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * post delete方法类Dao实现类
 * @param <T>
 */
abstract public class RestDao<T> extends HttpBaseDao<T> {

    private static final String DEFAULT_REFERENCE_TYPE = "DefaultReferenceType";
    /**
     * Read only by sendPendingRequest; when false, queued posts are refused with a false result.
     */
    private boolean mEnablePendingRequest;
    private static final String TAG = "RestDao";
    private static final String ERR_MSG = "Encounter an error, code=%d, message=%s";
    private static final String BACK_SLAH = "/";
    /**
     * Identifies the pending queue; init sets it from the entity's package and class name, and
     * setApi or enablePendingQueueForPost can replace it.
     */
    private Api mApi;
    /**
     * Handed to each PendingRequest as its related cache Api; null after init.
     */
    private Api mEffectCacheApi;
    private boolean mPendingAllowDuplicate;
    private boolean mNeedLoginToPost;

    protected RestDao() {
        super();
        init();
    }

    public RestDao(String resourceUri) {
        super(resourceUri);
        init();
    }

    protected abstract String getResourceUri();

    /**
     * Runs from both constructors, so an override executes before the subclass's own field
     * initializers.
     */
    protected void init() {
        Class<T> entityClass = getEntityClass();
        String simpleName = entityClass.getSimpleName();
        // Dots become underscores: entity com.a.User yields Api("com_a", "User"), and a class with
        // no package uses its simple name for both parts.
        String aPackage = entityClass.getPackage() != null ? entityClass.getPackage().getName().replace(".", "_") : simpleName;
        // Queuing starts enabled, with duplicates disallowed, no login requirement and no cache
        // Api.
        enablePendingQueueForPost(new Api(aPackage, simpleName), false, false);
    }

    public void enablePendingQueueForPost(Api api, boolean allowDuplicate, boolean needLoginToPost, Api effectCacheApi) {
        // Replaces all four queue settings at once, overwriting values set earlier through the
        // setters.
        this.mEnablePendingRequest = true;
        this.mApi = api;
        this.mPendingAllowDuplicate = allowDuplicate;
        this.mNeedLoginToPost = needLoginToPost;
        this.mEffectCacheApi = effectCacheApi;
    }

    public void enablePendingQueueForPost(Api api, boolean allowDuplicate, boolean needLoginToPost) {
        this.enablePendingQueueForPost(api, allowDuplicate, needLoginToPost, null);
    }

    public void disablePendingQueueForPost() {
        // Only clears the flag; Api and the other settings are kept, so the list, count and delete
        // helpers still use them.
        this.mEnablePendingRequest = false;
    }

    protected <R> R put(String uri, Object bodyParams, Map<String, Object> mapParams, Class<R> resultType) throws DaoException {
        ClientResource clientResource = new ClientResource(uri);
        clientResource.bindArgument(mapParams);
        clientResource.addField(bodyParams);

        try {
            return clientResource.put(resultType);
        } catch (ResourceException e) {
            throw new DaoException(e);
        }
    }

    protected <R> R put(String uri, Object bodyParams, Map<String, Object> mapParams, TypeReference<R> objType) throws DaoException {
        ClientResource clientResource = new ClientResource(uri);
        clientResource.bindArgument(mapParams);
        clientResource.addField(bodyParams);

        try {
            String json = clientResource.put();
            // The body is read as a string and parsed here, so generic targets such as a list of
            // entities keep their type argument.
            return this.jsonToObject(objType, json);
        } catch (ResourceException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public <R> R put(T obj, Map<String, Object> params, Class<R> resultType) throws DaoException {
        // For example, resource URI "users" and object id "42" give "users/42"; an empty id still
        // appends the slash, unlike get.
        String uri = this.getResourceUri() + "/" + this.getObjId();
        return this.put(uri, obj, params, resultType);
    }

    @Override
    public String put(T obj, Map<String, Object> params) throws DaoException {
        return this.put(obj, params, String.class);
    }

    @Override
    public T get(Map<String, Object> params) throws DaoException {
        String uri = this.getResourceUri();
        // Without an object id, the GET targets the collection URI itself.
        if(!TextUtils.isEmpty(this.getObjId())) {
            uri = uri + "/" + this.getObjId();
        }

        // entity type taken from the first generic argument of the direct superclass
        Class entityClass = (Class) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        // The raw cast to T relies on that first type argument being T; if the direct superclass
        // is not parameterized, the ParameterizedType cast above throws ClassCastException.
        return (T) this.get(uri, params, entityClass);
    }

    @Override
    protected <R> R get(String uri, Map<String, Object> params, Class<R> resultType) throws DaoException {
        ClientResource clientResource = new ClientResource(uri);
        clientResource.bindArgument(params);

        try {
            return clientResource.get(resultType);
        } catch (ResourceException e) {
            throw new DaoException(e);
        }
    }

    protected <R> R get(String uri, Map<String, Object> params, TypeReference<R> objType) throws DaoException {
        ClientResource clientResource = new ClientResource(uri);
        clientResource.bindArgument(params);

        try {
            String json = clientResource.get();
            return this.jsonToObject(objType, json);
        } catch (ResourceException e) {
            throw new DaoException(e);
        }
    }

    private <R> R jsonToObject(TypeReference<R> objType, String json) throws DaoException {
        Logger.d(this.getClass(), "toObject start");

        Object result;
        try {
            // An IOException from Jackson becomes a DaoException with code 0 and the parser's
            // message.
            result = Json2Std.getObectMapper().readValue(json, objType);
        } catch (IOException e) {
            Logger.w("RestDao", e.getMessage());
            throw new DaoException(0, e.getMessage());
        }

        Logger.d(this.getClass(), "toObject end");
        return (R) result;
    }

    protected <R> R post(String uri, Object bodyParams, Map<String, Object> mapParams, TypeReference<R> objType) throws DaoException {
        ClientResource clientResource = new ClientResource(uri);
        clientResource.bindArgument(mapParams);
        clientResource.addField(bodyParams);

        try {
            String json = clientResource.post();
            return this.jsonToObject(objType, json);
        } catch (ResourceException e) {
            throw new DaoException(e);
        }
    }

    protected <R> R post(String uri, Object bodyParams, Map<String, Object> mapParams, Class<R> resultType) throws DaoException {
        ClientResource clientResource = new ClientResource(uri);
        clientResource.bindArgument(mapParams);
        clientResource.addField(bodyParams);

        try {
            return clientResource.post(resultType);
        } catch (ResourceException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public <R> R post(T obj, Map<String, Object> params, Class<R> resultType) throws DaoException {
        // POST goes to the collection URI, with no object id appended.
        String uri = this.getResourceUri();
        return this.post(uri, obj, params, resultType);
    }

    @Override
    public String post(T obj, Map<String, Object> params) throws DaoException {
        return this.post(obj, params, String.class);
    }

    public boolean postWithPendingQueue(T obj, Map<String, Object> params, String objId, String referenceType) {
        String uri = this.getResourceUri();
        return this.postWithPendingQueue(uri, obj, params, objId, referenceType);
    }

    protected boolean postWithPendingQueue(String uri, T obj, Map<String, Object> params, String objId, String referenceType) {
        // An HttpClientInterfaceImpl carrying the query arguments and the object as post fields;
        // the queue, not this method, performs the request.
        IHttpClientInterface client = this.getPostClient(uri, obj, params);
        client.setMethod("POST");
        // Returns what sendPendingRequest reports; this path throws no DaoException.
        return this.sendPendingRequest(client, objId, referenceType);
    }

    public boolean postWithPendingQueue(T obj, Map<String, Object> params, String objId) {
        return this.postWithPendingQueue(obj, params, objId, "DefaultReferenceType");
    }

    private IHttpClientInterface getPostClient(String uri, T obj, Map<String, Object> params) {
        HttpClientInterfaceImpl clientResource = new HttpClientInterfaceImpl(uri);
        clientResource.bindArgument(params);
        clientResource.setPostFields(obj);
        return clientResource;
    }

    private boolean sendPendingRequest(IHttpClientInterface client, String objId, String referenceType) {
        if(!this.mEnablePendingRequest) {
            Logger.i(this.getClass(), "PendingRequest not enable , please call enablePendingQueueForPost() first ");
            return false;
        } else {
            // A new PendingRequest per call, configured from the current fields; objId is passed
            // as the request key, the same value deletePendingRequestByKey accepts.
            PendingRequest pendingRequest = PendingRequest.initWithApi(this.mApi, referenceType, this.mPendingAllowDuplicate);
            pendingRequest.setNeedLogin(this.mNeedLoginToPost);
            pendingRequest.setRelateCacheApi(this.mEffectCacheApi);
            return pendingRequest.sendRequest(client, objId);
        }
    }

    public List<T> listPendingRequest(String referenceType, int pageIndex, int pageSize) {
        // These queue helpers ignore the enable flag and use mApi as it currently stands, so a
        // setApi call changes which queue they read.
        List<Map<String, Object>> list = PendingRequest.initWithApi(this.mApi, referenceType, this.mPendingAllowDuplicate).listPendingJobPage(pageIndex, pageSize);
        Class<T> objType = this.getEntityClass();
        List tResult = new ArrayList();

        for (Map map : list) {
            // Each stored map is converted into the entity class, and the page order is kept.
            Object t = PojoConverter.map2pojo(map, objType);
            tResult.add(t);
        }

        return tResult;
    }

    public List<T> listPendingRequest(int pageIndex, int pageSize) {
        return this.listPendingRequest("DefaultReferenceType", pageIndex, pageSize);
    }

    public int getPendingRequestCount(String referenceType) {
        return PendingRequest.initWithApi(this.mApi, referenceType, this.mPendingAllowDuplicate).total();
    }

    public int getPendingRequestCount() {
        return this.getPendingRequestCount("DefaultReferenceType");
    }

    public void deletePendingRequestByReferenceType(String referenceType) {
        PendingRequest.initWithApi(this.mApi, referenceType, this.mPendingAllowDuplicate).deletePendingByReference(referenceType);
    }

    public void deletePendingRequestByReferenceType() {
        this.deletePendingRequestByReferenceType("DefaultReferenceType");
    }

    public void deletePendingRequestByKey(String objId) {
        // This lookup passes only the Api and the duplicate setting, with no reference type.
        PendingRequest.initWithApi(this.mApi, this.mPendingAllowDuplicate).deletePendingByKey(objId);
    }

    protected <R> R patch(String uri, Map<String, ?> bodyParams, Map<String, Object> mapParams, Class<R> objType) throws DaoException {
        ClientResource clientResource = new ClientResource(uri);
        clientResource.bindArgument(mapParams);
        // The Object cast binds the same addField(Object) call that put and post use.
        clientResource.addField((Object) bodyParams);

        try {
            return clientResource.patch(objType);
        } catch (ResourceException e) {
            throw new DaoException(e);
        }
    }

    protected <R> R patch(String uri, Map<String, Object> bodyParams, Map<String, Object> mapParams, TypeReference<R> objType) throws DaoException {
        ClientResource clientResource = new ClientResource(uri);
        clientResource.bindArgument(mapParams);
        clientResource.addField((Object) bodyParams);

        try {
            String json = clientResource.patch();
            return this.jsonToObject(objType, json);
        } catch (ResourceException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public <R> R patch(Map<String, Object> bodyParams, Map<String, Object> mapParams, Class<R> objType) throws DaoException {
        // Same URI rule as put: resource URI, slash, object id.
        String uri = this.getResourceUri() + "/" + this.getObjId();
        return this.patch(uri, bodyParams, mapParams, objType);
    }

    @Override
    public String patch(Map<String, Object> bodyParams, Map<String, Object> mapParams) throws DaoException {
        return this.patch(bodyParams, mapParams, String.class);
    }

    @Override
    public <R> R delete(Map<String, Object> mapParams, Class<R> objType) throws DaoException {
        // Deletes the single object at the resource URI plus "/" plus the object id; the String
        // overload below returns the raw response body.
        String uri = this.getResourceUri() + "/" + this.getObjId();
        return this.delete(uri, mapParams, objType);
    }

    protected <R> R delete(String uri, Map<String, Object> params, Class<R> resultType) throws DaoException {
        ClientResource clientResource = new ClientResource(uri);
        clientResource.bindArgument(params);

        try {
            return clientResource.delete(resultType);
        } catch (ResourceException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public String delete(Map<String, Object> mapParams) throws DaoException {
        return this.delete(mapParams, String.class);
    }

    public Api getApi() {
        return this.mApi;
    }

    public void setApi(Api mApi) {
        this.mApi = mApi;
    }

    public Api getEffectCacheApi() {
        return this.mEffectCacheApi;
    }

    public void setEffectCacheApi(Api mEffectCacheApi) {
        this.mEffectCacheApi = mEffectCacheApi;
    }

    public boolean isPendingAllowDuplicate() {
        return this.mPendingAllowDuplicate;
    }

    public void setPendingAllowDuplicate(boolean mPendingAllowDuplicate) {
        this.mPendingAllowDuplicate = mPendingAllowDuplicate;
    }

    public boolean isNeedLoginToPost() {
        return this.mNeedLoginToPost;
    }

    public void setNeedLoginToPost(boolean mNeedLoginToPost) {
        this.mNeedLoginToPost = mNeedLoginToPost;
    }
}
