/*
 * Routes log calls to an ILog set through setIlog, falling back to the shared Logger while none is
 * set or after it is set to null. The sink is one static field, so a change applies to all later
 * calls in the process.
 */
package com.nd.smartcan.core.restful;

import com.nd.smartcan.commons.util.logger.Logger;

/**
 * Log输出辅助类，主要用来Log输出被配置化
 */
public final class LogHandler {
	
	private LogHandler(){}
	
	// 日志输出接口
	private static ILog mILog;

	/**
	 * 设置日志输出接口
	 * @param log
	 */
	public static void setIlog(ILog log) {
		mILog = log;
	}
	
	public static void e(String tag, String msg) {
		if (mILog != null) mILog.e(tag, msg);
		else Logger.e(tag, msg);
	}
	
	public static void w(String tag, String msg) {
		if (mILog != null) mILog.w(tag, msg);
		else Logger.w(tag, msg);
	}
	
	public static void d(String tag, String msg) {
		if (mILog != null) mILog.d(tag, msg);
		else Logger.d(tag, msg);
	}
	
	public static void i(String tag, String msg) {
		if (mILog != null) mILog.i(tag, msg);
		else Logger.i(tag, msg);
	}
}
