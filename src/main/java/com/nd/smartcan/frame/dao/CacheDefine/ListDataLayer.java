/*
 * Wraps a data layer holding one data source, registered as "base", in list mode, so callers
 * receive pages of T. The data-layer map is built from the DataSourceDefine by a JSON round trip;
 * if that fails, an empty map is used instead. Synchronous retrieveData and nextPage convert each
 * item themselves. The asynchronous calls share one InnerListListener, which accumulates items
 * across deliveries and forwards copies with the result's global map to the caller, on the
 * caller's Handler when one is given. A code-21 server error suppresses the following done().
 */
package com.nd.smartcan.frame.dao.CacheDefine;

import android.os.Handler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.DataLayerBase;
import com.nd.smartcan.datalayer.cache.Api;
import com.nd.smartcan.datalayer.exception.SdkException;
import com.nd.smartcan.datalayer.interfaces.IDataLayer;
import com.nd.smartcan.datalayer.interfaces.IDataObject;
import com.nd.smartcan.datalayer.interfaces.IDataResult;
import com.nd.smartcan.datalayer.interfaces.IDataSource;
import com.nd.smartcan.datalayer.tools.PojoConverter;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 数据加载层封装类，对上层应用屏蔽DataSource操作
 * 
 */
public class ListDataLayer<T> {

	private static final String TAG = "ListDataLayer";
	private IDataLayer mDataLayer;					
	private DataSourceDefine mDataDefine;	
	private Class<T> mTClass;			
	private InnerListListener mListListener;		
	/**
	 * Compared with mTClass.getName() to select JSON-text conversion in nextPage.
	 */
	private static final String STRING_TYPE = "java.lang.String";

	protected static final String DATASOURCE_NAME = "base";					
	
	public ListDataLayer(Api api, DataSourceDefine dataDefine, Class<T> tClass) {
		this.mDataDefine = dataDefine;
		this.mTClass = tClass;
		setPrivateField(api);
	}

	/**
	 * Lazy creation: the definition is read only on the first call to any method that uses the
	 * layer.
	 */
	public IDataLayer getDataLayer() {
		if (null == mDataLayer) {
			mDataLayer = new DataLayerBase();
			mDataLayer.addDataSource(DATASOURCE_NAME,
					getMapFormDataSourceDefine(mDataDefine));
		}
		return mDataLayer;
	}

	private ObjectMapper mObjectMapper = new ObjectMapper();

	/**
	 * 将DataSourceDefine设定为Map形式
	 * 
	 * @param largeDefine
	 *            DataSource定义类
	 * @return Map形式的DataSource定义信息
	 */
	private Map<String, Object> getMapFormDataSourceDefine(
			DataSourceDefine largeDefine) {
		try {
			// Serialises the define to JSON text and parses it back as a plain Map.
			String jsonString = mObjectMapper.writeValueAsString(largeDefine);
			return mObjectMapper.readValue(jsonString, Map.class);
		} catch (JsonProcessingException e) {
			Logger.w(TAG, "getMapFormDataSourceDefine" + e.getMessage());
		} catch (IOException e) {
			Logger.w(TAG, "getMapFormDataSourceDefine" + e.getMessage());
		}
		// Reached only when the round trip throws; the layer then receives an empty definition
		// map.
		Map<String, Object> entity = new HashMap<>();
		return entity;
	}

	/**
	 * 私有方法。设置API接口、类型和模式。
	 */
	private void setPrivateField(Api api) {
		if (null == mDataDefine) {
			Logger.e(getClass(), "DataLayer define error");
		} else {
			mDataDefine.setApiId(api);
			mDataDefine.setType("cacheProxy");
			// List mode here versus detail mode in the single-record wrapper; both use the
			// cacheProxy type.
			mDataDefine.setMode("list");
		}
	}
	
	/**
	 * 重置DataSource至初始状态。
	 */
	public void reset() {
		getDataLayer().reset();
	}

	/**
	 * 向内部的DataSource传入参数。
	 * 
	 * @param paramMap
	 *            键值对参数
	 */
	public void applyParam(Map<String, Object> paramMap) {
		getDataLayer().applyParam(paramMap);
	}

	/**
	 * 异步检索数据，结果通过回调返回。
	 */
	public void retrieveDataAsync(IListDataRetrieveListener<T> listener,
			boolean isForce) {
		getDataLayer().retrieveDataAsync(getListListener(listener), isForce);
	}

	/**
	 * 异步取下一页数据。
	 * 
	 * @param listener
	 */
	public void nextPageAsync(IListDataRetrieveListener<T> listener) {
		// Addresses the "base" source directly and reuses the shared listener, so page results are
		// appended to the same accumulated list.
		getDataLayer().dataSourceForName(DATASOURCE_NAME)
				.nextPageAsync(getListListener(listener));
	}

	/**
	 * 同步取下一页数据
	 * 
	 * @return 数据对象，获取的数据类型为定义文件中指定的泛型
	 * @throws DaoException
	 */
	public List<T> nextPage(boolean isForce) throws DaoException {
		IDataResult result;
		try {
			// A null result yields an empty list rather than an exception.
			result = getDataLayer().dataSourceForName(DATASOURCE_NAME).nextPage(isForce);
			List<T> dataElements = new ArrayList<>();
			if (result != null) {
				List<IDataObject> items = result.allItems();
				if (null != items) {
					for (IDataObject dataObject : items) {
						Map<String, Object> map = dataObject.resultMap();
						if (mTClass.getName().equals(STRING_TYPE)) {
							// For T = String, each item's result map becomes its JSON text, so a
							// map {id=1} is returned as the string {"id":1}.
							dataElements.add((T) new JSONObject(
									map).toString());
						} else {
							dataElements.add(PojoConverter.map2pojo(map, mTClass));

						}
					}
				}
			}
			return dataElements;
		} catch (SdkException e) {
			Logger.w(TAG, "nextPage" + e.getMessage());
			throw new DaoException(e);
		}
	}

	/**
	 * 用于获取DataSourceDefine对象。
	 * 
	 * @return DataSourceDefine对象
	 */
	public DataSourceDefine getDataSourceDefine() {
		return mDataDefine;
	}

	/**
	 * 取数据时有可能抛出异常，异常className为“DaoException”
	 * 
	 * @param isForce
	 *            是否不使用缓存
	 * @return 数据对象List，获取的数据类型为定义文件中指定的泛型
	 * @throws DaoException
	 *             异常
	 */
	public List<T> retrieveData(boolean isForce) throws DaoException {
		try {
			// An SdkException thrown here is logged and rethrown as DaoException.
			Map<String, IDataResult> mapDataResult = getDataLayer()
					.retrieveData(isForce);

			IDataResult resultDic = mapDataResult.get(DATASOURCE_NAME);

			List<T> dataElements = new ArrayList<>();

			// next() advances the cursor, and each getPojo call reads the record just reached;
			// three records produce a list of three.
			while (resultDic.next()) {
				dataElements.add(mapDataResult.get(DATASOURCE_NAME).getPojo(
						mTClass));

			}
			return dataElements;
		} catch (SdkException e) {
			Logger.w(TAG, "retrieveData" + e.getMessage());
			throw new DaoException(e);
		}
	}

	public IDataLayer.IDataLayerRetrieveListener getListListener(
			IListDataRetrieveListener<T> listener) {
		// Reuse keeps mModelList alive across first-page and next-page requests; only the callback
		// target is replaced.
		if (null == mListListener) {
			mListListener = new InnerListListener<>(listener, mTClass);
		}
		mListListener.setCallBackListener(listener);
		return mListListener;
	}

	
	
	
	/**
	 * 下面内部类用于接受DataLayer回调，并根据回调结果组装成SDK需要的类型。
	 */
	public static class InnerListListener<T> implements
			IDataLayer.IDataLayerRetrieveListener {

		private IListDataRetrieveListener<T> mCallBackListener;
		private Class<T> mTClass;

		/**
		 * One list shared by all deliveries; each callback receives a copy of it as it stood at
		 * that delivery.
		 */
		private List<T> mModelList = new ArrayList<>();
		/**
		 * Set only by a code-21 server error, where it stops the following done(); cleared at the
		 * start of each cache or server delivery.
		 */
		private boolean isError = false;

		public InnerListListener(
				IListDataRetrieveListener<T> callBackListener, Class<T> tClass) {
			this.mCallBackListener = callBackListener;
			this.mTClass = tClass;
		}
		/**
		 * 更换Listener操作。
		 * 
		 * @param callBackListener
		 *            回调函数
		 */
		public void setCallBackListener(
				IListDataRetrieveListener<T> callBackListener) {
			this.mCallBackListener = callBackListener;
		}

		/**
		 * @see IDataLayerRetrieveListener#allDone
		 */
		@Override
		public void allDone() {
		}

		/**
		 * @see IDataLayerRetrieveListener#onCacheDataRetrieve
		 */
		@Override
		public void onCacheDataRetrieve(IDataSource dataSource,
				IDataResult dataResult, final boolean hasMore, SdkException e) {
			// Cache delivery resets the error flag before building the list, so an earlier failure
			// does not block a later done().
			isError = false;
			final List<T> modelList = makeListDataSet(dataSource);
			// The global map is read after makeListDataSet has advanced the cursor, and both are
			// captured before any posting.
			final Map<String, Object> globalMap = dataSource.allResult().getGlobal();
			Handler callBackHandler = mCallBackListener
					.getCallBackLooperHandler();
			if (null != callBackHandler) {
				callBackHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallBackListener.onCacheDataRetrieve(modelList,globalMap, hasMore);
					}
				});
			} else {
				mCallBackListener.onCacheDataRetrieve(modelList,globalMap, hasMore);
			}
		}

		/**
		 * @see IDataLayerRetrieveListener#onServerDataRetrieve
		 */
		@Override
		public void onServerDataRetrieve(IDataSource dataSource,
				IDataResult dataResult, final SdkException e) {
			isError = false;
		
			Handler callBackHandler = mCallBackListener
					.getCallBackLooperHandler();
			// 错误码21：代理请求失败
			if (e != null
					&& e.getCode() == 21) {
				if (null != callBackHandler) {
					callBackHandler.post(new Runnable() {
						@Override
						public void run() {
							mCallBackListener.onException(new DaoException(e));
						}
					});
				} else {
					mCallBackListener.onException(new DaoException(e));
				}
				// Set after the exception is posted or delivered, then the method returns, so no
				// list is built or sent.
				isError = true;
				return;
			}

			// A pending refresh result is adopted before building the list, so the server callback
			// sees refreshed data.
			if (dataSource.hasRefreshResult()) {
				dataSource.useRefreshResult();
			}
			
			final List<T> modelList = makeListDataSet(dataSource);
			final Map<String, Object> globalMap = dataSource.allResult().getGlobal();

			if (null != callBackHandler) {
				callBackHandler.post(new Runnable() {
					@Override
					public void run() {
						mCallBackListener.onServerDataRetrieve(modelList,globalMap);
					}
				});
			} else {
				mCallBackListener.onServerDataRetrieve(modelList,globalMap);
			}
		}

		/**
		 * @see IDataLayerRetrieveListener#done
		 */
		@Override
		public void done(IDataSource dataSource) {

			// done() reaches the caller only when the last server delivery did not fail with code
			// 21.
			if(!isError){
				Handler callBackHandler = mCallBackListener
						.getCallBackLooperHandler();
				if (null != callBackHandler) {
					callBackHandler.post(new Runnable() {
						@Override
						public void run() {
							mCallBackListener.done();
						}
					});
				} else {
					mCallBackListener.done();
				}	
			}
		}

		/**
		 * 根据IDataResult对象生成数据对象。
		 * 
		 * @param ds
		 *            IDataSource对象
		 * @return 数据对象，获取的数据类型为定义文件中指定的泛型
		 */
		private List<T> makeListDataSet(IDataSource ds) {

			IDataResult dataResult = ds.allResult();
			// 无论缓存或者网络数据，只要指针在第一条，先清空列表.
			if (dataResult.isPointerAtBegin()) {
				// If the first delivery holds 10 items, the list is cleared and then holds 10. If
				// a later delivery starts with the pointer past the beginning, its 5 items are
				// appended, giving 15.
				mModelList.clear();
			}
			T dest;
			while (dataResult.next()) {
				Logger.i(getClass(), dataResult.resultDictionary().toString());
				dest = (T) dataResult.getPojo(mTClass);
				mModelList.add(dest);
			}

			// A new ArrayList is returned, so later clears and appends do not change lists already
			// handed to callbacks.
			return new ArrayList<>(mModelList);
		}
	}

}
