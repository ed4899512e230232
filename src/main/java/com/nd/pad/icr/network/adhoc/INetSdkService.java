/*
 * Declares the control side of the network SDK service. Through it a client starts the service
 * against a master address, joins or leaves the network, creates sessions, sends commands and
 * data, and pauses, resumes or cancels sessions. It also queries running and connection status and
 * device info, and registers the INetSdkCallback that receives events. Data sending is split into
 * sendDataBegin, sendDataUpdate and sendDataEnd on one session id.
 */
package com.nd.pad.icr.network.adhoc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * 网络SDK服务的binder接口：启动、加入网络、发送命令和数据、查询状态，并设置回调。
 * NetSdkService与它的使用者在同一进程内，asInterface返回binder的本地实现。
 */
public interface INetSdkService extends IInterface {

    boolean start(String masterIp, int masterPort) throws RemoteException;

    boolean stop() throws RemoteException;

    void setTeacherId(String id) throws RemoteException;

    boolean join() throws RemoteException;

    boolean disJoin() throws RemoteException;

    void ensureAutoReconnect() throws RemoteException;

    long createSessionId() throws RemoteException;

    long sendCmd(long sessionId, byte[] bytes, int timeOut) throws RemoteException;

    long sendDataBegin(long sessionId, int dstSize) throws RemoteException;

    long sendDataUpdate(long sessionId, byte[] data, int start) throws RemoteException;

    long sendDataEnd(long sessionId, byte[] extraData, int times) throws RemoteException;

    void cancelSession(long sessionId) throws RemoteException;

    long getCurrentTimeStamp() throws RemoteException;

    CDeviceInfo getDeviceInfo() throws RemoteException;

    void setCallback(INetSdkCallback netSdkCallback) throws RemoteException;

    String getConnectedMasterId() throws RemoteException;

    boolean isRunning() throws RemoteException;

    boolean isConnected() throws RemoteException;

    void enableEciDebugLog(boolean enable) throws RemoteException;

    void cancelReceive(long sessionId) throws RemoteException;

    void resumeSession(long sessionId) throws RemoteException;

    void pauseSession(long sessionId) throws RemoteException;

    abstract class Stub extends Binder implements INetSdkService {

        private static final String DESCRIPTOR = "com.nd.pad.icr.network.adhoc.INetSdkService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and also for any binder with no local INetSdkService,
         * such as one from another process, because no proxy is built. Callers must check the
         * result.
         */
        public static INetSdkService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            return iface instanceof INetSdkService ? (INetSdkService) iface : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
