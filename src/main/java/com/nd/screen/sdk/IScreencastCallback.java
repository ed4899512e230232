/*
 * Defines a Binder interface with two no-argument calls, pauseScreencast and resumeScreencast,
 * that can be used across processes. The service side subclasses Stub, whose onTransact checks the
 * interface token and maps transaction codes 1 and 2 onto the two methods. A client turns the
 * IBinder it receives into an IScreencastCallback with asInterface. In the same process that
 * returns the local object; otherwise it wraps the binder in Proxy, which writes the token, sends
 * the code and rethrows any exception the other side reported.
 */
package com.nd.screen.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScreencastCallback extends IInterface{
    abstract class Stub extends Binder implements IScreencastCallback {
        /**
         * Token written by Proxy and checked by onTransact; both sides must use the same string or
         * enforceInterface rejects the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.nd.screen.sdk.IScreencastCallback";
        /**
         * Codes must match on both ends: Proxy sends them and onTransact dispatches on them.
         */
        static final int TRANSACTION_pauseScreencast = 1;
        static final int TRANSACTION_resumeScreencast = 2;
        
        public Stub() {
            super();
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it for callers
            // in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        
        public static IScreencastCallback asInterface(
                android.os.IBinder obj) {
            // A null binder yields null rather than a proxy.
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IScreencastCallback))) {
                return ((IScreencastCallback) iin);
            }
            return new Proxy(obj);
        
        }
        
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, android.os.Parcel data,
                android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
            // Answers the framework's descriptor query with the token string.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_pauseScreencast: {
                data.enforceInterface(DESCRIPTOR);
                this.pauseScreencast();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_resumeScreencast: {
                data.enforceInterface(DESCRIPTOR);
                this.resumeScreencast();
                reply.writeNoException();
                return true;
            }
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
        
        private static class Proxy implements IScreencastCallback {

            private android.os.IBinder mRemote;
            
            Proxy(android.os.IBinder remote) {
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
            public void pauseScreencast() throws RemoteException {
                // Both parcels come from the pool and are recycled in finally, even when transact
                // throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call synchronous, so it blocks until the other side
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_pauseScreencast, data, reply, 0);
                    // Rethrows an exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeScreencast() throws RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_resumeScreencast, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
        }
    }
    
    void pauseScreencast()throws RemoteException;
    void resumeScreencast() throws RemoteException;
}
