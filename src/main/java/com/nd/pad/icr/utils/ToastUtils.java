package com.nd.pad.icr.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast工具类
 *
 * 1、能够自动区分主线程和非主线程，防止Handler处理线程和Runtime抛出异常
 */
public final class ToastUtils {
    /**
     * 受保护的默认构造方法
     */
    private ToastUtils() {
    }

    /**
     * 显示Toast
     * 
     * @param context android上下文
     * @param msg 显示的消息内容
     * @param longMessage 消息显示时间类型，true为长类型，false为短类型
     */
    public static void showToast(final Context context, final String msg, final boolean longMessage) {
    	// A Toast must be created on a thread with a Looper. Off the main thread the call is
    	// posted, so showToast returns before the toast appears.
    	if (Looper.myLooper() == Looper.getMainLooper()) {
    		makeToast(context, msg, longMessage);
    	} else {
    		new Handler(Looper.getMainLooper()).post(new Runnable() {
    			@Override
    			public void run() {
    				makeToast(context, msg, longMessage);
    			}
			});
    	}
	}

	/**
	 * 实质进行Toast的地方，由公有的showToast方法调用，防止代码重复
	 *
	 * @param context Android的系统上下文
	 * @param msg 显示显示信息
	 * @param longMessage 消息显示的时长
	 */
	private static void makeToast(Context context, String msg, boolean longMessage) {
		Toast.makeText(context, msg, longMessage ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
