/*
 * Declares the events the network SDK service hands to its client: teacher connect and disconnect,
 * incoming commands, broadcasts, data and files, send outcomes, congestion and service shutdown.
 * Only the data-begin and file-begin methods return a value: a code by which the client accepts or
 * refuses the transfer. MockNetworkSubscriber follows this by sending progress and completion only
 * after it gets the accept code.
 */
package com.nd.pad.icr.network.adhoc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 网络SDK服务的回调接口：连接状态、收到的命令、数据和文件、发送结果。
 * 回调在NetSdkService所在的同一进程内直接调用。
 */
public interface INetSdkCallback extends IInterface {

    void onConnected(String teacherId) throws RemoteException;

    void onDisconnected(String teacherId, int reason) throws RemoteException;

    void onCmdArrive(long sessionId, byte[] data) throws RemoteException;

    void onBroadcastArrive(long sessionId, byte[] data) throws RemoteException;

    int onDataArriveBegin(long sessionId, byte[] data, int totalSize) throws RemoteException;

    void onDataArriveProgress(long sessionId, int totalSize, int recvSize) throws RemoteException;

    void onDataArriveComplete(long sessionId, byte[] data) throws RemoteException;

    void onDataArriveException(long sessionId, int errorCode, String errorMsg) throws RemoteException;

    void onSendException(long sessionId, int errorCode, String errorMsg) throws RemoteException;

    void onSendComplete(long sessionId) throws RemoteException;

    int onFileArriveBegin(long sessionId, String filePath, byte[] data, int totalSize) throws RemoteException;

    void onFileArriveProgress(long sessionId, int totalSize, int recvSize) throws RemoteException;

    void onFileArriveComplete(long sessionId, String filePath) throws RemoteException;

    void onFileArriveException(long sessionId, int errorCode, String errorMsg) throws RemoteException;

    void onNetworkCongestion(int status) throws RemoteException;

    void onServiceClosed(int reason) throws RemoteException;

    /**
     * The stub only registers itself under DESCRIPTOR and returns itself from asBinder, so an
     * implementation is a Binder object whose methods are invoked as ordinary Java calls.
     */
    abstract class Stub extends Binder implements INetSdkCallback {

        private static final String DESCRIPTOR = "com.nd.pad.icr.network.adhoc.INetSdkCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
