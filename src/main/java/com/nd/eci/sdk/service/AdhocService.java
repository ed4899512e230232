/*
 * Bound Android service that exposes the ad hoc networking SDK to clients through an IAdhoc
 * binder. onCreate stores the service as the static context, hands the application context to
 * libadhoc and binds the AdhocImplement singleton; onDestroy clears the context and unbinds. Each
 * send method reads the current master name from libadhoc, asks AdhocImplement for a fresh session
 * ID and forwards the payload with SEND_TIME_OUT. The callback a client registers is kept in a
 * field that other code reads through getCallback.
 */
package com.nd.eci.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.nd.eci.sdk.IAdhoc;
import com.nd.eci.sdk.IAdhocCallback;
import com.nd.eci.sdk.api.AdhocImplement;
import com.nd.eci.sdk.lib.libadhoc;
import com.nd.eci.sdk.log.AppLogger;

import java.util.Arrays;
import java.util.List;

public class AdhocService extends Service {

	/**
	 * Set in onCreate and reset to null in onDestroy, so getContext returns null whenever no
	 * instance is alive.
	 */
	private static Context appContext = null;
	private static final String tag = AdhocService.class.getSimpleName();
	/**
	 * The binder's sends take no time-out (their length is the data's), so each waits as long as
	 * the SDK allows, as the app's own requests do (AdHocNetworkManager.sendRequest).
	 */
	private static final int SEND_TIME_OUT = 2147483;
	
	public static Context getContext() {
		return appContext;
	}
	
	/**
	 * Written by the binder's setCallback, which startAndJoin also calls; null until a client
	 * registers one.
	 */
	IAdhocCallback callback;
	
	public IAdhocCallback getCallback(){
		return callback;
	}
	
	/**
	 * Returned from onBind; its methods forward to the AdhocImplement singleton or to libadhoc,
	 * turning int results into booleans where the interface asks for them.
	 */
	IAdhoc.Stub  binder = new IAdhoc.Stub(){

		@Override
		public void setCallback(IAdhocCallback callBack) throws RemoteException {
			callback = callBack;
			AppLogger.debugWithTag(tag, "adhoc set callback");
		}

		@Override
		public long sendCmd(byte[] data, int length) throws RemoteException {
			String nameString = libadhoc.getMasterName();
			
			// Each call asks for a new session ID, and the master name is read at call time, so it
			// reflects the latest setMasterName.
			return AdhocImplement.getInstance().sendCmd(AdhocImplement.getInstance().createSessionID(), nameString, data, SEND_TIME_OUT);
		}

		@Override
		public long sendCmdEx(byte[] data, int length) throws RemoteException {
			// Wraps the single master name in a one-element list, since sendCmdEx takes a list of
			// names.
			List <String> listName = Arrays.asList(libadhoc.getMasterName());
			return AdhocImplement.getInstance().sendCmdEx(AdhocImplement.getInstance().createSessionID(), listName, data, SEND_TIME_OUT);
		}

		@Override
		public long sendData(byte[] data, byte[] head, int length)
				throws RemoteException {
			String nameString = libadhoc.getMasterName();
			return AdhocImplement.getInstance().sendData(AdhocImplement.getInstance().createSessionID(), nameString, data, head, SEND_TIME_OUT);
		}

		@Override
		public long sendFile(String filePath, byte[] head, int length)
				throws RemoteException {
			String nameString = libadhoc.getMasterName();
			return AdhocImplement.getInstance().sendFile(AdhocImplement.getInstance().createSessionID(), nameString, filePath, head, SEND_TIME_OUT);
		}

		@Override
		public long getCurrentTimeStamp() throws RemoteException {
			return AdhocImplement.getInstance().getCurrentTimeStamp();
			
		}

		@Override
		public int setRecvFilePath(String path) throws RemoteException {
			return AdhocImplement.getInstance().setRecvFilePath(path);
		}

		@Override
		public void setBroadcastPort(int port) throws RemoteException {
			AdhocImplement.getInstance().setBroadcastPort(port);
		}

		@Override
		public void setMasterName(String masterName) throws RemoteException {
			AppLogger.debugWithTag(tag, "set master name:"+masterName);
			// Sets the name that libadhoc.getMasterName later returns, which every send method
			// passes on with its data.
			libadhoc.setMasterName(masterName);
		}

		@Override
		public boolean join() throws RemoteException {
			int result = AdhocImplement.getInstance().join();
			// The implementation reports success as 0; any other code becomes false, and the code
			// itself does not reach the caller.
			return result == 0;
		}

		@Override
		public boolean disJoin() throws RemoteException {
			int result = AdhocImplement.getInstance().disJoin();
			return result == 0;
		}

		@Override
		public boolean start(String strMasterIP, int mode)
				throws RemoteException {
			 int result = AdhocImplement.getInstance().startServant(strMasterIP, mode);
			 return result == 0;
		}

		@Override
		public int stop() throws RemoteException {
			// Unlike join and start, the raw int result is passed back unchanged.
			return AdhocImplement.getInstance().stop();
		}

		@Override
		public void cancel(long timestamp) throws RemoteException {
			AdhocImplement.getInstance().cancel(timestamp);
			
		}

		@Override
		public void pause(long timestamp) throws RemoteException {
			AdhocImplement.getInstance().pauseSession(timestamp);
		}

		@Override
		public void resume(long timestamp) throws RemoteException {
			AdhocImplement.getInstance().resumeSession(timestamp);
		}

		@Override
		public int cancelReceive(long timestamp) throws RemoteException {
			return AdhocImplement.getInstance().cancelReceive(timestamp);
		}

		@Override
		public void setLogPathAndName(String logPath, String logName)
				throws RemoteException {
			
			AdhocImplement.getInstance().setLogPathAndName(logPath, logName);
			
		}

		@Override
		public boolean startAndJoin(String masterInfo, int role, int broadPort,
				String logPath, String logFileName,
				String recvFilePath, IAdhocCallback callback)
				throws RemoteException {
			
			// The callback, log file, broadcast port and receive path are all set before start
			// runs; the value returned is join's outcome alone.
			setCallback(callback);
			setLogPathAndName(logPath, logFileName);
			setBroadcastPort(broadPort);
			setRecvFilePath(recvFilePath);
			// The master is reached at the broadcast port; role is not a port.
			start(masterInfo, broadPort);
			return join();
		}

		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		// Must run before anything calls getContext; libadhoc is given the application context,
		// not the service.
		appContext = this;
		libadhoc.setContext(getApplicationContext());
		AdhocImplement.getInstance().bindService(this);
		
	}

	@Override
	public void onDestroy() {
		appContext = null;
		AdhocImplement.getInstance().unbindService();
	}
	
	private long getSessionId()
	{
		long ret = libadhoc.native_createSessionID();
		return ret;
	}

}
