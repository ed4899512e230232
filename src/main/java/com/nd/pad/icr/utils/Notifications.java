/*
 * Builds and posts the app's status-bar notifications. Each show method fetches the
 * NotificationManager, builds a Notification.Builder with the app icon and the app name as ticker,
 * and posts it under a fixed ID per kind. The IDs are 256 for service, 512 for progress, 768 for
 * network, 1280 for play and 1536 for forbidden. Reposting under the same ID replaces the earlier
 * notification, and cancelNotification removes one by the ID its caller passes. buildNotification
 * only returns a Notification and leaves posting to the caller.
 */
package com.nd.pad.icr.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.nd.pad.icr.service.InitBackgroundService;
import com.nd.pad.vrclass.R;

/**
 * 通知消息封装类
 * 
 * 用于在通知栏显示各类通知
 */
public class Notifications {
	/**
	 * 显示VR服务相关的通知消息
	 * 
	 * @param context 上下文
	 * @param msg 通知消息
	 */
	public static void showServiceNotification(Context context, String msg) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    
		// Tapping the notification starts InitBackgroundService. FLAG_CANCEL_CURRENT cancels any
		// earlier PendingIntent with request code 0 for this intent, so each call installs a fresh
		// one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, new Intent(context, InitBackgroundService.class), PendingIntent.FLAG_CANCEL_CURRENT);
	    
		String contentTitle = context.getString(R.string.vr_player_service);
		String tickerText = context.getString(R.string.app_name_user);
		
		Notification.Builder nb = new Notification.Builder(context)
	    	    .setSmallIcon(R.drawable.icr_logo)
        		.setTicker(tickerText)
	    	    .setContentTitle(contentTitle)
	    	    .setContentText(msg)
	    	    .setContentIntent(pendingIntent);
		
		Notification n = nb.build();
		// FLAG_NO_CLEAR keeps the service notification from being removed by the user's clear-all
		// action; it stays until cancelNotification(context, 256) is called.
		n.flags |= Notification.FLAG_NO_CLEAR;
		notificationManager.notify(256, n);
	}
	
	/**
	 * 显示进度通知
	 * 
	 * @param context 上下文
	 * @param contentTitle 通知标题
	 * @param msg 通知消息
	 * @param max 最大值
	 * @param progress 当前进度
	 * @param ongoing 是否持续
	 */
	public static void showProgressNotification(Context context, String contentTitle, String msg, int max, int progress, boolean ongoing) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    
		String tickerText = context.getString(R.string.app_name_user);
		
		// No content intent is set here, so tapping the progress notification does nothing.
		// Whether it can be swiped away depends on the ongoing argument.
		Notification.Builder nb = new Notification.Builder(context)
	    	    .setSmallIcon(R.drawable.icr_logo)
        		.setTicker(tickerText)
	    	    .setContentTitle(contentTitle)
	    	    .setContentText(msg)
	    	    .setProgress(max, progress, false)
	    	    .setOngoing(ongoing);
		
		// Calling again with new progress values reposts under ID 512, so one bar updates in place
		// instead of stacking notifications.
		notificationManager.notify(512, nb.build());
	}
	
	/**
	 * 通用取消通知消息
	 * 
	 * @param context 上下文
	 * @param notifyID 通知消息ID
	 */
	public static void cancelNotification(Context context, int notifyID) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifyID);
	}

	/**
	 * 显示VR课堂网络通知消息
	 * 
	 * @param context android上下文
	 * @param msg 通知消息
	 * @param ongoing 通知消息是否持续
	 */
	public static void showNetworkNotification(Context context, String msg, boolean ongoing) {
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String contentTitle = context.getString(R.string.vr_classroom_network);
		String tickerText = context.getString(R.string.app_name_user);
		
		Notification.Builder nb = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icr_logo)
				.setTicker(tickerText)
				.setContentTitle(contentTitle)
				.setContentText(msg)
				.setOngoing(ongoing);
		// ID 768 lets repeated network messages overwrite each other. Passing ongoing=false makes
		// the notification dismissible, and a later call can replace it.
		notificationManager.notify(768, nb.build());
	}
	
	/**
	 * 构造notification对象
	 * 
	 * @param context android上下文
	 * @param message 消息内容
	 * @return notification对象
	 */
	public static Notification buildNotification(Context context, String message) {
		String title = context.getString(R.string.app_name_user);

		Notification.Builder nb = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icr_logo)
				.setTicker(title)
				.setContentTitle(title)
				.setContentText(message);

		Notification notification = nb.build();

		// The notification is marked no-clear before it is returned, so whoever posts it must
		// cancel it explicitly.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		return notification;
	}

	/**
	 * 显示播放VR课程的通知消息
	 * 
	 * @param context android上下文
	 * @param msg 通知消息
	 */
	public static void showPlayNotification(Context context, String msg) {
		String contentTitle = context.getString(R.string.play_vr_res);
		String tickerText = context.getString(R.string.app_name_user);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icr_logo)
				.setTicker(tickerText)
				.setContentTitle(contentTitle).setContentText(msg)
				.setAutoCancel(true);
		notificationManager.notify(1280, nb.build());
	}

	/**
	 * 显示禁止学生端播放VR课程的通知消息
	 *
	 * @param context android上下文
	 * @param msg 通知消息
	 */
	public static void showForbiddenNotification(Context context, String msg) {
		String contentTitle = context.getString(R.string.forbidden_vr_res);
		String tickerText = context.getString(R.string.app_name_user);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder nb = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icr_logo)
				.setTicker(tickerText)
				.setContentTitle(contentTitle)
				.setContentText(msg)
				.setAutoCancel(true);
		// The forbidden message uses its own ID 1536, so it can appear at the same time as a play
		// notification instead of replacing it.
		notificationManager.notify(1536, nb.build());
	}
}
