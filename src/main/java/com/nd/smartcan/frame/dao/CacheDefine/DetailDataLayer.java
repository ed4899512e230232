/*
 * Wraps a data layer holding one data source, registered under the key "base", so callers fetch a
 * single record of type T without handling data sources. The constructor forces the supplied
 * DataSourceDefine into cacheProxy type and detail mode. The first call to any data-layer method
 * converts that definition to a Map and builds the layer. The synchronous get methods convert the
 * "base" result to T. The asynchronous path hands the layer a reused InnerDetailListener, which
 * converts each cache or server result to T and forwards it to the caller's listener, on that
 * listener's Handler when one is given.
 */
package com.nd.smartcan.frame.dao.CacheDefine;

import android.os.Handler;

import com.nd.smartcan.commons.util.language.Json2Std;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataLayerBase;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.util.Map;

/**
 * 数据加载层封装类，对上层应用屏蔽DataSource操作
 */
public class DetailDataLayer<T> {

    private static final String TAG = "DetailDataLayer";
    /**
     * Mutated in place by the constructor and returned as the same instance by
     * getDataSourceDefine.
     */
    private DataSourceDefine mDataDefine; // DataLayer定义文件
    private IDataLayer mDataLayer; // 数据层
    private Class<T> mTClass; // 加载数据类型
    /**
     * Created on the first asynchronous request and reused by every later one; only its callback
     * target is replaced.
     */
    private InnerDetailListener mDetailListener;

    /**
     * Key under which the single data source is registered and under which synchronous results are
     * looked up.
     */
    protected static final String DATASOURCE_NAME = "base";

    /**
     * The define is adjusted before any data layer exists, so the map built later already carries
     * the api, type and mode.
     */
    public DetailDataLayer(Api api, DataSourceDefine dataDefine, Class<T> tClass) {
        this.mDataDefine = dataDefine;
        this.mTClass = tClass;
        setPrivateField(api);
    }


    /**
     * 获取内部的DataLayer对象
     * @return DataLayer对象
     */
    public IDataLayer getDataLayer() {
        Logger.d(TAG, "getDetailDataLayer start");
        // Lazy creation: the definition is converted to a Map only here, so edits made to
        // mDataDefine after the first call do not reach the layer already built.
        if (null == mDataLayer) {
            Logger.d(TAG, "new DataLayerBase");
            mDataLayer = new DataLayerBase();
            mDataLayer.addDataSource(DATASOURCE_NAME, getMapFormDataSourceDefine(mDataDefine));
        }
        Logger.d(TAG, "getDetailDataLayer end");
        return mDataLayer;
    }

    /**
     * 将DataSourceDefine设定为Map形式
     * @param dataSourceDefine DataSource定义类
     * @return Map形式的DataSource定义信息
     */
    private Map<String, Object> getMapFormDataSourceDefine(DataSourceDefine dataSourceDefine) {
        Logger.d(TAG, "getMapFormDataSourceDefine start");
        // Jackson's convertValue maps the bean's properties into a new Map rather than wrapping
        // the object.
        Map mapDataSource = Json2Std.getObectMapper().convertValue(dataSourceDefine, Map.class);
        Logger.d(TAG, "getMapFormDataSourceDefine end");
        return mapDataSource;
    }

    /**
     * @see com.nd.smartcan.datalayer.interfaces.IDataLayer#applyParam(java.util.Map)
     */
    public void applyParam(Map<String, Object> param) {
        // Goes through getDataLayer, so applying parameters before any fetch also builds the
        // layer.
        getDataLayer().applyParam(param);
    }

    /**
     * @see com.nd.smartcan.datalayer.interfaces.IDataLayer#reset()
     */
    public void reset() {
        getDataLayer().reset();
    }

    /**
     * 私有方法。
     */
    private void setPrivateField(Api api) {
        // A null define is only logged here; nothing is set and construction continues.
        if (null == mDataDefine) {
            Logger.e(TAG, "DataLayer define error");
        } else {
            mDataDefine.setApiId(api);
            mDataDefine.setType("cacheProxy");
            mDataDefine.setMode("detail");
        }
    }

    /**
     * 获取DataSourceDefine对象。
     * 
     * @return DataSourceDefine对象
     */
    public DataSourceDefine getDataSourceDefine() {
        // Returns the live object that the constructor modified, not a copy.
        return mDataDefine;
    }

    /**
     * 用于进行异步检索数据操作。
     * 
     * @param listener 回调函数
     * @param isForce 是否强制联网获取数据
     */
    public void retrieveDataAsync(final IDataRetrieveListener listener, boolean isForce) {
        // Every call reuses the same inner listener, so callbacks from an earlier request that
        // arrive after this call go to the new listener.
        getDataLayer().retrieveDataAsync(getDetailListener(listener), isForce);
    }

    /**
     * 如果获取失败，抛出异常。
     * 
     * @param isForce 是否跳过缓存取数据
     * @return 数据对象，获取的数据类型为定义文件中指定的泛型
     * @throws DaoException 异常
     */
    public T get(boolean isForce) throws DaoException {

        Map<String, IDataResult> mapDataResult;
        try {
            // Any SdkException is logged and rethrown as DaoException; on success, the result
            // stored under "base" is turned into an instance of mTClass.
            mapDataResult = getDataLayer().retrieveData(isForce);
        } catch (SdkException e) {
            Logger.w(TAG, "get:" + e.getMessage());
            throw new DaoException(e);
        }

        /* 新加载方式vo */
        return mapDataResult.get(DATASOURCE_NAME).getPojo(mTClass);
    }

    /**
     * 获取数据，默认不跳过缓存。
     * 
     * @return 数据对象，获取的数据类型为定义文件中指定的泛型
     * @throws DaoException 如果获取失败，抛出异常。
     */
    public T get() throws DaoException {

        Map<String, IDataResult> mapDataResult;
        try {
            // Same as get(true) except the cache is not bypassed, because isForce is fixed to
            // false.
            mapDataResult = getDataLayer().retrieveData(false);
        } catch (SdkException e) {
            Logger.w(TAG, "get:" + e.getMessage());
            throw new DaoException(e);
        }

        /* 新加载方式vo */
        return mapDataResult.get(DATASOURCE_NAME).getPojo(mTClass);
    }

    /**
     * 用于获取监听函数对象。
     * 
     * @param listener 监听函数对象
     * @return 监听函数对象
     */
    protected IDataLayer.IDataLayerRetrieveListener getDetailListener(IDataRetrieveListener<T> listener) {
        // The constructor receives the first listener, and the setter below covers every later
        // call, so the field always points at the most recent caller.
        if (null == mDetailListener) {
            mDetailListener = new InnerDetailListener<>(listener, mTClass);
        }
        mDetailListener.setCallBackListener(listener);
        return mDetailListener;
    } 

    /**
     * 内部类。
     */
    public static class InnerDetailListener<T> implements IDataLayer.IDataLayerRetrieveListener {

        /**
         * Replaced by setCallBackListener; all forwarding methods read it at call time.
         */
        private IDataRetrieveListener<T> mCallBackListener;

        private Class<T> mTClass;

        public InnerDetailListener(IDataRetrieveListener<T> callBackListener, Class<T> tClass) {
            this.mCallBackListener = callBackListener;
            this.mTClass = tClass;
        }

        /**
         * 更换Listener操作。
         * 
         * @param callBackListener 回调函数
         */
        public void setCallBackListener(IDataRetrieveListener<T> callBackListener) {
            this.mCallBackListener = callBackListener;
        }

        /**
         * @see com.nd.smartcan.datalayer.interfaces.IDataLayer.IDataLayerRetrieveListener#allDone
         */
        @Override
        public void allDone() {
        }

        /**
         * @see com.nd.smartcan.datalayer.interfaces.IDataLayer.IDataLayerRetrieveListener#onCacheDataRetrieve
         */
        @Override
        public void onCacheDataRetrieve(final IDataSource dataSource, final IDataResult dataResult,
                final boolean hasMore, SdkException e) {
            // Conversion runs on the thread that delivered the data-layer callback, before any
            // posting, so only the finished object crosses to the Handler's thread.
            final T dataObject = makeDetailDataSet(dataSource);
            // With a Handler, delivery runs later on that Handler's looper thread; without one, it
            // runs at once on the current thread. The same choice is made in every callback below.
            Handler callBackHandler = mCallBackListener.getCallBackLooperHandler();
            if (null != callBackHandler) {
                callBackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doOnCacheDataRetrieve(dataObject, hasMore);
                    }
                });
            } else {
                doOnCacheDataRetrieve(dataObject, hasMore);
            }
        }
        /**
         * 调用缓存数据回调方法
         * @param dataObject
         * @param hasMore
         */
        private void doOnCacheDataRetrieve(final T dataObject, final boolean hasMore) {
            Logger.d(TAG, "onCacheDataRetrieve start");
            mCallBackListener.onCacheDataRetrieve(dataObject, hasMore);
            Logger.d(TAG, "onCacheDataRetrieve end");
        }

        /**
         * 调用网络数据回调方法
         * @param dataObject
         */
        private void doOnServerDataRetrieve(final T dataObject) {
            Logger.d(TAG, "onServerDataRetrieve start");
            mCallBackListener.onServerDataRetrieve(dataObject);
            Logger.d(TAG, "onServerDataRetrieve end");
        }

        /**
         * 调用onException回调方法
         */
        private void doOnException(final Exception exception) {
            Logger.d(TAG, "onException start");
            mCallBackListener.onException(exception);
            Logger.d(TAG, "onException end");
        }
        /**
         * 调用done回调方法
         */
        private void doDone() {
            Logger.d(TAG, "Done start");
            mCallBackListener.done();
            Logger.d(TAG, "Done end");
        }
        /**
         * @see com.nd.smartcan.datalayer.interfaces.IDataLayer.IDataLayerRetrieveListener#onServerDataRetrieve
         */
        @Override
        public void onServerDataRetrieve(IDataSource dataSource, IDataResult dataResult, final SdkException e) {
            // Cleared only for code 21, in which case the caller gets onException and no server
            // data, though done() is still forwarded afterwards.
            boolean dataSuccess = true;
            final T dataObject;
            Handler callBackHandler = mCallBackListener.getCallBackLooperHandler();
            // 错误码21：代理请求失败
            if (e != null && e.getCode() == 21) {
                dataSuccess = false;
                if (null != callBackHandler) {
                    callBackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doOnException(new DaoException(e));
                        }
                    });
                }
                else {
                    doOnException(new DaoException(e));
                }
            }

            if (dataSuccess) {
                // A pending refresh result is adopted first, so the object built below reflects
                // it.
                if (dataSource.hasRefreshResult()) {
                    dataSource.useRefreshResult();
                }
                dataObject = makeDetailDataSet(dataSource);
                if (null != callBackHandler) {
                    callBackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            doOnServerDataRetrieve(dataObject);
                        }
                    });
                } else {
                    doOnServerDataRetrieve(dataObject);
                }
            } 
        }

        /**
         * @see com.nd.smartcan.datalayer.interfaces.IDataLayer.IDataLayerRetrieveListener#done
         */
        @Override
        public void done(IDataSource dataSource) {
            // Forwarded whether or not the server step reported an error.
            Handler callBackHandler = mCallBackListener.getCallBackLooperHandler();
            if (null != callBackHandler) {
                callBackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doDone();
                    }
                });
            } else {
                doDone();
            }
        }

        /**
         * 根据IDataResult对象生成数据对象。
         * 
         * @param dataSource dataSource对象
         * @return 数据对象，获取的数据类型为定义文件中指定的泛型
         */
        private T makeDetailDataSet(IDataSource dataSource) {
            Logger.d(TAG, "makeDetailDataSet start");
            // next() is called once to move onto the first record; its return value is ignored,
            // and getPojo then reads the current record.
            IDataResult dataResult = dataSource.allResult();
            dataResult.next();
            if (null != dataResult.resultDictionary()) {
                Logger.i(TAG, dataResult.resultDictionary().toString());
            }
            
            Object pojo = dataResult.getPojo(mTClass);
            Logger.d(TAG, "makeDetailDataSet end");
            
            return (T) pojo;
        }
    }

}
