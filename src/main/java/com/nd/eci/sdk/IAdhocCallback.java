/*
 * Defines the Binder contract by which events about the link, a bound app's sends, and incoming
 * commands, data and files reach the app. It also holds the code that carries these calls across
 * processes. The caller gets an IAdhocCallback from Stub.asInterface: in the same process this is
 * the app's own Stub subclass and calls go straight to it, otherwise it is a Proxy that writes the
 * arguments into a Parcel and transacts. On the app side, Stub.onTransact checks the interface
 * token, reads the arguments back in the same order and calls the matching handler. Proxy writes
 * and Stub reads must therefore stay in step, code by code and field by field.
 */
package com.nd.eci.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callbacks an app that binds AdhocService hands in through IAdhoc: the link coming up or
 * closing, the outcome of its sends, and the commands, data and files the master sends it. They
 * are called one at a time, in the order the network raised them.
 */
public interface IAdhocCallback extends IInterface {

	void onConnectionAvaialble() throws RemoteException;

	void onConnectionClosed(int errCode) throws RemoteException;

	void onSendProgress(long sessionId, int progress) throws RemoteException;

	void onSendException(long sessionId, int errCode, String errMsg) throws RemoteException;

	void onSendComplete(long sessionId) throws RemoteException;

	void onCmdArrive(long sessionId, byte[] data) throws RemoteException;

	void onCmdArriveEx(long sessionId, byte[] data) throws RemoteException;

	void onDataArriveBegin(long sessionId, byte[] info, int dataSize) throws RemoteException;

	void onDataArriveProgress(long sessionId, int dataSize, int recvSize) throws RemoteException;

	void onDataArriveComplete(long sessionId, byte[] data) throws RemoteException;

	void onDataArriveException(long sessionId, int errCode, String errMsg) throws RemoteException;

	void onFileArriveBegin(long sessionId, String fileName, byte[] info, int fileSize) throws RemoteException;

	void onFileArriveProgress(long sessionId, int fileSize, int recvSize) throws RemoteException;

	void onFileArriveComplete(long sessionId, String fileName) throws RemoteException;

	void onFileArriveException(long sessionId, int errCode, String errMsg) throws RemoteException;

	abstract class Stub extends Binder implements IAdhocCallback {

		/**
		 * Interface token: Proxy.request writes it first into every call and onTransact checks it
		 * with enforceInterface, so both ends must carry the same string.
		 */
		private static final String DESCRIPTOR = "com.nd.eci.sdk.IAdhocCallback";

		/**
		 * Codes are consecutive from FIRST_CALL_TRANSACTION (1), so onConnectionAvaialble is 1 and
		 * onFileArriveException is 15. The range test in onTransact relies on these two being the
		 * lowest and highest, and the numbering must match the process at the other end.
		 */
		static final int TRANSACTION_onConnectionAvaialble = FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_onConnectionClosed = FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_onSendProgress = FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_onSendException = FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_onSendComplete = FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_onCmdArrive = FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_onCmdArriveEx = FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_onDataArriveBegin = FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_onDataArriveProgress = FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_onDataArriveComplete = FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_onDataArriveException = FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_onFileArriveBegin = FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_onFileArriveProgress = FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_onFileArriveComplete = FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_onFileArriveException = FIRST_CALL_TRANSACTION + 14;

		/**
		 * Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is how
		 * asInterface tells that the caller is in the same process.
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, and the stub itself when the binder lives in this
		 * process so calls skip parceling. Any other binder gets a new Proxy that transacts with
		 * the remote object.
		 */
		public static IAdhocCallback asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof IAdhocCallback) {
				return (IAdhocCallback) iface;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers the framework's descriptor query, which carries no interface token to check.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside 1..15 go to Binder's default handling without the token check.
			if (code < TRANSACTION_onConnectionAvaialble || code > TRANSACTION_onFileArriveException) {
				return super.onTransact(code, data, reply, flags);
			}
			// Throws SecurityException when the sender wrote a different token, so a mismatched
			// interface is rejected before any argument is read.
			data.enforceInterface(DESCRIPTOR);
			// Each case reads its arguments in exactly the order the matching Proxy method writes
			// them; onFileArriveBegin, for example, reads long, String, byte[], int.
			// createByteArray yields null when the sender wrote a null array.
			switch (code) {
				case TRANSACTION_onConnectionAvaialble:
					onConnectionAvaialble();
					break;
				case TRANSACTION_onConnectionClosed:
					onConnectionClosed(data.readInt());
					break;
				case TRANSACTION_onSendProgress:
					onSendProgress(data.readLong(), data.readInt());
					break;
				case TRANSACTION_onSendException:
					onSendException(data.readLong(), data.readInt(), data.readString());
					break;
				case TRANSACTION_onSendComplete:
					onSendComplete(data.readLong());
					break;
				case TRANSACTION_onCmdArrive:
					onCmdArrive(data.readLong(), data.createByteArray());
					break;
				case TRANSACTION_onCmdArriveEx:
					onCmdArriveEx(data.readLong(), data.createByteArray());
					break;
				case TRANSACTION_onDataArriveBegin:
					onDataArriveBegin(data.readLong(), data.createByteArray(), data.readInt());
					break;
				case TRANSACTION_onDataArriveProgress:
					onDataArriveProgress(data.readLong(), data.readInt(), data.readInt());
					break;
				case TRANSACTION_onDataArriveComplete:
					onDataArriveComplete(data.readLong(), data.createByteArray());
					break;
				case TRANSACTION_onDataArriveException:
					onDataArriveException(data.readLong(), data.readInt(), data.readString());
					break;
				case TRANSACTION_onFileArriveBegin:
					onFileArriveBegin(data.readLong(), data.readString(), data.createByteArray(), data.readInt());
					break;
				case TRANSACTION_onFileArriveProgress:
					onFileArriveProgress(data.readLong(), data.readInt(), data.readInt());
					break;
				case TRANSACTION_onFileArriveComplete:
					onFileArriveComplete(data.readLong(), data.readString());
					break;
				case TRANSACTION_onFileArriveException:
					onFileArriveException(data.readLong(), data.readInt(), data.readString());
					break;
				default:
					return super.onTransact(code, data, reply, flags);
			}
			// Reached only when the handler returned without throwing; it lets the Proxy's
			// readException return normally.
			reply.writeNoException();
			return true;
		}

		/**
		 * Client side for a callback that lives in another process: each method writes the token
		 * and its arguments, then makes a blocking transact.
		 */
		private static class Proxy implements IAdhocCallback {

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
			 * Every request starts with the token that onTransact enforces.
			 */
			private static Parcel request() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			/**
			 * Flags 0 make the transaction synchronous, so the caller waits until the app's
			 * handler returns, and readException rethrows an exception the remote side reported.
			 * Both parcels are recycled here, so callers hand data over and must not touch it
			 * afterwards.
			 */
			private void call(int code, Parcel data) throws RemoteException {
				Parcel reply = Parcel.obtain();
				try {
					mRemote.transact(code, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/** The calls that carry a session id and an error code and message. */
			private void callError(int code, long sessionId, int errCode, String errMsg) throws RemoteException {
				Parcel data = request();
				// The layout long, int, String matches the reads in the send, data and file
				// exception cases.
				data.writeLong(sessionId);
				data.writeInt(errCode);
				data.writeString(errMsg);
				call(code, data);
			}

			/** The calls that carry a session id and two sizes. */
			private void callProgress(int code, long sessionId, int size, int recvSize) throws RemoteException {
				Parcel data = request();
				data.writeLong(sessionId);
				// The two sizes are read back in this order by both progress cases.
				data.writeInt(size);
				data.writeInt(recvSize);
				call(code, data);
			}

			/** The calls that carry a session id and bytes. */
			private void callBytes(int code, long sessionId, byte[] bytes) throws RemoteException {
				Parcel data = request();
				data.writeLong(sessionId);
				data.writeByteArray(bytes);
				call(code, data);
			}

			@Override
			public void onConnectionAvaialble() throws RemoteException {
				// No arguments, so the token alone makes up the request.
				call(TRANSACTION_onConnectionAvaialble, request());
			}

			@Override
			public void onConnectionClosed(int errCode) throws RemoteException {
				Parcel data = request();
				data.writeInt(errCode);
				call(TRANSACTION_onConnectionClosed, data);
			}

			@Override
			public void onSendProgress(long sessionId, int progress) throws RemoteException {
				Parcel data = request();
				data.writeLong(sessionId);
				data.writeInt(progress);
				call(TRANSACTION_onSendProgress, data);
			}

			@Override
			public void onSendException(long sessionId, int errCode, String errMsg) throws RemoteException {
				callError(TRANSACTION_onSendException, sessionId, errCode, errMsg);
			}

			@Override
			public void onSendComplete(long sessionId) throws RemoteException {
				Parcel data = request();
				data.writeLong(sessionId);
				call(TRANSACTION_onSendComplete, data);
			}

			@Override
			public void onCmdArrive(long sessionId, byte[] bytes) throws RemoteException {
				callBytes(TRANSACTION_onCmdArrive, sessionId, bytes);
			}

			@Override
			public void onCmdArriveEx(long sessionId, byte[] bytes) throws RemoteException {
				callBytes(TRANSACTION_onCmdArriveEx, sessionId, bytes);
			}

			@Override
			public void onDataArriveBegin(long sessionId, byte[] info, int dataSize) throws RemoteException {
				Parcel data = request();
				data.writeLong(sessionId);
				data.writeByteArray(info);
				// Unlike callBytes, the size follows the array here, matching the read order of
				// the data-begin case.
				data.writeInt(dataSize);
				call(TRANSACTION_onDataArriveBegin, data);
			}

			@Override
			public void onDataArriveProgress(long sessionId, int dataSize, int recvSize) throws RemoteException {
				callProgress(TRANSACTION_onDataArriveProgress, sessionId, dataSize, recvSize);
			}

			@Override
			public void onDataArriveComplete(long sessionId, byte[] bytes) throws RemoteException {
				callBytes(TRANSACTION_onDataArriveComplete, sessionId, bytes);
			}

			@Override
			public void onDataArriveException(long sessionId, int errCode, String errMsg) throws RemoteException {
				callError(TRANSACTION_onDataArriveException, sessionId, errCode, errMsg);
			}

			@Override
			public void onFileArriveBegin(long sessionId, String fileName, byte[] info, int fileSize)
					throws RemoteException {
				Parcel data = request();
				// The name goes before the info bytes and the size; reordering these without
				// changing the reads in onTransact would shift every field.
				data.writeLong(sessionId);
				data.writeString(fileName);
				data.writeByteArray(info);
				data.writeInt(fileSize);
				call(TRANSACTION_onFileArriveBegin, data);
			}

			@Override
			public void onFileArriveProgress(long sessionId, int fileSize, int recvSize) throws RemoteException {
				callProgress(TRANSACTION_onFileArriveProgress, sessionId, fileSize, recvSize);
			}

			@Override
			public void onFileArriveComplete(long sessionId, String fileName) throws RemoteException {
				Parcel data = request();
				data.writeLong(sessionId);
				data.writeString(fileName);
				call(TRANSACTION_onFileArriveComplete, data);
			}

			@Override
			public void onFileArriveException(long sessionId, int errCode, String errMsg) throws RemoteException {
				callError(TRANSACTION_onFileArriveException, sessionId, errCode, errMsg);
			}
		}
	}
}
