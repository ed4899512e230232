/*
 * Carries calls from a client process to the VR player's service over Binder. A caller gets an
 * IVrClassroomService from Stub.asInterface. In the same process that is the service object
 * itself; elsewhere it is a Proxy that writes the interface token and the arguments into a Parcel
 * and transacts with one of the TRANSACTION codes. The service side's onTransact checks the token,
 * reads the arguments in the same order, calls its implementation, and writes a no-exception
 * header and then the result, which the Proxy reads back in that order. Both sides must agree on
 * the descriptor, the codes and the order of every value.
 */
package com.nd.vr.gearplayer.sdk;

import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The bound service interface of the VR player app (com.nd.vr.gearplayer.cls), which the app binds with
 * action android.intent.action.VR_SERVICE. Written out like an AIDL interface: Stub for the player, Proxy for callers.
 */
public interface IVrClassroomService extends IInterface {

	boolean play(String path, Bundle params) throws RemoteException;

	boolean exit(String path) throws RemoteException;

	void install(String uriPath) throws RemoteException;

	void installMediaFile(String uriPath, String packageName) throws RemoteException;

	void uninstall(String packageName) throws RemoteException;

	void uninstallMediaFile(String packageName) throws RemoteException;

	List<PackageInfo> getInstalledApps() throws RemoteException;

	List<PackageInfo> getAllMediaFilesInfo() throws RemoteException;

	PackageInfo getMediaFileInfo(String packageName) throws RemoteException;

	PackageInfo getPackageInfo(String packageName) throws RemoteException;

	String getAllPackageExtraInfo() throws RemoteException;

	void launchTraceView(String path) throws RemoteException;

	boolean isPlaying() throws RemoteException;

	abstract class Stub extends Binder implements IVrClassroomService {

		/**
		 * Written by the Proxy before the arguments and checked by enforceInterface on the service
		 * side; a peer using another value has its calls refused.
		 */
		private static final String DESCRIPTOR = "com.nd.vr.gearplayer.sdk.IVrClassroomService";

		/**
		 * Codes run consecutively from FIRST_CALL_TRANSACTION, and onTransact's range check treats
		 * play as the lowest and isPlaying as the highest. A new method therefore belongs after
		 * isPlaying, with the range widened on both sides of the connection.
		 */
		static final int TRANSACTION_play = FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_exit = FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_install = FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_installMediaFile = FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_uninstall = FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_uninstallMediaFile = FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getInstalledApps = FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getAllMediaFilesInfo = FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getMediaFileInfo = FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getPackageInfo = FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_getAllPackageExtraInfo = FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_launchTraceView = FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_isPlaying = FIRST_CALL_TRANSACTION + 12;

		public Stub() {
			// Registering this object under the descriptor lets queryLocalInterface in asInterface
			// hand it back directly to callers in the same process.
			attachInterface(this, DESCRIPTOR);
		}

		public static IVrClassroomService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
			// A local object is used as is; a binder from another process gets a Proxy.
			if (iface != null && iface instanceof IVrClassroomService) {
				return (IVrClassroomService) iface;
			}
			return new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// The descriptor query is answered before enforceInterface, since it carries no
			// interface token.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Codes outside this interface's range fall back to Binder's own handling.
			if (code < TRANSACTION_play || code > TRANSACTION_isPlaying) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			switch (code) {
				case TRANSACTION_play:
					// The path is read before the Bundle because the Proxy writes them in that
					// order; the Bundle is unpacked with this class's loader.
					boolean played = play(data.readString(), data.readBundle(getClass().getClassLoader()));
					reply.writeNoException();
					// Booleans travel as 1 or 0; the Proxy reads any non-zero int as true.
					reply.writeInt(played ? 1 : 0);
					break;
				case TRANSACTION_exit:
					boolean exited = exit(data.readString());
					reply.writeNoException();
					reply.writeInt(exited ? 1 : 0);
					break;
				case TRANSACTION_install:
					install(data.readString());
					reply.writeNoException();
					break;
				case TRANSACTION_installMediaFile:
					installMediaFile(data.readString(), data.readString());
					reply.writeNoException();
					break;
				case TRANSACTION_uninstall:
					uninstall(data.readString());
					reply.writeNoException();
					break;
				case TRANSACTION_uninstallMediaFile:
					uninstallMediaFile(data.readString());
					reply.writeNoException();
					break;
				case TRANSACTION_getInstalledApps:
					List<PackageInfo> apps = getInstalledApps();
					reply.writeNoException();
					// writeTypedList writes a count, or -1 for a null list, before the items; the
					// Proxy's createTypedArrayList reads that form back, null included.
					reply.writeTypedList(apps);
					break;
				case TRANSACTION_getAllMediaFilesInfo:
					List<PackageInfo> mediaFiles = getAllMediaFilesInfo();
					reply.writeNoException();
					reply.writeTypedList(mediaFiles);
					break;
				case TRANSACTION_getMediaFileInfo:
					PackageInfo mediaFile = getMediaFileInfo(data.readString());
					reply.writeNoException();
					writePackageInfo(reply, mediaFile);
					break;
				case TRANSACTION_getPackageInfo:
					PackageInfo app = getPackageInfo(data.readString());
					reply.writeNoException();
					writePackageInfo(reply, app);
					break;
				case TRANSACTION_getAllPackageExtraInfo:
					String extraInfo = getAllPackageExtraInfo();
					reply.writeNoException();
					reply.writeString(extraInfo);
					break;
				case TRANSACTION_launchTraceView:
					launchTraceView(data.readString());
					reply.writeNoException();
					break;
				// Every other code in range has its own case, so only TRANSACTION_isPlaying
				// reaches here.
				default:
					boolean playing = isPlaying();
					reply.writeNoException();
					reply.writeInt(playing ? 1 : 0);
					break;
			}
			return true;
		}

		private static void writePackageInfo(Parcel reply, PackageInfo info) {
			// A 1 or 0 flag before the PackageInfo lets a null result cross the connection;
			// callPackageInfo reads the flag before createFromParcel.
			reply.writeInt(info != null ? 1 : 0);
			if (info != null) {
				info.writeToParcel(reply, 0);
			}
		}

		private static class Proxy implements IVrClassroomService {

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

			/** Sends the call with its string arguments (and a Bundle where given); the caller reads and recycles the reply. */
			private Parcel call(int code, Bundle bundle, String... args) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Arguments are written in the order passed, so each Proxy method lists them
					// in the order the service side reads them.
					for (String arg : args) {
						data.writeString(arg);
					}
					// Only play carries a Bundle, written after its path; other codes ignore the
					// bundle argument.
					if (code == TRANSACTION_play) {
						data.writeBundle(bundle);
					}
					// Flag 0 makes a two-way call: transact returns once the service has written
					// its reply.
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception the service reported in place of writeNoException;
					// otherwise the reply is left positioned at the result.
					reply.readException();
					return reply;
				} catch (RemoteException | RuntimeException e) {
					// On failure the caller never receives the reply, so it is recycled here; the
					// request parcel is recycled in every case by the finally block.
					reply.recycle();
					throw e;
				} finally {
					data.recycle();
				}
			}

			private boolean callBoolean(int code, Bundle bundle, String... args) throws RemoteException {
				Parcel reply = call(code, bundle, args);
				try {
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
				}
			}

			private List<PackageInfo> callList(int code) throws RemoteException {
				Parcel reply = call(code, null);
				try {
					// A null list written by the service comes back as null, not as an empty list.
					return reply.createTypedArrayList(PackageInfo.CREATOR);
				} finally {
					reply.recycle();
				}
			}

			private PackageInfo callPackageInfo(int code, String packageName) throws RemoteException {
				Parcel reply = call(code, null, packageName);
				try {
					return reply.readInt() != 0 ? PackageInfo.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
				}
			}

			@Override
			public boolean play(String path, Bundle params) throws RemoteException {
				return callBoolean(TRANSACTION_play, params, path);
			}

			@Override
			public boolean exit(String path) throws RemoteException {
				return callBoolean(TRANSACTION_exit, null, path);
			}

			@Override
			public void install(String uriPath) throws RemoteException {
				// A void call still passes the reply through readException inside call before it
				// is recycled.
				call(TRANSACTION_install, null, uriPath).recycle();
			}

			@Override
			public void installMediaFile(String uriPath, String packageName) throws RemoteException {
				call(TRANSACTION_installMediaFile, null, uriPath, packageName).recycle();
			}

			@Override
			public void uninstall(String packageName) throws RemoteException {
				call(TRANSACTION_uninstall, null, packageName).recycle();
			}

			@Override
			public void uninstallMediaFile(String packageName) throws RemoteException {
				call(TRANSACTION_uninstallMediaFile, null, packageName).recycle();
			}

			@Override
			public List<PackageInfo> getInstalledApps() throws RemoteException {
				return callList(TRANSACTION_getInstalledApps);
			}

			@Override
			public List<PackageInfo> getAllMediaFilesInfo() throws RemoteException {
				return callList(TRANSACTION_getAllMediaFilesInfo);
			}

			@Override
			public PackageInfo getMediaFileInfo(String packageName) throws RemoteException {
				return callPackageInfo(TRANSACTION_getMediaFileInfo, packageName);
			}

			@Override
			public PackageInfo getPackageInfo(String packageName) throws RemoteException {
				return callPackageInfo(TRANSACTION_getPackageInfo, packageName);
			}

			@Override
			public String getAllPackageExtraInfo() throws RemoteException {
				Parcel reply = call(TRANSACTION_getAllPackageExtraInfo, null);
				try {
					return reply.readString();
				} finally {
					reply.recycle();
				}
			}

			@Override
			public void launchTraceView(String path) throws RemoteException {
				call(TRANSACTION_launchTraceView, null, path).recycle();
			}

			@Override
			public boolean isPlaying() throws RemoteException {
				return callBoolean(TRANSACTION_isPlaying, null);
			}
		}
	}
}
