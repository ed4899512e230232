/*
 * Binder interface for registering and unregistering a component name with an int hot-key value,
 * in the usual AIDL shape. Stub receives calls and Proxy sends them: asInterface returns the local
 * Stub when the binder lives in this process and wraps a remote binder in a Proxy otherwise. Proxy
 * writes the interface token, the string and the int into a Parcel and transacts with a fixed
 * code; Stub's onTransact checks the token, reads the same fields in the same order and calls the
 * abstract method.
 */
package com.nd.pad.hw;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INdHotKeyService extends IInterface {

	void registerUseHotKeyApp(String componentName, int hotString) throws RemoteException;

	void unregisterUseHotKeyApp(String componentName, int hotString) throws RemoteException;

	abstract class Stub extends Binder implements INdHotKeyService {

		private static final String DESCRIPTOR = "com.nd.pad.hw.INdHotKeyService";

		/**
		 * These codes must match on both sides of the binder: Proxy sends them and onTransact
		 * switches on them.
		 */
		static final int TRANSACTION_registerUseHotKeyApp = FIRST_CALL_TRANSACTION;

		static final int TRANSACTION_unregisterUseHotKeyApp = FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static INdHotKeyService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			// queryLocalInterface finds an object only when attachInterface ran in this process,
			// so local calls skip marshalling; a null binder has already yielded null.
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			if (iface != null && iface instanceof INdHotKeyService) {
				return (INdHotKeyService) iface;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

			switch (code) {

				// INTERFACE_TRANSACTION is the framework's descriptor query; answering it tells
				// callers which interface this binder implements.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_registerUseHotKeyApp:
					// Rejects a Parcel whose interface token differs from DESCRIPTOR; reads must
					// then follow the writer's order, string first and int second.
					data.enforceInterface(DESCRIPTOR);
					registerUseHotKeyApp(data.readString(), data.readInt());
					// Tells the Proxy's readException that the call finished without an exception.
					reply.writeNoException();
					return true;

				case TRANSACTION_unregisterUseHotKeyApp:
					data.enforceInterface(DESCRIPTOR);
					unregisterUseHotKeyApp(data.readString(), data.readInt());
					reply.writeNoException();
					return true;

				default:
					// Unknown codes fall through to Binder's default handling.
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements INdHotKeyService {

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

			@Override
			public void registerUseHotKeyApp(String componentName, int hotString) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(componentName);
					data.writeInt(hotString);
					// Flags 0 makes this a two-way call that blocks until the remote onTransact
					// returns.
					mRemote.transact(TRANSACTION_registerUseHotKeyApp, data, reply, 0);
					// Rethrows on this side any exception the remote side wrote into the reply.
					reply.readException();
				} finally {
					// Both parcels came from the pool and are returned to it even if transact
					// throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unregisterUseHotKeyApp(String componentName, int hotString) throws RemoteException {

				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(componentName);
					data.writeInt(hotString);
					mRemote.transact(TRANSACTION_unregisterUseHotKeyApp, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
