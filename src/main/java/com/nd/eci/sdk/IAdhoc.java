/*
 * Defines the calls of an ad-hoc network service and carries them across processes with Binder.
 * Stub is the service side: onTransact checks the interface token, reads each call's arguments
 * from the Parcel, calls the method, and writes an exception header and then the result. Proxy is
 * the caller side: each method writes the token and its arguments in the same order, sends a
 * synchronous transaction and reads the result back. Both sides must agree on DESCRIPTOR, on the
 * transaction codes and on the order of every write and read; booleans travel as int 1 or 0.
 */
package com.nd.eci.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder of AdhocService, for other apps: start and join the classroom's ad-hoc network as a
 * servant, send commands, data and files to the master, and receive through an IAdhocCallback.
 */
public interface IAdhoc extends IInterface {

	void setCallback(IAdhocCallback callBack) throws RemoteException;

	/**
	 * length is sent as its own int next to the array and is not checked against the array's size
	 * here.
	 */
	long sendCmd(byte[] data, int length) throws RemoteException;

	long sendCmdEx(byte[] data, int length) throws RemoteException;

	long sendData(byte[] data, byte[] head, int length) throws RemoteException;

	long sendFile(String filePath, byte[] head, int length) throws RemoteException;

	long getCurrentTimeStamp() throws RemoteException;

	int setRecvFilePath(String path) throws RemoteException;

	void setBroadcastPort(int port) throws RemoteException;

	void setMasterName(String masterName) throws RemoteException;

	boolean join() throws RemoteException;

	boolean disJoin() throws RemoteException;

	boolean start(String strMasterIP, int mode) throws RemoteException;

	int stop() throws RemoteException;

	void cancel(long timestamp) throws RemoteException;

	void pause(long timestamp) throws RemoteException;

	void resume(long timestamp) throws RemoteException;

	int cancelReceive(long timestamp) throws RemoteException;

	void setLogPathAndName(String logPath, String logName) throws RemoteException;

	boolean startAndJoin(String masterInfo, int role, int broadPort, String logPath, String logFileName,
			String recvFilePath, IAdhocCallback callback) throws RemoteException;

	abstract class Stub extends Binder implements IAdhoc {

		/**
		 * Each Proxy call writes this as the interface token, onTransact checks it, and
		 * asInterface uses it as the key for the local lookup.
		 */
		private static final String DESCRIPTOR = "com.nd.eci.sdk.IAdhoc";

		/**
		 * Codes run from FIRST_CALL_TRANSACTION in declaration order, 19 in all. The service and
		 * its callers must use the same numbers. onTransact takes setCallback and startAndJoin as
		 * the lowest and highest codes, so a new call needs a code above startAndJoin and a new
		 * upper bound there.
		 */
		static final int TRANSACTION_setCallback = FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_sendCmd = FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_sendCmdEx = FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_sendData = FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_sendFile = FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getCurrentTimeStamp = FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_setRecvFilePath = FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_setBroadcastPort = FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_setMasterName = FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_join = FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_disJoin = FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_start = FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_stop = FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_cancel = FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_pause = FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_resume = FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_cancelReceive = FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_setLogPathAndName = FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_startAndJoin = FIRST_CALL_TRANSACTION + 18;

		/**
		 * attachInterface records this object under DESCRIPTOR. In the same process,
		 * queryLocalInterface then finds it and asInterface returns it without a Proxy.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder and the Stub itself when the binder lives in this
		 * process. Otherwise it returns a Proxy that sends every call through the binder.
		 */
		public static IAdhoc asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof IAdhoc) {
				return (IAdhoc) iface;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the interface-name query with DESCRIPTOR, without reading a token.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside this interface's range go to Binder's own handling, without the token
			// check.
			if (code < TRANSACTION_setCallback || code > TRANSACTION_startAndJoin) {
				return super.onTransact(code, data, reply, flags);
			}
			// Reads the token that Proxy.request() wrote. Parcel.enforceInterface throws
			// SecurityException when the token names another interface, so no arguments are read.
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
				case TRANSACTION_setCallback:
					setCallback(IAdhocCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					return true;
				case TRANSACTION_sendCmd: {
					// Java evaluates arguments left to right, so the reads follow the parameter
					// order: here the array and then length, matching the writes in Proxy.sendCmd.
					long sessionId = sendCmd(data.createByteArray(), data.readInt());
					// writeNoException comes before the result because Proxy.call reads the
					// exception header first and only then the value.
					reply.writeNoException();
					reply.writeLong(sessionId);
					return true;
				}
				case TRANSACTION_sendCmdEx: {
					long sessionId = sendCmdEx(data.createByteArray(), data.readInt());
					reply.writeNoException();
					reply.writeLong(sessionId);
					return true;
				}
				case TRANSACTION_sendData: {
					// Reads two arrays, payload first and then head.
					long sessionId = sendData(data.createByteArray(), data.createByteArray(), data.readInt());
					reply.writeNoException();
					reply.writeLong(sessionId);
					return true;
				}
				case TRANSACTION_sendFile: {
					long sessionId = sendFile(data.readString(), data.createByteArray(), data.readInt());
					reply.writeNoException();
					reply.writeLong(sessionId);
					return true;
				}
				case TRANSACTION_getCurrentTimeStamp: {
					long timeStamp = getCurrentTimeStamp();
					reply.writeNoException();
					reply.writeLong(timeStamp);
					return true;
				}
				case TRANSACTION_setRecvFilePath: {
					int result = setRecvFilePath(data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_setBroadcastPort:
					setBroadcastPort(data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_setMasterName:
					setMasterName(data.readString());
					reply.writeNoException();
					return true;
				case TRANSACTION_join: {
					boolean result = join();
					reply.writeNoException();
					// true is written as 1 and false as 0; Proxy turns any non-zero int into true.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_disJoin: {
					boolean result = disJoin();
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_start: {
					boolean result = start(data.readString(), data.readInt());
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_stop: {
					int result = stop();
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_cancel:
					cancel(data.readLong());
					reply.writeNoException();
					return true;
				case TRANSACTION_pause:
					pause(data.readLong());
					reply.writeNoException();
					return true;
				case TRANSACTION_resume:
					resume(data.readLong());
					reply.writeNoException();
					return true;
				case TRANSACTION_cancelReceive: {
					int result = cancelReceive(data.readLong());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				case TRANSACTION_setLogPathAndName:
					setLogPathAndName(data.readString(), data.readString());
					reply.writeNoException();
					return true;
				case TRANSACTION_startAndJoin: {
					// Reads seven values in the order Proxy.startAndJoin writes them; a change in
					// one place must be made in both.
					boolean result = startAndJoin(data.readString(), data.readInt(), data.readInt(), data.readString(),
							data.readString(), data.readString(), IAdhocCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		/**
		 * Caller side: turns each call into a transaction on mRemote and reads the typed result
		 * from the reply.
		 */
		private static class Proxy implements IAdhoc {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Each request starts with the interface token, which onTransact checks before reading
			 * arguments. The Parcel comes from the pool, and call() recycles it.
			 */
			private static Parcel request() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			/** Sends the request and returns the reply past its exception header, for the caller to read and recycle. */
			private Parcel call(int code, Parcel data) throws RemoteException {
				// Flags 0 make transact wait for the reply. data is recycled in every case. reply
				// is recycled here only when transact or readException throws; otherwise the
				// caller owns it.
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					// Throws the exception the service wrote in place of writeNoException, before
					// any result is read.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private void callVoid(int code, Parcel data) throws RemoteException {
				// Recycles the reply at once; the call has no result to read.
				call(code, data).recycle();
			}

			private long callLong(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);
				try {
					// finally recycles the reply even when the read throws.
					return reply.readLong();
				} finally {
					reply.recycle();
				}
			}

			private int callInt(int code, Parcel data) throws RemoteException {
				Parcel reply = call(code, data);
				try {
					return reply.readInt();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void setCallback(IAdhocCallback callBack) throws RemoteException {
				Parcel data = request();
				// A null callback is written as a null binder.
				data.writeStrongBinder(callBack == null ? null : callBack.asBinder());
				callVoid(TRANSACTION_setCallback, data);
			}

			@Override
			public long sendCmd(byte[] cmd, int length) throws RemoteException {
				Parcel data = request();
				data.writeByteArray(cmd);
				data.writeInt(length);
				return callLong(TRANSACTION_sendCmd, data);
			}

			@Override
			public long sendCmdEx(byte[] cmd, int length) throws RemoteException {
				Parcel data = request();
				data.writeByteArray(cmd);
				data.writeInt(length);
				return callLong(TRANSACTION_sendCmdEx, data);
			}

			@Override
			public long sendData(byte[] payload, byte[] head, int length) throws RemoteException {
				Parcel data = request();
				data.writeByteArray(payload);
				data.writeByteArray(head);
				data.writeInt(length);
				return callLong(TRANSACTION_sendData, data);
			}

			@Override
			public long sendFile(String filePath, byte[] head, int length) throws RemoteException {
				Parcel data = request();
				// Only the path string is sent, followed by the head array and length; the file
				// itself is not read here.
				data.writeString(filePath);
				data.writeByteArray(head);
				data.writeInt(length);
				return callLong(TRANSACTION_sendFile, data);
			}

			@Override
			public long getCurrentTimeStamp() throws RemoteException {
				// The request holds only the token.
				return callLong(TRANSACTION_getCurrentTimeStamp, request());
			}

			@Override
			public int setRecvFilePath(String path) throws RemoteException {
				Parcel data = request();
				data.writeString(path);
				return callInt(TRANSACTION_setRecvFilePath, data);
			}

			@Override
			public void setBroadcastPort(int port) throws RemoteException {
				Parcel data = request();
				data.writeInt(port);
				callVoid(TRANSACTION_setBroadcastPort, data);
			}

			@Override
			public void setMasterName(String masterName) throws RemoteException {
				Parcel data = request();
				data.writeString(masterName);
				callVoid(TRANSACTION_setMasterName, data);
			}

			@Override
			public boolean join() throws RemoteException {
				// Reads the int that Stub writes as 1 or 0; any non-zero value is true.
				return callInt(TRANSACTION_join, request()) != 0;
			}

			@Override
			public boolean disJoin() throws RemoteException {
				return callInt(TRANSACTION_disJoin, request()) != 0;
			}

			@Override
			public boolean start(String strMasterIP, int mode) throws RemoteException {
				Parcel data = request();
				data.writeString(strMasterIP);
				data.writeInt(mode);
				return callInt(TRANSACTION_start, data) != 0;
			}

			@Override
			public int stop() throws RemoteException {
				return callInt(TRANSACTION_stop, request());
			}

			@Override
			public void cancel(long timestamp) throws RemoteException {
				Parcel data = request();
				// The long is written as given; cancel, pause and resume send nothing else and
				// read no result.
				data.writeLong(timestamp);
				callVoid(TRANSACTION_cancel, data);
			}

			@Override
			public void pause(long timestamp) throws RemoteException {
				Parcel data = request();
				data.writeLong(timestamp);
				callVoid(TRANSACTION_pause, data);
			}

			@Override
			public void resume(long timestamp) throws RemoteException {
				Parcel data = request();
				data.writeLong(timestamp);
				callVoid(TRANSACTION_resume, data);
			}

			@Override
			public int cancelReceive(long timestamp) throws RemoteException {
				Parcel data = request();
				data.writeLong(timestamp);
				return callInt(TRANSACTION_cancelReceive, data);
			}

			@Override
			public void setLogPathAndName(String logPath, String logName) throws RemoteException {
				Parcel data = request();
				data.writeString(logPath);
				data.writeString(logName);
				callVoid(TRANSACTION_setLogPathAndName, data);
			}

			@Override
			public boolean startAndJoin(String masterInfo, int role, int broadPort, String logPath, String logFileName,
					String recvFilePath, IAdhocCallback callback) throws RemoteException {
				// This write order must match the reads in onTransact's startAndJoin case.
				Parcel data = request();
				data.writeString(masterInfo);
				data.writeInt(role);
				data.writeInt(broadPort);
				data.writeString(logPath);
				data.writeString(logFileName);
				data.writeString(recvFilePath);
				data.writeStrongBinder(callback == null ? null : callback.asBinder());
				return callInt(TRANSACTION_startAndJoin, data) != 0;
			}
		}
	}
}
