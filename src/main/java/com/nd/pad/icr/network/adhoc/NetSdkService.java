/*
 * Runs a network SDK, reached through libsdk native calls, inside an Android service, exposes it
 * to bound clients through a Binder stub, and relays SDK events to one registered remote callback.
 * Start requests and delayed reconnects run on a background HandlerThread: it picks a receive
 * directory, starts the native stack and joins the network. Connection state lives in static
 * fields: the one-slot masterIds array holding the connected master id, the eciConnected flag,
 * autoReconnect and the deviceInfo markers. Binder threads, the handler thread and the static
 * event methods all share this state, and lock serializes the connect, disconnect and reconnect
 * transitions. Segmented sends go begin, then updates, then end, building one buffer before a
 * single native send, and incoming file paths are resolved under the receive directory and refused
 * if they leave it.
 */
package com.nd.pad.icr.network.adhoc;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.nd.eci.sdk.lib.libsdk;
import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.service.InitBackgroundService;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.ToastUtils;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;

/**
 * sdk内核服务的服务类
 */
public class NetSdkService extends Service {
    /**
     * 当与主机连接网络改变，回调函数
     */
    private static INetSdkCallback callback = null;

    /**
     * 设备信息
     */
    private static CDeviceInfo deviceInfo = new CDeviceInfo();

    // 当前连接的主机id，作为发送目标传入native
    private static String[] masterIds = new String[1];
    /**
     * Static, so every service instance shares it; created lazily by ensureHandler, and
     * onDisconnected2 posts delayed reconnects to it.
     */
    private static Handler handler = null;

    /**
     * Filled once in onCreate from the ECI_LOG_ENABLE config argument.
     */
    private static boolean eciLogEnabled = false;
    //是否断开重连
    private static boolean autoReconnect = false;

    /**
     * Held by onConnected2, onConnectionClosed (and so onDisconnected2) and reconnect2, so a
     * connect, a disconnect and a reconnect never interleave their updates to masterIds and
     * eciConnected.
     */
    private static final Object lock = new Object();

    /**
     * Set true by onConnected2(null) and false by onDisconnected2; while false, onConnected2
     * rejects teacher ids and join() calls native_join, while true join() skips it.
     */
    private static boolean eciConnected = false;

    //eci接收文件的存储目录
    private static String currentFilePath = "/sdcard/eci/file";// 默认存储位置,可动态调整
    /**
     * First choice for the receive directory; startSdk falls back to tempFilePath when
     * native_setRecvFilePath rejects this one.
     */
    private static String recvFilePath = "/sdcard/eci/file";
    private static String tempFilePath = "/sdcard/eci_temp/file";

    /**
     * 当前service对应的binder
     */
    private final INetSdkService.Stub binder = new INetSdkService.Stub() {
        // Does not start the SDK on the calling thread: it packs ip and port into a Bundle and
        // posts EVENT_START_SDK to the handler thread, so it returns true whatever the native
        // start later returns.
        @Override
        public boolean start(String masterIp, int masterPort) throws RemoteException {
            log("start() master ip = " + masterIp + ", master port = " + masterPort);
            ensureHandler();
            Bundle bundle = new Bundle();
            bundle.putString("ip", masterIp);
            bundle.putInt("port", masterPort);
            Message msg = new Message();
            msg.what = EVENT_START_SDK;
            msg.setData(bundle);
            // Drops queued but unprocessed start requests, so if several calls arrive before the
            // handler runs, only the newest ip and port are used.
            handler.removeMessages(EVENT_START_SDK);
            handler.sendMessage(msg);
            return true;
        }

        // Returns false only when JNI is not loaded. Otherwise it sets deviceType to 0 so
        // isRunning reports false, then drops the callback and the master id, so later events
        // reach no client and createSessionId returns -1.
        @Override
        public boolean stop() throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("stop() JNI is not ready.");
                return false;
            }
            long beginTime = System.currentTimeMillis();
            // 0 表示未运行
            deviceInfo.deviceType = 0;

            if (null == callback) {
                log("stop() callback is not exist.");
            } else {
                callback = null;
            }

            if (null == masterIds[0]) {
                log("stop() Master Id info is not exist.");
            } else {
                masterIds[0] = null;
            }

            // Measures only the field clearing above, not the native leave and stop below.
            long costTime = System.currentTimeMillis() - beginTime;
            log("stop() cost = " + costTime);

            // disJoinNetwork clears autoReconnect before native_stop, so a connection-closed event
            // after stopping does not queue a reconnect.
            disJoinNetwork();
            libsdk.native_stop();

            return true;
        }

        // A non-null id passes to onConnected2 and is accepted only after an earlier
        // onConnected2(null) has set eciConnected; otherwise it is dropped.
        @Override
        public void setTeacherId(String id) throws RemoteException {
            onConnected2(id);
        }

        // Turns auto-reconnect on even when already connected; in that case it returns true
        // without calling native_join.
        @Override
        public boolean join() throws RemoteException {//设置连接网络
            log("join() called");
            autoReconnect = true;
            boolean result = true;
            if (!eciConnected) {
                result = libsdk.native_join();
                log("join() result = " + result);
                return result;
            } else {
                log("join() eci is connected, no need to join again");
            }
            return result;
        }

        @Override
        public boolean disJoin() throws RemoteException {
            return disJoinNetwork();
        }

        @Override
        public void ensureAutoReconnect() throws RemoteException {
            autoReconnect = true;
        }

        // Returns -1 when JNI is not ready or no master id is known, so callers must not send on a
        // negative id.
        @Override
        public long createSessionId() throws RemoteException {
            long sessionId = -1L;
            if (!libsdk.isInitJNI()) {
                log("createSessionId() JNI is not ready.");
                return sessionId;
            }
            if (null == masterIds[0]) {
                log("createSessionId() disconnected state not allowed to send");
                return sessionId;
            }
            sessionId = libsdk.native_createSessionID();
            return sessionId;
        }

        // Unlike createSessionId, it does not check for a master id; the masterIds array itself is
        // the target list, and the native result replaces sessionId as the return value.
        @Override
        public long sendCmd(long sessionId, byte[] bytes, int timeOut) throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("sendCmd() JNI is not ready.");
                return -1;
            }
            log("sendCmd() sessionId = " + sessionId + " called");
            long beginTime = System.currentTimeMillis();
            sessionId = libsdk.native_sendCmd(sessionId, masterIds, bytes, bytes.length, timeOut);
            long costTime = System.currentTimeMillis() - beginTime;
            log("sendCmd() sessionId = " + sessionId + ", cost = " + costTime);
            return sessionId;
        }

        //分段发送 begin
        byte[] targetData;

        // The buffer is a field of this one binder object, so only one segmented send can be
        // assembled at a time; a new begin replaces it. A dstSize of zero or less keeps the
        // previous buffer.
        @Override
        public long sendDataBegin(long sessionId, int dstSize) throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("sendData() JNI is not ready.");
                return -1;
            }

            if (dstSize > 0) {
                targetData = new byte[dstSize];
                log("sendDataBegin sessionId = " + sessionId + " size:" + dstSize);
            }


            return sessionId;
        }

        // Copies each chunk at offset start; for example, with dstSize 10, a 4-byte chunk at 0 and
        // a 6-byte chunk at 4 fill the buffer. start plus data.length must not exceed dstSize, or
        // arraycopy throws IndexOutOfBoundsException.
        @Override
        public long sendDataUpdate(long sessionId, byte[] data, int start) throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("sendData() JNI is not ready.");
                return -1;
            }

            if (null != data) {
                System.arraycopy(data, 0, targetData, start, data.length);
                log("sendDataUpdate sessionId = " + sessionId + " dstPos:" + start);
            }

            return sessionId;
        }

        // Sends the whole assembled buffer plus optional extra data in one native call, passing
        // length 0 for a null array; the buffer is not released afterwards.
        @Override
        public long sendDataEnd(long sessionId, byte[] extraData, int times) throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("sendData() JNI is not ready.");
                return -1;
            }

            log("sendData() sessionId = " + sessionId + " called");
            long beginTime = System.currentTimeMillis();
            sessionId = libsdk.native_sendData(sessionId, masterIds, targetData, null == targetData ? 0 : targetData.length,
                    extraData, null == extraData ? 0 : extraData.length, times);
            long costTime = System.currentTimeMillis() - beginTime;
            log("sendData() sessionId = " + sessionId + ", cost = " + costTime);

            return sessionId;
        }

        // Forwards the cancel to native code and returns nothing, so success is not reported back
        // to the caller.
        @Override
        public void cancelSession(long sessionId) throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("cancelSession() JNI is not ready.");
                return;
            }
            log("cancelSession() sessionId = " + sessionId + " called");
            long beginTime = System.currentTimeMillis();
            libsdk.native_cancel(sessionId);
            long costTime = System.currentTimeMillis() - beginTime;
            log("cancelSession() sessionId = " + sessionId + ", cost = " + costTime);

        }

        // Returns -1 when JNI is not ready; otherwise returns the native timestamp as is.
        @Override
        public long getCurrentTimeStamp() throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("getCurrentTimeStamp() JNI is not ready.");
                return -1;
            }
            log("getCurrentTimeStamp() called");
            long beginTime = System.currentTimeMillis();
            long timeStamp = libsdk.native_getCurrentTimeStamp();
            long costTime = System.currentTimeMillis() - beginTime;
            log("getCurrentTimeStamp() result = " + timeStamp + ", cost = " + costTime);
            return timeStamp;
        }

        // Returns the shared static object whose deviceType and deviceId fields serve as the
        // running and connected markers.
        @Override
        public CDeviceInfo getDeviceInfo() throws RemoteException {
            return deviceInfo;
        }

        @Override
        public void setCallback(INetSdkCallback netSdkCallback) throws RemoteException {
            log("setCallback start");
            callback = netSdkCallback;
            log("setCallback end");
        }

        @Override
        public String getConnectedMasterId() throws RemoteException {
            return masterIds[0];
        }

        // deviceType is 1 only after startSdk finishes and goes back to 0 in stop.
        @Override
        public boolean isRunning() throws RemoteException {
            boolean result = true;
            if (deviceInfo.deviceType != 1) {
                result = false;
            }
            log("isRunning() is Running ? " + result);
            return result;
        }

        // deviceId is 1 once onConnected2 records the first master id and 0 after onDisconnected2.
        @Override
        public boolean isConnected() throws RemoteException {
            boolean result = true;
            if (deviceInfo.deviceId != 1) {
                result = false;
            }
            log("isConnected() is Connected ? " + result);
            return result;
        }

        @Override
        public void enableEciDebugLog(boolean enable) throws RemoteException {

        }

        // Uses native_cancelReceive to stop an incoming transfer for the session; it does nothing
        // when JNI is not ready.
        @Override
        public void cancelReceive(long sessionId) throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("cancelSession() JNI is not ready.");
                return;
            }
            log("cancelSession() sessionId = " + sessionId + " called");
            long beginTime = System.currentTimeMillis();
            libsdk.native_cancelReceive(sessionId);
            long costTime = System.currentTimeMillis() - beginTime;
            log("cancelSession() sessionId = " + sessionId + ", cost = " + costTime);
        }

        // Resumes a paused session in native code; it does nothing when JNI is not ready.
        @Override
        public void resumeSession(long sessionId) throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("native_resumeSession() JNI is not ready.");
                return;
            }
            log("native_resumeSession() sessionId = " + sessionId + " called");
            long beginTime = System.currentTimeMillis();
            libsdk.native_resumeSession(sessionId);
            long costTime = System.currentTimeMillis() - beginTime;
            log("native_resumeSession() sessionId = " + sessionId + ", cost = " + costTime);
        }

        // Pauses the session in native code; resumeSession continues it.
        @Override
        public void pauseSession(long sessionId) throws RemoteException {
            if (!libsdk.isInitJNI()) {
                log("native_pauseSession() JNI is not ready.");
                return;
            }
            log("native_pauseSession() sessionId = " + sessionId + " called");
            long beginTime = System.currentTimeMillis();
            libsdk.native_pauseSession(sessionId);
            long costTime = System.currentTimeMillis() - beginTime;
            log("native_pauseSession() sessionId = " + sessionId + ", cost = " + costTime);
        }
    };


    /**
     * handler is static but handlerThread belongs to the instance, so a new service instance that
     * finds a handler already in place creates no thread and reuses the earlier handler and its
     * thread.
     */
    private void ensureHandler() {
        if (null == handlerThread && null == handler) {
            handlerThread = new HandlerThread("eci-msg-hdl-thread");
            handlerThread.start();
        }
        if (handler == null) {
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    // The superclass call runs any posted Runnable, such as the restart from
                    // onUnbind; those messages have what 0 and match no case below.
                    super.dispatchMessage(msg);

                    Bundle bundle = msg.getData();
                    switch (msg.what) {
                        case EVENT_START_SDK:
                            startSdk(bundle);
                            break;
                        case EVENT_RECONNECTOIN:
                            reconnect2();
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    private HandlerThread handlerThread;

    /**
     * Connects in two phases. A null id marks the ECI link up, and the first non-null id after
     * that becomes the master. Example: onConnected2(null), then onConnected2("T1"), stores T1,
     * sets deviceId to 1 and calls onConnected("T1"); a later onConnected2("T2") replaces the id
     * without a callback. If "T1" arrives before the null call, it is abandoned.
     */
    public static void onConnected2(String id) {
        synchronized (lock) {
            if (null == id) {
                eciConnected = true;
                log("onConnected() eci connected");
            } else if (!eciConnected) {
                log("onConnected() eci not connected, abandon teacher id " + id);
                return;
            }

            if (null == masterIds[0]) {
                if (null != id) {
                    log("onConnected() current is null, update to " + id);
                    masterIds[0] = id;
                    log("onConnected() onConnected : " + masterIds[0]);

                    // 1 表示已连接
                    deviceInfo.deviceId = 1;

                    // The callback runs while lock is held, so a slow client delays disconnect and
                    // reconnect handling.
                    INetSdkCallback hold = getCallback();
                    if (null != hold) {
                        try {
                            hold.onConnected(masterIds[0]);
                        } catch (RemoteException e) {
                            log("onConnected() " + Log.getStackTraceString(e));
                        }
                    }
                } else {
                    log("onConnected() both current and passed in id is null, wait for next incoming message to update state");
                }
            } else {
                if (null == id) {
                    log("onConnected() current is not null, passed in is null");
                } else if (!id.equals(masterIds[0])) {
                    log("onConnected() different id passed in, current is " + masterIds[0] + ", passed in is " + id + ", update it");
                    masterIds[0] = id;
                }
            }
        }
    }


    /**
     * Does not take lock itself; its only shown caller, onConnectionClosed, calls it inside
     * synchronized(lock). A mismatched id is only logged, and the stored id is the one reported
     * and cleared.
     */
    private static void onDisconnected2(String id, int reason) {
        log("onDisconnected " + " isEciConnected before isHoldLock:" + Thread.holdsLock(lock));
        eciConnected = false;
        log("onDisconnected isEciConnected after isHoldLock:" + Thread.holdsLock(lock));
        log("onDisconnected() onDisconnected : reason : " + reason);
        // 0 表示已断开
        deviceInfo.deviceId = 0;

        if (null == id || !id.equals(masterIds[0])) {
            log("onDisconnected() onDisconnected : id : " + id);
            log("onDisconnected() onDisconnected : local id : " + masterIds[0]);
        }

        INetSdkCallback hold = getCallback();
        // The callback fires only when a master id had been recorded, so a drop before any teacher
        // id arrived goes unreported.
        if (null != masterIds[0] && null != hold) {
            try {
                hold.onDisconnected(masterIds[0], reason);
            } catch (RemoteException e) {
                log("onDisconnected() " + Log.getStackTraceString(e));
            }
        }
        // Cleared after the callback so the client receives the id it was connected to.
        masterIds[0] = null;

        log("mAutoReconnect :" + autoReconnect);

        if (autoReconnect) {
            // After 1000 ms, reconnect2 runs on the handler thread, which gives an incoming
            // connect time to arrive first.
            handler.sendEmptyMessageDelayed(EVENT_RECONNECTOIN, 1*1000L);
        }
    }

    /**
     * 离开网络
     */
    private boolean disJoinNetwork() {
        log("disJoin() called");
        // Cleared before the native leave, so a connection-closed event caused by leaving does not
        // queue a reconnect.
        autoReconnect = false;
        boolean result = libsdk.native_disJoin();
        log("disJoin() result = " + result);
        return result;
    }

    /**
     * Each forwarder reads the callback once into a local, skips the event when none is set, and
     * logs a RemoteException from a dead client instead of passing it up.
     */
    public static void onSendException2(long id, int errCode, String errMsg) {
        log("onSendException() id = " + id + ", errCode = " + errCode + ", errMsg = " + errMsg);
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onSendException(id, errCode, errMsg);
            } catch (RemoteException e) {
                log("onSendException() " + Log.getStackTraceString(e));
            }
        }
    }

    public static void onSendComplete2(long id) {
        log("OnSendComplete() id = " + id);
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onSendComplete(id);
            } catch (RemoteException e) {
                log("onSendComplete() " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * A null payload is logged and dropped, so the client never receives a null command.
     */
    public static void onCmdArrive2(long sessionId, byte[] data) {
        if (null == data) {
            log("onCmdArrive() data is null sessionId :" + sessionId);
        } else {
            log("onCmdArrive() receive data : sessionId = " + sessionId + ", data length = " + data.length);
            INetSdkCallback hold = getCallback();
            if (null != hold) {
                try {
                    hold.onCmdArrive(sessionId, data);
                } catch (RemoteException e) {
                    log("onCmdArrive() " + Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Same rule as onCmdArrive2: null broadcast data is logged and not forwarded.
     */
    public static void onBroadcastArrive2(long sessionId, byte[] data) {
        if (null == data) {
            log("onBroadcastArrive() data is null sessionId :" + sessionId);
        } else {
            log("onBroadcastArrive() receive data : sessionId = " + sessionId + ", data length = " + data.length);
            INetSdkCallback hold = getCallback();
            if (null != hold) {
                try {
                    hold.onBroadcastArrive(sessionId, data);
                } catch (RemoteException e) {
                    log("onBroadcastArrive() " + Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * Returns the client's answer; with no callback, or when the remote call fails, it returns
     * ERROR_OF_ECI (0). Null info is only logged and still forwarded.
     */
    public static int onDataArriveBegin2(long sessionId, byte[] info, int size) {
        if (null == info) {
            log("onDataArriveBegin() info is null sessionId:" + sessionId);
        }
        log("onDataArriveBegin() receive data : sessionId = " + sessionId + ", data length = " + size);
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                return hold.onDataArriveBegin(sessionId, info, size);
            } catch (RemoteException e) {
                log("onDataArriveBegin() " + Log.getStackTraceString(e));
            }
        }
        return ERROR_OF_ECI;
    }

    /**
     * Unlike the command and broadcast handlers, this forwards the completion even when data is
     * null.
     */
    public static void onDataArriveComplete2(long sessionId, byte[] data) {
        if (null == data) {
            log("onDataArriveComplete() data is null sessionId:" + sessionId);
        } else {
            log("onDataArriveComplete() receive data : sessionId = " + sessionId + ", data length = " + data.length);
        }
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onDataArriveComplete(sessionId, data);
            } catch (RemoteException e) {
                log("onDataArriveComplete() " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Progress values pass through unchecked; totalSize and recvSize are whatever the caller
     * supplies.
     */
    public static void onDataArriveProgress2(long sessionId, int totalSize, int recvSize) {
        log("onDataArriveProgress() sessionId = " + sessionId + ", totalSize = " + totalSize + ", recvSize = " + recvSize);
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onDataArriveProgress(sessionId, totalSize, recvSize);
            } catch (RemoteException e) {
                log("onDataArriveProgress() " + Log.getStackTraceString(e));
            }
        }
    }

    public static void onDataArriveException2(long sessionId, int errCode, String errMsg) {
        log("onDataArriveException() sessionId = " + sessionId + ", errCode = " + errCode + ", errMsg = " + errMsg);
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onDataArriveException(sessionId, errCode, errMsg);
            } catch (RemoteException e) {
                log("onDataArriveException() " + Log.getStackTraceString(e));
            }
        }
    }
    /**
     * Returns usable bytes as availableBlocks × blockSize, for example 1000 × 4096 = 4,096,000;
     * returns 0 when storage is not mounted or the query throws.
     */
    private static long getSDCardAvalCount(){
        long avalCount = 0;
        try {
            String sDStateString = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sDStateString)) {
                File pathFile = Environment.getExternalStorageDirectory();
                android.os.StatFs statFS = new android.os.StatFs(
                        pathFile.getPath());

                // 获取SDCard上BLOCK总数
                long nBlockCount = statFS.getBlockCount();

                // 获取SDCard上每个block的SIZE
                long nBlocSize = statFS.getBlockSize();

                // 获取可供程序使用的Block的数量
                long nAvailaBlock = statFS.getAvailableBlocks();

                log("block大小:" + nBlocSize + ",block数目:" + nBlockCount + ",总大小:" + nBlockCount * nBlocSize / 1024 + "KB");
                log("可用的block数目：:" + nAvailaBlock + ",剩余空间:" + nAvailaBlock * nBlocSize / 1024 + "KB");
                avalCount = nAvailaBlock * nBlocSize;
            }
        } catch (Exception e) {
            log("获取可用磁盘空间出错：" + Log.getStackTraceString(e));
        }
        return avalCount;
    }

    /**
     * A relative path is joined to currentFilePath, so "a/b.png" becomes
     * "/sdcard/eci/file/a/b.png" when the receive directory was chosen. A null path skips
     * resolution and the containment check.
     */
    public static int onFileArriveBegin2(long sessionId, String filePath, byte[] info, int size) {
        log("onFileArriveBegin() sessionId = " + sessionId + "filePath = " + filePath + ", totalSize = " + size);
        if (null != filePath) {
            // A path already starting with "/sdcard" is kept as absolute, but it must still pass
            // isInsideRecvDir below.
            if (!filePath.startsWith("/sdcard")) {
                String newFilePath = currentFilePath + File.separator + filePath;
                log("onFileArriveBegin() update filePath to " + newFilePath);
                filePath = newFilePath;
            }
            // An escaping path returns 0 without notifying the client at all.
            if (!isInsideRecvDir(filePath)) {
                log("onFileArriveBegin() filePath is outside of receive directory: " + filePath);
                return ERROR_OF_ECI;
            }
        }

        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                // Free space must exceed 1 MiB plus the file size. A 500,000-byte file needs more
                // than 1,548,576 bytes free, or the client's begin result is discarded,
                // CREATE_FILE_FAILED with code -12 is reported, and 0 is returned.
                long minSdCard = ECI_STORE_MIN_SIZE + size;
                long sdSize = getSDCardAvalCount();
                if (minSdCard < sdSize) {
                    return hold.onFileArriveBegin(sessionId, filePath, info, size);
                }
                int retValue = hold.onFileArriveBegin(sessionId, filePath, info, size);
                log("onFileArriveBegin() ret = " + retValue + ", but Exception reason is " + ERROR_MSG_CREATE_FILE_FAILED);
                hold.onFileArriveException(sessionId, ERROR_OF_FILE_ARRIVE_EXCEPTION, ERROR_MSG_CREATE_FILE_FAILED);
            } catch (RemoteException e) {
                log("onFileArriveBegin() " + Log.getStackTraceString(e));
            }
        }

        return ERROR_OF_ECI;
    }

    public static void onFileArriveProgress2(long sessionId, int totalSize, int recvSize) {
        log("onFileArriveProgress() sessionId = " + sessionId + ", totalSize = " + totalSize + ", recvSize = " + recvSize);
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onFileArriveProgress(sessionId, totalSize, recvSize);
            } catch (RemoteException e) {
                log("onFileArriveProgress() " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Resolves the path the same way as onFileArriveBegin2; a path outside the receive directory
     * is only logged, and the client gets no completion.
     */
    public static void onFileArriveComplete2(long sessionId, String filePath) {
        log("onFileArriveComplete() on file receive finish : " + filePath);
        if (null != filePath) {
            if (!filePath.startsWith("/sdcard")) {
                String newFilePath = currentFilePath + File.separator + filePath;
                log("onFileArriveComplete() update filePath to " + newFilePath);
                filePath = newFilePath;
            }
            if (!isInsideRecvDir(filePath)) {
                log("onFileArriveComplete() filePath is outside of receive directory: " + filePath);
                return;
            }
        }
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onFileArriveComplete(sessionId, filePath);
            } catch (RemoteException e) {
                log("onFileArriveComplete() " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Forwards receive errors as given; onFileArriveBegin2 also sends one for low storage.
     */
    public static void onFileArriveException2(long sessionId, int errCode, String errMsg) {
        log("onFileArriveException() : sessionId = " + sessionId + ", errCode = " + errCode + ", errMsg = " + errMsg);
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onFileArriveException(sessionId, errCode, errMsg);
            } catch (RemoteException e) {
                log("onFileArriveException() " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Runs the disconnect under lock so it cannot interleave with onConnected2 or reconnect2. An
     * IllegalMonitorStateException is sent to the crash reporter and swallowed; the holdsLock logs
     * trace lock ownership around the call.
     */
    public static void onConnectionClosed(int reason) {
        log("syncConnection before isHoldLock:" + Thread.holdsLock(lock));
        try {
            synchronized (lock) {
                log("OnConnectionClosed() connection closed");
                log("onDisconnected before isHoldLock:" + Thread.holdsLock(lock));
                onDisconnected2(masterIds[0], reason);
                log("onDisconnected after isHoldLock:" + Thread.holdsLock(lock));
            }
        } catch (IllegalMonitorStateException e) {
            CrashReport.postCatchedException(e);
            log("onDisconnected IllegalMonitorStateException ");
        }
        log("syncConnection after isHoldLock:" + Thread.holdsLock(lock));
    }

    /**
     * Forwards the status code unchanged; its meaning is left to the client.
     */
    public static void onNetworkCongestion2(int status) {
        log("onNetworkCongestion : status = " + status);
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onNetworkCongestion(status);
            } catch (RemoteException e) {
                log("onNetworkCongestion() " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Only forwards the reason; no service state is changed here.
     */
    public static void onServiceClosed2(int reason) {
        log("onServiceClosed : errCode = " + reason);
        INetSdkCallback hold = getCallback();
        if (null != hold) {
            try {
                hold.onServiceClosed(reason);
            } catch (RemoteException e) {
                log("onServiceClosed() " + Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Callers copy the result into a local, so a concurrent setCallback, stop or onUnbind nulling
     * the field cannot cause a NullPointerException between the null check and the call.
     */
    private static INetSdkCallback getCallback() {
        return callback;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so "/sdcard/eci/file/../x" resolves outside
     * the base and is refused. Appending the separator keeps a sibling such as "file2/x" from
     * matching the prefix. An IOException counts as outside.
     */
    private static boolean isInsideRecvDir(String filePath) {
        try {
            String base = new File(currentFilePath).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            log("isInsideRecvDir() " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns early if JNI is gone or a master id arrived during the delay. It keeps autoReconnect
     * on so a later close retries, but a failed join is only logged and no new attempt is
     * scheduled here.
     */
    private static void reconnect2() {
        synchronized (lock) {
            if (!libsdk.isInitJNI()) {
                log("jni not ready");
                return;
            }

            log("reconnect() enter reconnect");
            if (null != masterIds[0]) {
                log("reconnect() already connected");
                return;
            }

            autoReconnect = true;
            boolean isJoinSuccess = libsdk.native_join();
            if (isJoinSuccess) {
                log("reconnect() join network success");
            } else {
                log("reconnect() join network fail");
            }
        }
    }

    /**
     * Runs on the handler thread. The loop tries recvFilePath when i is 0 and tempFilePath when i
     * is 1 and 2, stopping at the first result of 0. The toast appears only after the third
     * failure, and currentFilePath then keeps the last path tried.
     */
    private void startSdk(Bundle bundle) {
        long beginTime = System.currentTimeMillis();
        if (!libsdk.isInitJNI()) {
            log("sdkStart() JNI is not ready.");
            return;
        }
        if (null == bundle) {
            log("sdkStart() bundle == null");
            return;
        }

        for (int i = 0; i <= 2; i++) {
            if (i == 0) {
                currentFilePath = recvFilePath;
            } else {
                currentFilePath = tempFilePath;
            }
            if (libsdk.native_setRecvFilePath(currentFilePath) == 0) {
                break;
            } else {
                //弹吐司提示目录创建不成功
                if (i == 2) {
                    ToastUtils.showToast(AppApplication.getAppContext(), "文件目录创建失败，请确认！", true);
                }
            }
        }

        String masterIp = bundle.getString("ip");
        int masterPort = bundle.getInt("port");

        // The start and join results are only logged; deviceType becomes 1 even if both fail, so
        // isRunning reflects that startSdk ran, not that the SDK started.
        boolean start = libsdk.native_start(masterIp, masterPort);
        log("sdkStart() master ip = " + masterIp + ", master port = " + masterPort + ", result = " + start);
        autoReconnect = true;
        boolean joinResult = libsdk.native_join();
        log("sdkStart() join, result = " + joinResult);
        // 1 表示运行中
        deviceInfo.deviceType = 1;

        long costTime = System.currentTimeMillis() - beginTime;
        log("sdkStart() cost = " + costTime);
    }

    /**
     * Creates the handler thread early, so start requests and reconnects have a looper before any
     * client binds.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate()"+" service:"+this);
        log("onCreate() start service in process:" + android.os.Process.myPid());
        ensureHandler();
        eciLogEnabled = readEciLogEnabled();
        log("onCreate() eci debug log is enable=" + eciLogEnabled);
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind()");
        return binder;
    }

    /**
     * Drops the callback, leaves the network (which also turns off auto-reconnect), and after 2
     * seconds starts InitBackgroundService with isFromAutoRestart set. Returning true makes the
     * system call onRebind on a later bind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind()");
        if (null != callback) {
            log("onUnbind() remove callback automatically.");
        }
        callback = null;
        disJoinNetwork();
        if (null != handler) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(NetSdkService.this, InitBackgroundService.class);
                    intent.putExtra("isFromAutoRestart", true);
                    startService(intent);
                    log("restart service after onUnbind.");
                }
            }, 1000 * 2L);
        } else {
            log("onUnbind() mHandler is null.");
        }
        log("onUnbind() schedule restart app.");
        super.onUnbind(intent);
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        log("onRebind()");
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the static state
     * starts fresh in a new process.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy() service onDestroy");
    }

    /**
     * parseBoolean yields true only for "true", ignoring case; a null or missing value gives
     * false, and any exception, such as a non-String argument, also gives false.
     */
    private boolean readEciLogEnabled() {
        boolean needDebug = false;
        try {
            String eciLog = (String) GlobalHttpConfig.getArgument("ECI_LOG_ENABLE");
            needDebug = Boolean.parseBoolean(eciLog);
            log("enableEciLog() should output debug log?" + needDebug);
        } catch (Exception e) {
            log("enableEciLog()  " + Log.getStackTraceString(e));
        }
        return needDebug;
    }

    /**
     * Every message goes to the network debug log.
     */
    private static void log(String msg) {
        IcrLog.logNetworkDebug(null, msg, true);
    }

    /**
     * Returned by the begin handlers when no client accepted the transfer or the path was refused.
     */
    private static final int ERROR_OF_ECI = 0;
    private static final String ERROR_MSG_CREATE_FILE_FAILED = "CREATE_FILE_FAILED";
    /**
     * Code sent to onFileArriveException when storage is too low to create the file.
     */
    private static final int ERROR_OF_FILE_ARRIVE_EXCEPTION = -12;
    /**
     * Message codes for the handler thread; dispatchMessage switches on them.
     */
    private final static int EVENT_START_SDK = 0x10;
    private final static int EVENT_RECONNECTOIN = 0x20;

    /**
     * 1,048,576 bytes kept free beyond each incoming file's size.
     */
    private static final int ECI_STORE_MIN_SIZE = 1 * 1024 * 1024;
}
