/*
 * Loads the adhoc_sdk native library, declares its native entry points, and provides static on*
 * methods that pass each event to the AdhocImplement singleton. Arguments go through unchanged,
 * except that onSendCompleteAll converts its arrays to lists. Two of those methods also keep the
 * shared connected flag that getServiceConnected reads: onConnectionAvaialble sets it and
 * onConnectionClosed clears it. The class also holds a master name and an Android Context set from
 * outside, and GetHeartBeatInfo needs that Context to build a DeviceInfo through SystemStats. The
 * native methods work only after initJNI has loaded the library, which the static initializer
 * attempts when the class is initialized.
 */
package com.nd.eci.sdk.lib;

import android.content.Context;

import com.nd.eci.sdk.api.AdhocImplement;
import com.nd.eci.sdk.log.AppLogger;
import com.nd.eci.sdk.sysinfo.SystemStats;
import com.nd.eci.sdk.sysinfo.TextUtil;
import com.nd.eci.sdk.data.DeviceInfo;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class libadhoc {
	private static final String TAG = libadhoc.class.getSimpleName();
	private static String master="";
	/**
	 * Written only by the two connection callbacks and read by getServiceConnected; as an
	 * AtomicBoolean, a value set on one thread is visible to readers on other threads.
	 */
	private static AtomicBoolean connected = new AtomicBoolean(false);
	/**
	 * compareAndSet in initJNI lets only one caller move this from false to true, so two
	 * concurrent calls cannot both run the load.
	 */
	private static AtomicBoolean mAlreadyInitJNI = new AtomicBoolean(false);
	/**
	 * Fallback returned by GetHeartBeatInfo, built with new DeviceInfo() so its int fields start
	 * at zero; the same instance goes to every caller that gets the fallback.
	 */
	private static DeviceInfo nullInfo = new DeviceInfo();
	/**
	 * Null until setContext is called; while it is null, GetHeartBeatInfo skips SystemStats and
	 * returns nullInfo.
	 */
	private static Context context = null;
	
	static {
		// Runs when the class is first loaded, so any later explicit initJNI call only logs the
		// warning below unless loading failed.
		initJNI();
	}
	
	public static void initJNI() {
		if (mAlreadyInitJNI.compareAndSet(false, true)){
			
			try {
				// loadLibrary maps the name to the platform file name, libadhoc_sdk.so on Android,
				// and throws UnsatisfiedLinkError if no such library is found on the library path.
				System.loadLibrary("adhoc_sdk");
				native_class_init();
			} catch (UnsatisfiedLinkError e) {
				AppLogger.errorWithTag(TAG, "UnsatisfiedLinkError : " + e);
				mAlreadyInitJNI.set(false);
			} catch (Exception e) {				
				AppLogger.errorWithTag(TAG, "Exception : " + e);
				mAlreadyInitJNI.set(false);
			} catch (NoClassDefFoundError e) {
				AppLogger.errorWithTag(TAG, "Exception : " + e);
				mAlreadyInitJNI.set(false);
			}
			
			// native_class_init runs only after a successful load. The flag is already true by then,
			// and a failure resets it, so a later initJNI call may try the load again.
			
			AppLogger.debugWithTag(TAG, "native_class_init() finished");
		}
		else{
			AppLogger.warnWithTag(TAG, "WARNING: Already Init JNI!");
		}
	}
	
	public static boolean isInitJNI() {
		return mAlreadyInitJNI.get();
	}
	
	/**
	 * Listeners are notified before the flag is set, so getServiceConnected called from inside the
	 * notification still returns the previous value, and if the notification throws the flag is
	 * not set.
	 */
	public static void onConnectionAvaialble( ) {
		AdhocImplement.getInstance().notifyConnectionAvailable();
		connected.set(true);
	}

	/**
	 * Same order as onConnectionAvaialble: if notifyConnectionClosed throws, connected keeps its
	 * previous value.
	 */
	public static void onConnectionClosed(int errCode) {
		AdhocImplement.getInstance().notifyConnectionClosed(errCode);
		connected.set(false);
	}

	public static void onNetworkAvaialble() {
		AdhocImplement.getInstance().notifyNetworkAvailable();
		
	}

	public static void onNetworkCongestion(int status) {
		AdhocImplement.getInstance().notifyNetworkCongestion(status);
	}

	public static void onServiceClosed(int errCode) {
		AdhocImplement.getInstance().notifyServiceClosed(errCode);
	}
	
	
	public static void onClientBindComplete(String userId) {
		AdhocImplement.getInstance().notifyClientBindComplete(userId);
	}
	
	public static void onClientBindException(String userId, int errCode, String errMsg) {
		AdhocImplement.getInstance().notifyClientBindException(userId, errCode, errMsg);
	}

	public static void onSendProgress(long sessionId, String[] userIds, int[] progress)
	{
		AdhocImplement.getInstance().notifySendProgress(sessionId, userIds, progress);
	}

	public static void onSendException(long sessionId, String userId, int errCode, String errMsg)
	{
		AdhocImplement.getInstance().notifySendException(sessionId, userId, errCode, errMsg);
	}

	public static void onSendComplete(long sessionId, String userid) {
		AdhocImplement.getInstance().notifySendComplete(sessionId, userid);
	}

	/**
	 * Arrays.asList wraps each array as a fixed-size list backed by that array, without copying; a
	 * null array throws NullPointerException before AdhocImplement is reached.
	 */
	public static void onSendCompleteAll(long sessionId, String[] userIdList,String[] userIdList_ail, int code) {
		AdhocImplement.getInstance().notifySendCompleteAll(sessionId, Arrays.asList(userIdList), Arrays.asList(userIdList_ail), code);
	}

	public static void onBroadcastArrive(long sessionId, byte[] data) {
		AdhocImplement.getInstance().notifyBroadcastArrive(sessionId, data);
	}
	
	public static void onCmdArrive(long sessionId, String from, byte[] data) {
		AdhocImplement.getInstance().notifyCmdArrive(sessionId, from, data);
	}
	
	public static void onCmdArriveEx(long sessionId, String from, byte[] data) {
		AdhocImplement.getInstance().notifyCmdArriveEx(sessionId, from, data);
	}
	
	/**
	 * The int from notifyDataArriveBegin is handed back unchanged to whoever invoked this method.
	 */
	public static int onDataArriveBegin(long sessionId, String from, byte[] info, int infoSize) {
		return AdhocImplement.getInstance().notifyDataArriveBegin(sessionId, from, info, infoSize);
	}

	public static void onDataArriveProgress(long sessionId, int dataSize, int recvSize) {
		AdhocImplement.getInstance().notifyDataArriveProgress(sessionId, dataSize, recvSize);
	}

	public static void onDataArriveComplete(long sessionId, byte[] data) {
		AdhocImplement.getInstance().notifyDataArriveComplete(sessionId, data);	
	}

	public static void onDataArriveException(long sessionId, int errCode, String errMsg)
	{
		AdhocImplement.getInstance().notifyDataArriveException(sessionId, errCode, errMsg);	
	}

	/**
	 * As with onDataArriveBegin, the int from AdhocImplement is returned unchanged.
	 */
	public static int onFileArriveBegin(long sessionId, String from, String filePath, byte[] info, int fileSize)
	{
		return AdhocImplement.getInstance().notifyFileArriveBegin(sessionId, from, filePath, info, fileSize);
	}

	public static void onFileArriveProgress(long sessionId, int fileSize, int recvSize) {
		AdhocImplement.getInstance().notifyFileArriveProgress(sessionId, fileSize, recvSize);
	}

	public static void onFileArriveComplete(long sessionId, String filePath) {
		AdhocImplement.getInstance().notifyFileArriveComplete(sessionId, filePath);
	}

	public static void onFileArriveException(long sessionId, int errCode, String errMsg) {
		AdhocImplement.getInstance().notifyFileArriveException(sessionId, errCode, errMsg);
	}
	
	public static void onServantConnected(String ip) {
		AdhocImplement.getInstance().notifyServantConnected(ip);
	}
	
	public static void onServantDisconnected(String ip, int reason) {
		AdhocImplement.getInstance().notifyServantDisconnected(ip, reason);
	}
	
	public static void onMasterDuplicate(String masterIp, int port) {
		AdhocImplement.getInstance().notifyMasterDuplicate(masterIp, port);
	}
	
	public static void onServantCongestion(String[] ips, int[] status) {
		AdhocImplement.getInstance().notifyServantCongestion(ips, status);
	}
	/**
	 * Returns whether the native layer has reported an available connection.
	 * */
	public static boolean getServiceConnected(){
		return connected.get();
	}
	
	/**
	 * Values that TextUtil.isBlank reports as blank are ignored, so master keeps its previous
	 * value, which starts as the empty string.
	 */
	public static void setMasterName(String str){
		if(!TextUtil.isBlank(str))
			master = str;	
	}
	public static String getMasterName(){
		return master;
	}
	
	/**
	 * With a Context set, this returns whatever SystemStats.getDeviceInfo gives. With no Context,
	 * or if that call throws an Exception, it returns the shared nullInfo; in the exception case
	 * the stack trace is printed first.
	 */
	public static DeviceInfo GetHeartBeatInfo(){
		DeviceInfo d = nullInfo;
		try{
			d = (context!=null)? SystemStats.getDeviceInfo(context):nullInfo;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		return d;
	}
	
	/**
	 * Kept in a static field until replaced; passing null sends GetHeartBeatInfo back to nullInfo.
	 */
	public static void setContext(Context ctx){
		context = ctx;
	}
	
	
	
	
	/* jni */

	private native static void native_class_init();

	/**
	 * Calling any of these native methods before the library is loaded throws
	 * UnsatisfiedLinkError, so callers can check isInitJNI first.
	 */
	public native static void native_setLogPathAndName(String path, String name);

	public native static int native_setClassCode(String classCode);

	public native static int native_setRecvFilePath(String path);

	public native static void native_setBroadcastPort(int port);

	public native static boolean native_join();

	public native static boolean native_disJoin();

	public native static boolean native_bindClient(String server, String method);
	
	public native static int native_restartMaster(String server);

	public native static int native_pauseSession2(long sessionId);

	public native static int native_resumeSession2(long sessionId);

	public native static String native_getUserIpById(String userId);

	public native static void native_cancel(long sessionId);

	public native static int native_cancelReceive(long sessionId);

	public native static int native_cancelReceiveWithErr(long sessionId, int errCode);
	
	public native static long native_sendCmd(long sessionId, String[] userIds, byte[] cmd, int method, int cmdSize);

	public native static long native_sendCmdEx(long sessionId, String[] ips, byte[] cmd, int method, int cmdSize);
	
	public native static long native_setBroadcastData(long sessionId, int method, int payloadSize, byte[] payload, int payloadLength);

	public native static long native_sendData(long sessionId, String[] userIds, byte[] info, int infoSize, byte[] data, int dataSize, int method);

	public native static long native_sendFile(long sessionId, String[] userIds, String filePath, byte[] fileInfo, int method, int fileInfoSize);

	public native static long native_createSessionID();
	
	public native static long native_getCurrentTimeStamp();


	public native static int native_setTurnId(String turnId);

	public native static int native_startServant(String masterIp, int port);

	public native static int native_startMaster(String localIp,String turnIp,int turnPort);

	public native static int native_startServantWithIpList(String[] masterIps, int[] ports);

	public native static int native_stopMaster();

	public native static int native_stop();

	public native static long native_startMulticastScreen(long sessionId, String[] userIds, int clientId,
	        int sourceType, int width, int height, int bitrate, int gopSize,
	        int frameRate);

	public native static int native_stopMulticastScreen();

	public native static int native_startReceiveScreenCast(byte[] outBuffer, int bufferSize, long objAddr,
	        int width, int height, int bitrate);

	public native static int native_stopReceivingScreenCast(byte[] outBuffer, int bufferSize);
	
	public native static int native_addMulticastReceiver(long sessionId, String multicastAddress);
	
}
