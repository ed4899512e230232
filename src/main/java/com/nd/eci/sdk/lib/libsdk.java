/*
 * A second binding to the same adhoc_sdk native library, with its own load flag and a smaller set
 * of native methods. The static initializer tries the load once, and initJNI retries it only while
 * the flag is false. The on* methods log each event with android.util.Log. Most then forward some
 * of their arguments to static NetSdkService methods, mostly those with a 2 suffix, while
 * onSendProgress and onNetworkAvaialble only log. The load flag is the only field that changes.
 */
package com.nd.eci.sdk.lib;

import android.util.Log;

import com.nd.eci.sdk.sysinfo.ArrayUtil;
import com.nd.pad.icr.network.adhoc.NetSdkService;

import java.util.List;

public final class libsdk {

	private static final String TAG = libsdk.class.getSimpleName();

	/**
	 * Set to true only after both loadLibrary and native_class_init succeed, and never reset.
	 */
	private static boolean mAlreadyInitJNI = false;

	static {
		// Runs once when the class loads; after a load, later initJNI calls only log the warning.
		initJNI();
	}

	/**
	 * Private, so the class is used only through its static members.
	 */
	private libsdk() {

	}

	public static void initJNI() {
		if (mAlreadyInitJNI) {
			Log.w(TAG, "WARNING: Already Init JNI!");
		}
		else {
			try {
				/* lib path */
				String path = System.getProperty("java.library.path");
				Log.d(TAG, "lib path : " + path);

				System.loadLibrary("adhoc_sdk");
				native_class_init();
				// Set only once the library is loaded, so isInitJNI() stays false after a failure.
				mAlreadyInitJNI = true;
			} catch (UnsatisfiedLinkError e) {
				Log
				        .e(TAG, "WARNING: Could not load library libJNI.so!");
				Log.e(TAG, "UnsatisfiedLinkError : " + e);
			} catch (Exception e) {
				Log.e(TAG, "Exception In Initializer Error.");
				Log.e(TAG, "Exception : " + e);
			}
		}
	}

	public static boolean isInitJNI() {
		return mAlreadyInitJNI;
	}

	public native static void native_setLogPathAndName(String path, String name);

	public native static int native_setRecvFilePath(String path);

	public native static void native_setBroadcastPort(int port);

	public native static boolean native_join();

	public native static boolean native_disJoin();

	public native static void native_pauseSession(long sessionId);

	public native static void native_resumeSession(long sessionId);

	public native static void native_cancel(long sessionId);

	public native static int native_cancelReceive(long sessionId);

	public native static long native_sendCmd(long sessionId, String[] userIdList,
	        byte[] cmd, int completeLevel, int cmdSize);

	public native static long native_sendCmdEx(long sessionId, String[] ipList,
	        byte[] cmd, int completeLevel, int cmdSize);

	public native static long native_sendData(long sessionId, String[] userIdList,
	        byte[] info, int infoSize, byte[] data, int dataSize, int completeLevel);

	/**
	 * Takes fileInfoSize before completeLevel, while libadhoc.native_sendFile takes method before
	 * fileInfoSize; both are ints, so calls copied between the two compile but swap these
	 * arguments.
	 */
	public native static long native_sendFile(long sessionId, String[] userIdList,
	        String filePath, byte[] fileInfo, int fileInfoSize, int completeLevel);

	public native static long native_createSessionID();

	public native static long native_getCurrentTimeStamp();

	private native static void native_class_init();

	public native static boolean native_start(String masterIP, int port);

	public native static int native_stop();

	// Callbacks that notifies Java layer if progress changed,exception occurs,completes...

	public static void onSendProgress(long sessionId, String[] userIdList,
	        int[] progressList) {
		// Converted to a list only for the log message; progressList is neither logged nor
		// forwarded, and nothing reaches NetSdkService.
		List<String> userIdList2 = ArrayUtil.toList(userIdList);
		Log.d(TAG, "On Send Progress : session Id = "
		        + sessionId + ", user Id = " + userIdList2);

	}

	public static void onSendException(long sessionId, String userId, int errCode,
	        String errMsg) {
		// userId appears only in the log; NetSdkService receives just the session id, error code
		// and message.
		Log.d(TAG, "On Send Exception : session Id = " + sessionId
		        + ", user Id = " + userId + ", errCode = " + errCode + ", errMsg = "
		        + errMsg);
		NetSdkService.onSendException2(sessionId, errCode, errMsg);
	}

	public static void onSendComplete(long sessionId, String userId) {
		Log.d(TAG, "On Send Complete : session Id = " + sessionId
		        + ", user Id = " + userId);
		NetSdkService.onSendComplete2(sessionId);
	}

	public static void onBroadcastArrive(long sessionId, byte[] data) {
		// data.length throws NullPointerException for a null array before the forward runs; the
		// same holds for every callback here that logs a length.
		Log.d(TAG, "on Broadcast Arrive : session Id = " + sessionId
		        + ", data length = " + data.length);
		NetSdkService.onBroadcastArrive2(sessionId, data);
	}

	public static void onCmdArrive(long sessionId, String from, byte[] data) {
		Log.d(TAG, "On Cmd Arrive : session Id = " + sessionId
		        + ", from = " + from + ", data length = " + data.length);
		NetSdkService.onCmdArrive2(sessionId, data);
	}
	
	public static void onCmdArriveEx(long sessionId, String from, byte[] data) {
		Log.d(TAG, "On Cmd Arrive Ex : session Id = " + sessionId
		        + ", from = " + from + ", data length = " + data.length);
		// Forwards to the same onCmdArrive2 as onCmdArrive and drops from, so NetSdkService cannot
		// tell the two kinds of command apart.
		NetSdkService.onCmdArrive2(sessionId, data);
	}

	public static int onDataArriveBegin(long sessionId, String from, byte[] info,
	        int sizeOfData) {
		// new String(info) decodes with the platform default charset and throws
		// NullPointerException if info is null, before anything is forwarded.
		Log.d(TAG, "on Data Arrive Begin : session Id = " + sessionId
		        + ", from = " + from + ", info = " + new String(info)
		        + ", data length = " + sizeOfData);
		// The int from onDataArriveBegin2 is returned unchanged to the caller.
		return NetSdkService.onDataArriveBegin2(sessionId, info, sizeOfData);
	}

	public static void onDataArriveComplete(long sessionId, byte[] data) {
		Log.d(TAG, "On Data Arrive Complete : session Id = "
		        + sessionId + ", data length = " + data.length);
		NetSdkService.onDataArriveComplete2(sessionId, data);
	}

	public static void onDataArriveProgress(long sessionId, int sizeOfData,
	        int sizeOfCurrent) {
		// Only the total size is logged; sizeOfCurrent is forwarded but not logged.
		Log.d(TAG, "On Data Arrive Progress : session Id = "
		        + sessionId + ", totalSize = " + sizeOfData);
		NetSdkService.onDataArriveProgress2(sessionId, sizeOfData, sizeOfCurrent);
	}

	public static void onDataArriveException(long sessionId, int errCode, String errMsg) {
		Log.d(TAG, "On Data Arrive Exception : session Id = "
		        + sessionId + ", errCode = " + errCode + ", errMsg = " + errMsg);
		NetSdkService.onDataArriveException2(sessionId, errCode, errMsg);
	}

	public static int onFileArriveBegin(long sessionId, String from, String filePath,
	        byte[] info, int fileSize) {
		Log.d(TAG, "On File Arrive Begin : session Id = " + sessionId
		        + ", file path = " + filePath + ", file size = " + fileSize);
		// The int from onFileArriveBegin2 is returned unchanged; info is forwarded but not logged.
		return NetSdkService.onFileArriveBegin2(sessionId, filePath, info, fileSize);
	}

	public static void onFileArriveProgress(long sessionId, int fileSize, int sizeOfRecv) {
		Log.d(TAG, "On File Arrive Progress : session Id = "
		        + sessionId + ", file size = " + fileSize + ", recv size = "
		        + sizeOfRecv);
		NetSdkService.onFileArriveProgress2(sessionId, fileSize, sizeOfRecv);
	}

	public static void onFileArriveComplete(long sessionId, String filePath) {
		Log.d(TAG, "On File Arrive Complete : session Id = "
		        + sessionId + ", file path = " + filePath);
		NetSdkService.onFileArriveComplete2(sessionId, filePath);
	}

	public static void onFileArriveException(long sessionId, int errCode, String errMsg) {
		Log.d(TAG, "on File Arrive Exception : sessionId = "
		        + sessionId + ", errCode = " + errCode + ", errMsg = " + errMsg);
		NetSdkService.onFileArriveException2(sessionId, errCode, errMsg);
	}

	public static void onConnectionClosed(int errCode) {
		Log.d(TAG, "on connection closed : errCode = " + errCode);
		NetSdkService.onConnectionClosed(errCode);
	}

	public static void onNetworkAvaialble() {
		// Only logs; no NetSdkService method is called for this event.
		Log.d(TAG, "onNetworkAvaialble");

	}

	public static void onConnectionAvaialble() {
		Log.d(TAG, "onConnectionAvaialble");
		// Passes null as the only argument of onConnected2, so no connection details reach
		// NetSdkService.
		NetSdkService.onConnected2(null);

	}

	public static void onNetworkCongestion(int status) {
		Log.d(TAG, "onNetworkCongestion : status = " + status);
		NetSdkService.onNetworkCongestion2(status);

	}

	public static void onServiceClosed(int errCode) {
		Log.d(TAG, "onServiceClosed : errCode = " + errCode);
		NetSdkService.onServiceClosed2(errCode);

	}

}
