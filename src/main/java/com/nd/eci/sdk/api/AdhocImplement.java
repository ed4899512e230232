/*
 * Wraps a JNI ad hoc networking library (libadhoc) in a process-wide singleton that keeps the
 * Android-side state for it. Control calls log, check or update the current Role and forward to
 * native methods, mostly synchronized on the instance. Event notifications enter through the
 * notify methods, each of which queues a task on one single-thread executor, so listeners run one
 * at a time in submission order rather than on the caller's thread. Most tasks call the
 * EventReporter first, then the bound AdhocService's remote callback if one exists;
 * servant-connection events go to the ConfigSink instead. bindService must precede
 * startServantWithIpList, because initPaths reads the bound Context, and stop clears the role and
 * path flags so the next start re-applies default paths.
 */
package com.nd.eci.sdk.api;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteException;

import com.nd.eci.sdk.api.impl.ConfigSinkStub;
import com.nd.eci.sdk.api.impl.EventReporterStub;
import com.nd.eci.sdk.lib.libadhoc;
import com.nd.eci.sdk.log.AppLogger;
import com.nd.eci.sdk.service.AdhocService;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdhocImplement {

    /**
     * Start state held in role: RoleNone means nothing is running; join and disJoin require
     * RoleServant, and setBroadcastPort requires RoleNone.
     */
    public enum Role {
        RoleNone, RoleMaster, RoleServant,
    }

    /**
     * Static initializers run in textual order, so this instance, with its executor and stub
     * listeners, is built before libadhoc.initJNI() runs.
     */
    private static AdhocImplement sInstance = new AdhocImplement();

    static {
        // Runs once during class initialization, so it precedes any native call made through this
        // class.
        libadhoc.initJNI();
    }

    /**
     * Starts as a stub so the notify tasks can call it without a null check; setCallback replaces
     * it, and the tasks read the field when they run, not when they are queued.
     */
    private EventReporter callback = new EventReporterStub();
    /**
     * Receives the servant connect, disconnect, duplicate and congestion events; it starts as a
     * stub so those tasks never see null until setMasterCallback is called.
     */
    private ConfigSink masterCallback = new ConfigSinkStub();

    /**
     * One worker thread, so listener calls never overlap and keep the order in which notify
     * methods were called.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private String recvPath = null;
    private String logPath = null;

    /**
     * These flags record that a path was set explicitly, so initPaths does not overwrite it;
     * stopAndReset clears both.
     */
    private boolean logPathSet = false;
    private boolean recvPathSet = false;

    private Role role = Role.RoleNone;

    /**
     * Set and cleared together with service; initPaths dereferences it, so it must be non-null
     * when a servant is started.
     */
    private Context context = null;

    // rejoin automatically when the connection is closed
    private AtomicBoolean autoJoin = new AtomicBoolean(false);

    /**
     * Read by executor tasks without the lock; each task copies it to a local first, so the null
     * check and the remote call see the same reference even if unbindService runs in between.
     */
    private AdhocService service = null;

    public static AdhocImplement getInstance() {
        return sInstance;
    }

    // falls back to default log and receive paths under the storage root when none were set
    private void initPaths() {
        // Falls back to the download cache directory only when external storage gives null; if
        // both are null no path is set at all.
        File sdCardRoot = Environment.getExternalStorageDirectory();
        if (null == sdCardRoot) {
            sdCardRoot = Environment.getDownloadCacheDirectory();
        }

        if (null != sdCardRoot) {
            // The business log path is reset on every call, regardless of logPathSet, e.g.
            // <root>/<package>/adhoclog/adhoc_business.log.
            AppLogger.setLogPath(sdCardRoot + "/" + context.getPackageName()
                    + "/adhoclog/adhoc_business.log");

           // setLogPathAndName sets logPathSet itself, so once defaults are applied they persist
           // across later starts until stopAndReset clears the flag.
           if (!logPathSet) {
               setLogPathAndName(sdCardRoot + "/" + context.getPackageName() + "/adhoclog/", "adhoc");
           }

           if (!recvPathSet) {
               setRecvFilePath(sdCardRoot + "/" + context.getPackageName() + "/adhocrecv/");
            }
        }
    }

    /**
     * AdhocService is stored in the Context field too, so it must be a Context subclass; both
     * fields stay set until unbindService.
     */
    public synchronized void bindService(AdhocService service) {
        this.context = service;
        this.service = service;
    }

    /**
     * Tasks already queued then see a null service and skip the remote callback, but still call
     * the EventReporter.
     */
    public synchronized void unbindService() {
        this.context = null;
        this.service = null;
    }

    public synchronized void setCallback(EventReporter cb) {
        this.callback = cb;
    }

    public synchronized void setMasterCallback(ConfigSink cb) {
        this.masterCallback = cb;
    }

    /**
     * The flag is set before the native call, so an explicit path counts as set even if the native
     * call returns an error; the native result is returned unchanged.
     */
    public synchronized int setRecvFilePath(String path) {
        recvPath = path;

        recvPathSet = true;

        AppLogger.getLogger().infoFormat("set recv path to {}", (Object) recvPath);

        return libadhoc.native_setRecvFilePath(recvPath);
    }

    /**
     * Returns 0 no matter what happens in the native call; name is passed to native code but not
     * stored here.
     */
    public synchronized int setLogPathAndName(String path, String name) {
        logPath = path;

        logPathSet = true;

        AppLogger.getLogger().infoFormat("set log path to {}", (Object) logPath);

        libadhoc.native_setLogPathAndName(logPath, name);

        return 0;
    }

    /**
     * Not synchronized itself; it wraps the single endpoint into one-element arrays and relies on
     * startServantWithIpList for locking.
     */
    public int startServant(String ip, int port) {
        String[] ipLst = new String[1];
        ipLst[0] = ip;

        int[] portLst = new int[1];
        portLst[0] = port;

        return startServantWithIpList(ipLst, portLst);
    }

    /**
     * Caller must have called bindService, since initPaths dereferences the Context; ipLst and
     * portLst are passed to native code as given.
     */
    public synchronized int startServantWithIpList(String[] ipLst, int[] portLst) {
        // initPaths runs before the stopAndReset below, so on a restart it sees the path flags
        // from the previous run and keeps those paths; the flags are cleared afterwards.
        initPaths();

        AppLogger.getLogger().infoFormat("start servant , ip = {}, port = {}", ipLst, portLst);

        // A second start first stops the running one through stopAndReset, which already holds
        // this lock since this method is synchronized.
        if (Role.RoleNone != role) {
            AppLogger.getLogger().infoFormat("already start as {} , stop it first", role);

            stopAndReset();
        }

        // The role is set before the native call and stays RoleServant even if
        // native_startServantWithIpList returns an error code.
        role = Role.RoleServant;

        int ret = libadhoc.native_startServantWithIpList(ipLst, portLst);

        AppLogger.getLogger().infoFormat("native_startServant ret {}", ret);

        return ret;
    }

    /**
     * Allowed only while nothing is started: returns -1 when role is not RoleNone and 0 otherwise,
     * since the native call returns nothing.
     */
    public synchronized int setBroadcastPort(int port) {
        AppLogger.getLogger().infoFormat("set broadcast port, port {}", port);

        if (Role.RoleNone != role) {
            AppLogger.getLogger().infoFormat("set broadcast port failed, already start as {}", role);

            return -1;
        }

        libadhoc.native_setBroadcastPort(port);

        AppLogger.getLogger().infoFormat("native_setBroadcastPort ret void");

        return 0;
    }

    /**
     * The returned id is the sid passed to the send, cancel, pause, resume and cancelReceive
     * calls.
     */
    public synchronized long createSessionID() {
        return libadhoc.native_createSessionID();
    }

    /**
     * Sends to a single user by wrapping userId in a one-element array; cmd must be non-null
     * because its length is read before the native call.
     */
    public synchronized long sendCmd(long sid, String userId, byte[] cmd, int timeOut) {
        String[] userLst = new String[1];
        userLst[0] = userId;

        AppLogger.getLogger().infoFormat("sendCmd sid {}", sid);

        long ret = libadhoc.native_sendCmd(sid, userLst, cmd, cmd.length, timeOut);

        AppLogger.getLogger().infoFormat("native_sendCmd sid {}, ret {}", sid, ret);

        return ret;
    }

    /**
     * Unlike sendCmd it is not synchronized and sends to the whole list; an empty list gives a
     * zero-length array.
     */
    public long sendCmdEx(long sid, List<String> userLst, byte[] cmd, int timeOut) {
        AppLogger.getLogger().infoFormat("sendCmdEx sid {}", sid);

        long ret = libadhoc.native_sendCmdEx(
                sid, userLst.toArray(new String[userLst.size()]), cmd, cmd.length, timeOut);

        AppLogger.getLogger().infoFormat("native_sendCmdEx sid {}, ret {}", sid, ret);

        return ret;
    }

    /**
     * info and data are passed with their own lengths, so both must be non-null; the user list has
     * one entry.
     */
    public synchronized long sendData(
            long sid, String userId, byte[] info, byte[] data, int timeOut) {
        AppLogger.getLogger().infoFormat("sendData sid {} ", sid);

        String[] userLst = new String[1];
        userLst[0] = userId;

        long ret = libadhoc.native_sendData(
                sid, userLst, info, info.length, data, data.length, timeOut);

        AppLogger.getLogger().infoFormat("native_sendData , sid {}, ret {}", sid, ret);

        return ret;
    }

    /**
     * filePath is passed to native code as given; info must be non-null because its length is read
     * here.
     */
    public synchronized long sendFile(
            long sid, String userId, String filePath, byte[] info, int timeOut) {
        AppLogger.getLogger().infoFormat("sendFile sid {} ", sid);

        String[] userLst = new String[1];
        userLst[0] = userId;

        long ret = libadhoc.native_sendFile(sid, userLst, filePath, info, info.length, timeOut);

        AppLogger.getLogger().infoFormat("native_sendFile , sid {}, ret {}", sid, ret);

        return ret;
    }

    public synchronized long getCurrentTimeStamp() {
        return libadhoc.native_getCurrentTimeStamp();
    }

    /**
     * Public synchronized entry to stopAndReset, which is private and relies on its callers
     * holding the lock.
     */
    public synchronized int stop() {
        return stopAndReset();
    }

    /**
     * Returns -1 without touching native code unless a servant is started; maps the native boolean
     * to 0 for success and -1 for failure.
     */
    public synchronized int join() {
        AppLogger.getLogger().infoFormat("join");

        if (Role.RoleServant != role) {
            AppLogger.getLogger().infoFormat("join failed, current role is {}", role);

            return -1;
        }

        // Auto rejoin is turned on before the native call, so it stays on even when native_join
        // fails, and a later connection-closed event will retry.
        autoJoin.set(true);

        boolean success = libadhoc.native_join();

        AppLogger.getLogger().infoFormat("native_join , ret {}", success);

        if (success)
            return 0;
        else
            return -1;
    }

    /**
     * Mirrors join: -1 unless role is RoleServant, then 0 or -1 from the native boolean.
     */
    public synchronized int disJoin() {
        AppLogger.getLogger().infoFormat("disJoin");

        if (Role.RoleServant != role) {
            AppLogger.getLogger().infoFormat("disJoin failed, current role is {}", role);

            return -1;
        }

        // Cleared before the native call, so a connection-closed task that runs afterwards does
        // not call join again.
        autoJoin.set(false);

        boolean success = libadhoc.native_disJoin();

        AppLogger.getLogger().infoFormat("native_disJoin , ret {}", success);

        if (success)
            return 0;
        else
            return -1;
    }

    /**
     * Always returns 0, because the native cancel returns nothing.
     */
    public synchronized int cancel(long sid) {
        AppLogger.getLogger().infoFormat("cancel, sid {}", sid);

        libadhoc.native_cancel(sid);

        AppLogger.getLogger().infoFormat("native_cancel , sid {}, ret void", sid);

        return 0;
    }

    /**
     * Returns the native result unchanged; resumeSession below works the same way for the same
     * sid.
     */
    public synchronized int pauseSession(long sid) {
        AppLogger.getLogger().infoFormat("pauseSession, sid {}", sid);

        int ret = libadhoc.native_pauseSession2(sid);

        AppLogger.getLogger().infoFormat("native_pauseSession , sid {}, ret {}", sid, ret);

        return ret;
    }

    public synchronized int resumeSession(long sid) {
        AppLogger.getLogger().infoFormat("resumeSession, sid {}", sid);

        int ret = libadhoc.native_resumeSession2(sid);

        AppLogger.getLogger().infoFormat("native_resumeSession , sid {}, ret {}", sid, ret);

        return ret;
    }

    /**
     * Returns the native result unchanged; cancel above covers the sending side and always returns
     * 0.
     */
    public synchronized int cancelReceive(long sid) {
        AppLogger.getLogger().infoFormat("cancelReceive, sid {}", sid);

        int ret = libadhoc.native_cancelReceive(sid);

        AppLogger.getLogger().infoFormat("native_cancelReceive , sid {}, ret {}", sid, ret);

        return ret;
    }

    /**
     * Caller must hold the instance lock; both stop and startServantWithIpList are synchronized.
     */
    private int stopAndReset() {
        // The role is cleared before the native stop, so it is RoleNone afterwards even if
        // native_stop reports an error.
        role = Role.RoleNone;

        AppLogger.getLogger().infoFormat("stop");

        int ret = libadhoc.native_stop();

        AppLogger.getLogger().infoFormat("native_stop , ret {}", ret);

        // Clearing the flags makes the next start's initPaths apply default paths again unless new
        // ones are set first.
        logPathSet = false;
        recvPathSet = false;

        return ret;
    }

    /**
     * Calls the EventReporter's notifyStop, then the bound service's onConnectionAvaialble if the
     * service and its callback are both non-null.
     */
    public void notifyConnectionAvailable() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.getLogger().infoFormat("before onConnectionAvaialble");

                callback.notifyStop();

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onConnectionAvaialble();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onConnectionAvaialble");
            }
        });
    }

    /**
     * Reports the close to both listeners, then rejoins if join was called and disJoin has not
     * been since.
     */
    public void notifyConnectionClosed(final int errCode) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onConnectionClosed : errCode = " + errCode);

                callback.notifyFailure(errCode);

                AppLogger.getLogger().infoFormat("after onConnectionClosed");

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onConnectionClosed(errCode);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                if (autoJoin.get()) {
                    AppLogger.getLogger().infoFormat("onConnectionClosed auto join");

                    // join takes the instance lock on the executor thread and returns -1 without
                    // rejoining unless role is still RoleServant, e.g. after stop it does nothing.
                    join();
                }
            }
        });
    }

    /**
     * Only the EventReporter is told, through notifyStart; no remote callback is made.
     */
    public void notifyNetworkAvailable() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onNetworkAvaialble");

                callback.notifyStart();

                AppLogger.getLogger().infoFormat("after onNetworkAvaialble");
            }
        });
    }

    /**
     * delayTime is handed to notifyCode unchanged; only the EventReporter is told.
     */
    public void notifyNetworkCongestion(final int delayTime) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.getLogger().infoFormat("before onNetworkCongestion");

                callback.notifyCode(delayTime);

                AppLogger.getLogger().infoFormat("after onNetworkCongestion");
            }
        });
    }

    /**
     * code is handed to notifyResult; only the EventReporter is told.
     */
    public void notifyServiceClosed(final int code) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.getLogger().infoFormat("before onServiceClosed , errCode = {}", code);

                callback.notifyResult(code);

                AppLogger.getLogger().infoFormat("after onServiceClosed");
            }
        });
    }

    /**
     * Only logs the uid; no listener is called.
     */
    public void notifyClientBindComplete(final String uid) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.getLogger().infoFormat("before onClientBindComplete , uid = {}", (Object) uid);
                AppLogger.getLogger().infoFormat("before onClientBindComplete , uid = {}", (Object) uid);
            }
        });
    }

    /**
     * Only logs the uid, code and message; no listener is called.
     */
    public void notifyClientBindException(final String uid, final int errCode,
                                          final String errMsg) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before OnClientBindException : uid Id = " + uid + ", errcode = "
                        + errCode + ", errmsg = " + errMsg);
                AppLogger.debug2("before OnClientBindException : uid Id = " + uid + ", errcode = "
                        + errCode + ", errmsg = " + errMsg);
            }
        });
    }

    /**
     * Builds a per-user progress map for the EventReporter and passes one progress value to the
     * remote callback.
     */
    public void notifySendProgress(final long sessionId, final String[] uidLst, final int[] progressArray) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // The log line reads index 0 of both arrays, so an empty uidLst or progressArray
                // throws inside the task; the executor keeps that exception in the discarded
                // Future and no listener is called.
                AppLogger.debug2("before onSendProgress : session Id = " + sessionId
                        + ", user Id = " + uidLst[0] + ", progress = " + progressArray[0]);

                Map<String, Integer> progMap = new HashMap<String, Integer>();

                // Pairs uidLst[i] with progressArray[i]; users past the end of progressArray are
                // dropped and a repeated uid keeps its last value, e.g. [a, b, a] with [10, 20,
                // 30] gives {a=30, b=20}.
                for (int i = 0; i < uidLst.length; ++i) {
                    if (i < progressArray.length) {
                        progMap.put(uidLst[i], progressArray[i]);
                    }

                }

                callback.reportMap(sessionId, progMap);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        int prog = 0;

                        // Only the first progress value goes to the remote callback, e.g. [40, 70]
                        // gives 40; it stays 0 if the map is empty.
                        if (progMap.size() > 0) {
                            prog = progressArray[0];
                        }

                        svc.getCallback().onSendProgress(sessionId, prog);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onSendProgress");
            }
        });
    }

    /**
     * The uid reaches only the EventReporter; the remote callback gets the session, code and
     * message.
     */
    public void notifySendException(final long sessionId, final String uid, final int errCode,
                                    final String errMsg) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onSendException : session Id = " + sessionId
                        + ", user Id = " + uid + ", errCode = " + errCode + ", errMsg = " + errMsg);

                callback.reportDetail(sessionId, uid, errCode, errMsg);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onSendException(sessionId, errCode, errMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onSendException");
            }
        });
    }

    /**
     * The uid reaches only the EventReporter; the remote callback gets just the session id.
     */
    public void notifySendComplete(final long sessionId, final String uid) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onSendComplete : session Id = " + sessionId + ", user Id = "
                        + uid);

                callback.reportName(sessionId, uid);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onSendComplete(sessionId);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onSendComplete");
            }
        });
    }

    /**
     * Only the EventReporter is told; both lists must be non-null because their sizes are logged
     * first.
     */
    public void notifySendCompleteAll(final long sessionId, final List allidLst,
                                      final List plist, final int errCode) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.getLogger().infoFormat(
                        "onSendCompleteAll : sessionId = {},  allidSize = {}, failedSize = {}, errCode = {}",
                        sessionId, allidLst.size(), plist.size(), errCode);

                callback.reportLists(sessionId, allidLst, plist, errCode);

                AppLogger.getLogger().infoFormat("after onSendCompleteAll");
            }
        });
    }

    /**
     * Only the EventReporter is told; data must be non-null because its length is logged.
     */
    public void notifyBroadcastArrive(final long sessionId, final byte[] data) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onBroadcastArrive : session Id = " + sessionId
                        + ", data length = " + data.length);

                callback.reportBytes(sessionId, data);

                AppLogger.getLogger().infoFormat("after onBroadcastArrive");
            }
        });
    }

    /**
     * The sender reaches only the EventReporter; the remote callback gets the session and bytes.
     */
    public void notifyCmdArrive(final long sessionId, final String from, final byte[] data) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onCmdArrive : session Id = " + sessionId + ", from = "
                        + from + ", data length = " + data.length);

                callback.reportData(sessionId, from, data);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onCmdArrive(sessionId, data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onCmdArrive");
            }
        });
    }

    /**
     * Same path as notifyCmdArrive but through updateData and onCmdArriveEx.
     */
    public void notifyCmdArriveEx(final long sessionId, final String from, final byte[] data) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onCmdArriveEx : session Id = " + sessionId + ", from = "
                        + from + ", data length = " + data.length);

                callback.updateData(sessionId, from, data);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onCmdArriveEx(sessionId, data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onCmdArriveEx");
            }
        });
    }

    /**
     * Returns 1 as soon as the task is queued, so the result never reflects what the listeners
     * did; length is passed on separately from the info bytes.
     */
    public int notifyDataArriveBegin(final long sessionId, final String from, final byte[] data,
                                     final int length) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onDataArriveBegin : session Id = " + sessionId + ", from = "
                        + from + ", info length = " + data.length + ", data length = " + length);

                callback.reportDataCode(sessionId, from, data, length);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onDataArriveBegin(sessionId, data, length);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onDataArriveBegin");
            }
        });

        return 1;
    }

    /**
     * Forwards total and received sizes unchanged to both listeners.
     */
    public void notifyDataArriveProgress(final long sessionId, final int dataSize,
                                         final int currentSize) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onDataArriveProgress : session Id = " + sessionId
                        + ", totalSize = " + dataSize + ", recvSize = " + currentSize);

                callback.reportCounter(sessionId, dataSize, currentSize);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onDataArriveProgress(sessionId, dataSize, currentSize);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onDataArriveProgress");
            }
        });
    }

    /**
     * data must be non-null because its length is logged before the listeners run.
     */
    public void notifyDataArriveComplete(final long sessionId, final byte[] data) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onDataArriveComplete : session Id = " + sessionId
                        + ", data length = " + data.length);

                callback.updateBytes(sessionId, data);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onDataArriveComplete(sessionId, data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onDataArriveComplete");
            }
        });
    }

    /**
     * Forwards the code and message unchanged to both listeners.
     */
    public void notifyDataArriveException(final long sessionId, final int errCode,
                                          final String errMsg) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onDataArriveException : session Id = " + sessionId
                        + ", errCode = " + errCode + ", errMsg = " + errMsg);

                callback.reportTextCode(sessionId, errCode, errMsg);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onDataArriveException(sessionId, errCode, errMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onDataArriveException");
            }
        });
    }

    /**
     * Returns 1 right after queuing, like notifyDataArriveBegin; the sender reaches only the
     * EventReporter.
     */
    public int notifyFileArriveBegin(final long sessionId, final String from,
                                     final String fileName, final byte[] fileInfo,
                                     final int fileSize) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onFileArriveBegin : session Id = " + sessionId
                        + ", file name = " + fileName + ", file size = " + fileSize
                        + ",file info size = " + fileInfo.length);

                callback.reportBlob(sessionId, from, fileName, fileInfo, fileSize);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onFileArriveBegin(sessionId, fileName, fileInfo,
                                fileSize);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onFileArriveBegin");
            }
        });

        return 1;
    }

    /**
     * Forwards file size and received size unchanged to both listeners.
     */
    public void notifyFileArriveProgress(final long sessionId, final int fileSize,
                                         final int currentSize) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onFileArriveProgress : session Id = " + sessionId
                        + ", file size = " + fileSize + ", recv size = " + currentSize);

                callback.updateCounter(sessionId, fileSize, currentSize);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onFileArriveProgress(sessionId, fileSize, currentSize);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onFileArriveProgress");
            }
        });
    }

    /**
     * fileName is forwarded unchanged to both listeners.
     */
    public void notifyFileArriveComplete(final long sessionId, final String fileName) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onFileArriveComplete : session Id = " + sessionId
                        + ", file path = " + fileName + ",  havn't start?");

                callback.updateName(sessionId, fileName);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onFileArriveComplete(sessionId, fileName);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onFileArriveComplete");
            }
        });
    }

    /**
     * Forwards the code and message unchanged to both listeners.
     */
    public void notifyFileArriveException(final long sessionId, final int errCode,
                                          final String errMsg) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug2("before onFileArriveException : session Id = " + sessionId
                        + ", errCode = " + errCode + ", errMsg = " + errMsg + ", havn't start?");

                callback.updateTextCode(sessionId, errCode, errMsg);

                AdhocService svc = service;
                if (null != svc && null != svc.getCallback()) {
                    try {
                        svc.getCallback().onFileArriveException(sessionId, errCode, errMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                AppLogger.getLogger().infoFormat("after onFileArriveException");
            }
        });
    }

    /**
     * Goes only to the ConfigSink, through removeKey with the uuid.
     */
    public void notifyServantConnected(final String uuid) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.getLogger().infoFormat("before onServantConnected uuid = {}", (Object) uuid);

                masterCallback.removeKey(uuid);

                AppLogger.getLogger().infoFormat("after onServantConnected");
            }
        });
    }

    /**
     * Goes only to the ConfigSink, through setKey with the uuid and error code.
     */
    public void notifyServantDisconnected(final String uuid, final int errcode) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.getLogger().infoFormat(
                        "before onServantDisconnected uid = {}, errCode = {}", uuid, errcode);

                masterCallback.setKey(uuid, errcode);

                AppLogger.getLogger().infoFormat("after onServantDisconnected");
            }
        });
    }

    /**
     * Passes the old address to setOverride on the ConfigSink.
     */
    public void notifyMasterDuplicate(final String oldIp, final int oldPort) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                AppLogger.getLogger().infoFormat(
                        "before onMasterDuplicate ip = {}, port = {}", oldIp, oldPort);

                masterCallback.setOverride(oldIp, oldPort);

                AppLogger.getLogger().infoFormat("after onMasterDuplicate");
            }
        });
    }

    public void notifyServantCongestion(final String[] ipLst, final int[] portLst) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                Map<String, Integer> addrMap = new HashMap<String, Integer>();

                // Pairs ipLst[i] with portLst[i]; extra addresses are dropped and a repeated
                // address keeps its last port, e.g. [x, y, x] with [1, 2] gives {x=1, y=2}.
                for (int i = 0; i < ipLst.length; ++i) {
                    if (i < portLst.length) {
                        addrMap.put(ipLst[i], portLst[i]);
                    }
                }

                AppLogger.getLogger().infoFormat("before onServantCongestion ");

                masterCallback.putAll(addrMap);

                AppLogger.getLogger().infoFormat("after onServantCongestion");
            }
        });
    }
}
