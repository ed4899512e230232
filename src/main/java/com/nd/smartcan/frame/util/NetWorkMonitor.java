/*
 * Lazily created singleton that fans connection events out to registered listeners and stores a
 * network type integer. networkConnected and networkDisconnected call every listener, in
 * registration order, with true or false. The stored type is never interpreted here.
 */
package com.nd.smartcan.frame.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络监测器
 */
public final class NetWorkMonitor {
    
    /**
     * 网络状态变化回调接口
     */
	public interface INetWorkStatusChangeListener {
		/**
		 * 网络状态改变回调
		 * @param isallow 是否已连接网络
		 */
	    public void onNetWorkChange(boolean isallow);
	}

	/**
	 * Volatile makes the double-checked creation in instance() publish a fully built object to
	 * other threads.
	 */
	private static volatile NetWorkMonitor mMonitor;

	
	/**
	 * 获取单例对象
	 * @return
	 * 	NetWorkMonitor Instance
	 */
	public static NetWorkMonitor instance() {
		if (mMonitor == null) {
			synchronized(NetWorkMonitor.class) {
				if (mMonitor == null) {
					mMonitor = new NetWorkMonitor();
				}
			}
		}

		return mMonitor;
	}

	private List<INetWorkStatusChangeListener> mNetWorkListener = new ArrayList<INetWorkStatusChangeListener>();

	private int mNetType = -100000;

	
	/**
	 * 注册网络变化监听器
	 * @param inform
	 *     网络变化监听器
	 */
	public void registerNetWorkStatusChangeInform(INetWorkStatusChangeListener inform) {
		// Duplicates are kept, so a listener added twice is called twice. remove drops only its
		// first occurrence.
		mNetWorkListener.add(inform);
	}

	/**
	 * 注销网络状态变更监听器
	 * @param inform
	 *     网络变化监听器
	 */
	public void unRegisterNetWorkStatusChangeInform(INetWorkStatusChangeListener inform) {
		mNetWorkListener.remove(inform);
	}

	/**
	 * 网络连接成功回调
	 */
	public void networkConnected() {
	    // The list is a plain ArrayList, so a listener must not register or unregister during this
	    // loop. Doing so makes the iterator throw ConcurrentModificationException.
	    for (INetWorkStatusChangeListener intForm : mNetWorkListener) {
	        intForm.onNetWorkChange(true);
	    }
	}
	
	/**
	 * 网络连接断开回调
	 */
	public void networkDisconnected() {
	    for (INetWorkStatusChangeListener intForm : mNetWorkListener) {
	        intForm.onNetWorkChange(false);
	    }
	}

	/**
	 * 获取网络类型
	 * @return
	 *     网络类型
	 */
	public int getCurrentType() {
		return mNetType;
	}
	
	/**
	 * 设置网络类型
	 * @param type
	 *     网络类型
	 */
	public void setCurrentType(int type) {
		mNetType = type;
	}
}
