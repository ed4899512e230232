/*
 * Wraps the Android system DownloadManager as a process-wide singleton: each startNewDownloadTask
 * overload builds a Request, enqueues it and records the returned id in downloadQueue. The
 * completion receiver is registered when the queue goes from empty to one entry, and it
 * unregisters itself once the queue empties again. For each completion broadcast whose id is
 * tracked, the receiver queries the manager for that row and reports either the local URI or the
 * status code to the listener. destory unregisters the receiver and drops pending ids.
 */
package com.nd.smartcan.core.download;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.nd.smartcan.core.restful.ResourceException;

import java.io.File;
import java.util.ArrayList;

/**
 * 文件下载器
 * 
 * 封装系统DownloadManager
 */
public class DownloadHandler {
	
	private DownloadManager manager;
	private ArrayList<Long> downloadQueue;
	private Context context;
	private DownloadListener listener;
	
	private static DownloadHandler sInstance;
	
	/**
	 * 取单例
	 * @param context
	 * @param listener
	 * @return
	 */
	public static DownloadHandler getInstance(Context context, DownloadListener listener){
		// Only the first call's context and listener are kept; later calls return the same
		// instance and their arguments are not used.
		if(sInstance == null){
			sInstance = new DownloadHandler(context, listener);
		}
		return sInstance;
	}
	
	/**
	 * 构造函数
	 * @param context
	 * @param listener
	 */
	@TargetApi(9)
	private DownloadHandler(Context context, DownloadListener listener){
		this.context = context;
		this.listener = listener;
		
		manager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	}	
	
	/**
	 * 从url中取得filename
	 * @param url
	 * @return
	 */
	private String getFilename(String url){
		String ret = "";
		
		if(!TextUtils.isEmpty(url)){
			url = url.replace("\\", "/").toLowerCase().trim();
			int st = url.lastIndexOf("/");
			if(st >= 0) ret = url.substring(st + 1);
		}
		
		return ret;
	}
	
	/**
	 * 添加新下载项目
	 * @param url
	 * @param title
	 */
	@TargetApi(9)
	public void startNewDownloadTask(String url, String title) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		if(!TextUtils.isEmpty(title)) request.setTitle(title);
		
		long mReqId = manager.enqueue(request);
		
		if(downloadQueue == null) downloadQueue = new ArrayList<Long>();
		// Registering only when the queue is empty means one registration covers all overlapping
		// downloads; the next start after the queue drains registers again.
		if(downloadQueue.size() == 0) context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		downloadQueue.add(mReqId);
		
	}
	
	/**
	 * 取下载的目标SD卡路径
	 * @return
	 */
	private File getSDPath(){ 
		File sdDir = null; 
		
		// Returns null unless the external storage state is mounted.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
		if(sdCardExist)    
			sdDir = Environment.getExternalStorageDirectory();   
		
		return sdDir;   
	}	
	
	/**
	 * 添加新下载项目，下载到外部分区
	 * @param context
	 * @param url
	 * @param title
	 */
	@TargetApi(9)
	public void startNewDownloadTask(Context context, String url, String title) throws ResourceException {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		
		// The passed context replaces the stored one and is used for the destination directory and
		// the receiver registration below.
		this.context = context;
		
		File targetPath = getSDPath();
		// When storage is not mounted no destination is set, so the request keeps the manager's
		// default location.
		if(targetPath != null){
			String filename = getFilename(url);
			// A null type puts the file at the root of the app's external files directory, under
			// the name taken from the url.
			request.setDestinationInExternalFilesDir(context, null, filename);
		}
		
		if(!TextUtils.isEmpty(title)) request.setTitle(title);
		
		long mReqId = manager.enqueue(request);
		
		if(downloadQueue == null) downloadQueue = new ArrayList<Long>();
		if(downloadQueue.size() == 0) this.context.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		
		downloadQueue.add(mReqId);
	}	
	
	/**
	 * 添加新下载项目
	 * @param url
	 */
	@TargetApi(9)
	public void startNewDownloadTask(String url) {
		startNewDownloadTask(url, null);
	}	
	
	/**
	 * 下载确认接收器
	 */
	BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@TargetApi(9)
		@Override
		public void onReceive(Context context, Intent intent) {
			if(downloadQueue == null) return;
			
			// -1 is the fallback when the broadcast carries no id; ids not in downloadQueue, such
			// as downloads started elsewhere, are only subject to the empty check below.
			long mReqId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if(downloadQueue.contains(mReqId)){
				// mReqId is boxed to a Long here, so this removes by value rather than by index.
				downloadQueue.remove(mReqId);
				
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(mReqId);
				Cursor c = manager.query(query);
				// An empty cursor means the row no longer exists, which is reported as failure
				// code -1.
				if (c.moveToFirst()) {
					int sts = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if(DownloadManager.STATUS_SUCCESSFUL == sts){
						String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
						if(listener != null) listener.onDownloadFinished(url);
					}else{
						if(listener != null) listener.onDownloadFailed(sts);
					}
				}else{
					if(listener != null) listener.onDownloadFailed(-1);
				}
				c.close();
			}
			// Unregisters through the broadcast's context once no tracked download is pending.
			if(downloadQueue.size() == 0){
				context.unregisterReceiver(this);
			}
		}
	};	
	
	/**
	 * 注销本类使用的系统对象
	 * @param context
	 */
	public void destory(Context context){
		// The receiver is registered only while ids are pending, so unregistering is limited to
		// that case; the singleton itself stays alive.
		if(downloadQueue != null && downloadQueue.size() > 0){
			context.unregisterReceiver(downloadReceiver);
			downloadQueue.clear();
		}
		
		this.context = null;
	}

}
