/*
 * Handles the server's VR resource broadcast: it records the resource request (package, version,
 * type, MD5, class session id) and sends this device's id and IP to the teacher side. It then
 * reports whether the resource is installed, needs an update, needs a download or can be installed
 * from a local file. canStart must run first, because it creates the network listener and fetches
 * the session context. Each incoming command goes through handleVRConnectionInfo, then
 * sendDeviceInfo. A successful send leads to buildVRResInfo and, when a matching local file
 * exists, to installVRResource, installResource and the install callback. That callback dispatches
 * the final VRResStatusSync, deletes the local file and finishes the activity. All steps share
 * sessionContext, which holds the stored connection info and the clear-resources flag.
 */
package com.nd.pad.icr.model.activities;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.launch.PackageWhitelist;
import com.nd.pad.icr.maf.model.VRResourceRecordData;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.SessionContext;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.vr.DeviceInfo2;
import com.nd.pad.icr.model.vr.VRResInfo;
import com.nd.pad.icr.model.vr.VRResRequest;
import com.nd.pad.icr.model.vr.VRResType;
import com.nd.pad.icr.utils.AppUtils;
import com.nd.pad.icr.utils.FileUtils2;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.NetworkUtils;
import com.nd.pad.icr.utils.Notifications;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.icr.utils.VrResourceCleaner;
import com.nd.pad.icr.utils.VrResourceFiles;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

import java.io.File;
import java.io.IOException;

@ActivityDefinition(activityType = ActType.VR_RES_MANAGE)
public class VRResManageActivity extends BaseActivity {
    /**
     * Tags for activity flow and resource-check logging; RECORD_TAGS marks only the automatic
     * resource-cleanup lines.
     */
    private static final LogTag[] ACTIVITY_TAGS = {LogTag.CLASS_ACTIVITY, LogTag.VR_RES_MANAGE};
    private static final LogTag[] RECORD_TAGS = {LogTag.VR_RES_RECORD};

    /**
     * Tags for the line that dumps the saved connection info as JSON.
     */
    private static final LogTag[] COURSEWARE_TAGS = {LogTag.CLASS_ACTIVITY, LogTag.COURSEWARE_RECEIVE};
    /**
     * Created in canStart and handed out by queryNetwork; it stays null until canStart has run.
     */
    private CommandReceiveListener networkListener;
    /**
     * Fetched in canStart; its stored VrConnectionInfo is the request that buildVRResInfo,
     * installVRResource and getTitle read.
     */
    private SessionContext sessionContext;
    //VR服务状态监听
    private VRPlayerHelper.StateListener serviceStateListener = new VRPlayerHelper.StateListener() {

        /**
         * 监听VR的服务状态
         */
        @Override
        public void onServiceStateChanged(VRPlayerHelper.ServiceState state) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "onChange Thread ：" + Thread.currentThread().getId());
            // The status rebuild is posted to the shared handler instead of running on the
            // callback's thread, so a VR service state change re-reports the resource status from
            // there.
            Handler handler = HandlerManager.getInstance().getHandler();
            synchronized (handler) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null when there is no session context or no connection info has been
                        // saved yet, so a service change before the first valid broadcast reports
                        // nothing.
                        final VRResInfo vrResInfo = buildVRResInfo();
                        if (null == vrResInfo) {
                            return;
                        }
                        final Message message2 = MessageFactory.create("VRResStatusSync", vrResInfo);
                        activityManager.dispatchMessage(message2);
                        //不需要下载走安装流程
                        if (vrResInfo.getState() == VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode()) {
                            // A matching local file was found, so installation starts now without
                            // waiting for a transfer; installResource finishes the activity from
                            // its callback.
                            installVRResource();
                            return;
                        }
                    }
                });
            }

        }
    };

    @Override
    protected boolean canStart(TriggerCondition condition) {
        IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "onBeforeStart Thread ：" + Thread.currentThread().getId());
        // Every incoming command's properties are parsed into a VRResRequest; a parse that yields
        // null is handled by the early return in handleVRConnectionInfo.
        networkListener = new CommandReceiveListener() {
            @Override
            public void onCommandReceived(long sourceId, NetworkMessage message) {
                VRResRequest vrConnectionInfo = message.parseProperties(VRResRequest.class);
                handleVRConnectionInfo(vrConnectionInfo);
            }
        };
        sessionContext = SessionManager.getInstance().getSessionContext();
        // Registered here so that later service state changes run serviceStateListener and
        // re-report the status.
        VRPlayerHelper.setServiceStateListener(serviceStateListener);
        // Accepts any trigger condition.
        return true;
    }

    @Override
    public CommandReceiveListener queryNetwork(long targetId) {
        // The same listener is returned for every target id.
        return networkListener;
    }

    /**
     * 处理VR连接消息
     */
    private void handleVRConnectionInfo(VRResRequest vrConnectionInfo) {
        //没有则退出
        if (vrConnectionInfo == null) {
            // A null request only logs and returns; the activity is neither activated nor finished
            // here.
            IcrLog.logTaggedWarn(ACTIVITY_TAGS, "服务端提供的VR连接广播信息为空或格式有误，无法解析");
            return;
        }

        // A blank teacher id leaves the bridge's previous teacher id unchanged.
        if (StringUtils2.isNotBlank(vrConnectionInfo.getTeacherId())) {
            activityManager.getNetworkBridge().setTeacherId(vrConnectionInfo.getTeacherId());
        }

        // Stays null when the class state is DISCONNECT or nothing is stored, which sends the new
        // request down the persist branch below.
        String currentVRSessionId = null;
        //获取当前VR会话信息
        if (activityManager.getCurrentState() != ClassState.DISCONNECT) {
            if (sessionContext.getVrConnectionInfo() != null) {
                currentVRSessionId = sessionContext.getVrConnectionInfo().getClassSessionId();
            }
        }
        //判断服务端信息合法性
        final String newVRSessionId = vrConnectionInfo.getClassSessionId();
        // A blank session id skips everything below and ends the activity at the else branch.
        if (StringUtils2.isNotBlank(newVRSessionId)) {
            // Activation happens before the expiry check, so an expired id still activates, sets
            // the clear flag and sends device info.
            activityManager.activateActivity(this);
            SessionManager sessionManager = SessionManager.getInstance();
            // For an expired id only a warning is logged; the stored connection info is not
            // replaced, so later status checks use the previously saved request.
            if (sessionManager.isExpiredSession(newVRSessionId)) {
                IcrLog.logTaggedWarn(ACTIVITY_TAGS, "收到已过期的VR连接会话ID "
                        + newVRSessionId + "，可能自组网切换有点慢");

            } else {
                //进入广播VR活动
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "连接中，VR会话ID为" + newVRSessionId
                        + "，当前课堂状态机状态为：" + activityManager.getCurrentState());
                // The activity manager disables the VR_RES_MANAGE activity type once a valid,
                // non-expired session id arrives.
                activityManager.disableActivityType(ActType.VR_RES_MANAGE);

                //进入等待状态
                activityManager.changeState(ClassState.WAIT_VR_RESOURCE_TRANSFER);
                // Example: stored id "A" and new id "B" saves the new request; stored "A" and new
                // "A" keeps the stored one; nothing stored saves the new one.
                if (StringUtils2.isNotBlank(currentVRSessionId)) {
                    IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "学生端当前已在VR分发会话中，原VR分发会话ID为"
                            + currentVRSessionId + "，新VR分发会话ID为" + newVRSessionId);
                    if (!currentVRSessionId.equals(newVRSessionId)) {
                        //如果不相等，提示课堂ID不一致
                        onSessionIdMismatch(vrConnectionInfo);
                    } else {
                        onSessionIdMatched();
                    }
                } else {
                    //持久化信息
                    persistConnectionInfo(vrConnectionInfo);
                }
            }
            //广播自动连接，设置需要清理资源标志位为true
            IcrLog.logTaggedDebugFile(RECORD_TAGS, "设置自动清理资源标志位：true");
            // The flag is set before sendDeviceInfo, so the buildVRResInfo call after a successful
            // send runs the cleanup once and resets the flag.
            sessionContext.setIsNeedClearVRResource(true);
            //发送给教师端设备信息
            sendDeviceInfo();
        } else {
            //广播连接，如果没有VR会话ID，则退出
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "服务端提供的VR连接会话ID为空" + activityManager.getCurrentState());
            // A broadcast without a session id ends the activity without persisting anything or
            // contacting the teacher.
            finish();
        }
    }


    /**
     * 持久化连接信息
     */
    private void persistConnectionInfo(VRResRequest vrConnectionInfo) {
        // Persisting a first-time request uses the same path as a mismatched one.
        saveVRConnectionInfo(vrConnectionInfo);
    }

    /**
     * 处理相同的课堂ID
     */
    private void onSessionIdMatched() {
        // Matching ids keep the stored request; this method only logs.
        IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "连接会话ID一致");
        if (activityManager.getCurrentState() == ClassState.DISCONNECT) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "CurrentState: "
                    + activityManager.getCurrentState());
        }
    }


    /**
     * 处理课堂ID不一致的情况
     */
    private void onSessionIdMismatch(VRResRequest vrConnectionInfo) {
        IcrLog.logTaggedWarn(ACTIVITY_TAGS, "课堂会话ID不一致");
        // The new request replaces the stored one, so later checks target the new session's
        // resource.
        saveVRConnectionInfo(vrConnectionInfo);
    }


    /**
     * 保存VR连接信息到Session
     */
    private void saveVRConnectionInfo(VRResRequest vrConnectionInfo) {
        IcrLog.logTaggedDebugFile(COURSEWARE_TAGS, "saveVRConnectionInfoToSession:"
                + JsonUtils2.toJson(vrConnectionInfo));
        // The request goes into the session context before persistence is attempted, so status
        // checks can see it even when no persistence store is available.
        sessionContext.setVrConnectionInfo(vrConnectionInfo);
        PersistenceStore persistenceService = activityManager.getPersistenceService();
        if (persistenceService != null) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "持久化当前VR连接ID");
            // Only the class session id is persisted, under the key "CurrentVRSessionId"; the rest
            // of the request lives only in the session context.
            persistenceService.putString(
                    "CurrentVRSessionId", vrConnectionInfo.getClassSessionId());
        } else {
            IcrLog.logTaggedError(ACTIVITY_TAGS, "无法获取持久化能力");
        }
    }

    /**
     * 发送设备信息到教师端
     */
    private void sendDeviceInfo() {
        IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "发送设备信息给教师端");
        NetworkMessage message = new NetworkMessage();
        // The message is tagged with this activity's type code so the receiver can route it.
        message.setActivityType(getActivityType().getCode());
        DeviceInfo2 deviceInfo = new DeviceInfo2();

        //获取设备ID
        String serial = Build.SERIAL;
        // A blank Build.SERIAL is replaced by the current millisecond time as a decimal string, so
        // two sends from the same device can report different ids.
        if (StringUtils2.isBlank(serial)) {
            IcrLog.logTaggedError(ACTIVITY_TAGS, "读取的设备ID为空，使用时间戳作为用户ID!!");
            serial = "" + System.currentTimeMillis();
        }
        deviceInfo.setDeviceId(serial);

        //获取设备IP地址
        String deviceIp = NetworkUtils.getDeviceIp(AppApplication.getAppContext());
        // The IP comes from NetworkUtils for the application context and is sent as returned.
        deviceInfo.setDeviceIp(deviceIp);

        @SuppressWarnings("UnnecessaryLocalVariable")
        String data = JsonUtils2.toJson(deviceInfo);
        // The device info travels as a JSON string in the message properties.
        message.setProperties(data);


        // The send result decides the flow: on success the device and resource status are
        // reported; on failure the send is repeated while the class is not disconnected.
        activityManager.getNetworkBridge().sendRequest(message, new ChannelStateListener() {
            @Override
            public void onStateChanged(boolean isConnected) {
                if (isConnected) {
                    IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "发送成功");
                    // DeviceStatusSync carries no payload; it only signals that device info
                    // reached the teacher side.
                    final Message message2 = MessageFactory.create("DeviceStatusSync");
                    activityManager.dispatchMessage(message2);

                    // A null status returns without finish, so the activity stays open when no
                    // connection info is stored.
                    final VRResInfo vrResInfo = buildVRResInfo();
                    if (null == vrResInfo) {
                        return;
                    }
                    final Message message2Res = MessageFactory.create("VRResStatusSync", vrResInfo);
                    activityManager.dispatchMessage(message2Res);


                    IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "当前状态" + activityManager.getCurrentState());
                    //不需要下载走安装流程
                    if (vrResInfo.getState() == VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode()) {
                        // A matching local file starts installation; any other state (installed,
                        // update needed, missing, system error) ends the activity at the finish
                        // call that follows.
                        installVRResource();
                        return;
                    }
                    finish();
                } else {
                    IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "发送失败");
                    // Retries call sendDeviceInfo again immediately and stop only when a send
                    // succeeds or the state becomes DISCONNECT.
                    if (activityManager.getCurrentState() != ClassState.DISCONNECT) {
                        //retry
                        sendDeviceInfo();
                    }
                }
            }

            // No action is taken when the channel becomes ready; only onStateChanged drives the
            // flow.
            @Override
            public void onReady() {
            }
        });
    }

    /**
     * Synchronized because it runs from the network callback, the handler post and the install
     * callback; this keeps the clear-flag read and reset together, so cleanup runs once per flag
     * set.
     */
    private synchronized VRResInfo buildVRResInfo() {
        IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "buildVRResInfo Thread ：" + Thread.currentThread().getId());
        if (sessionContext == null) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "sessionContext null");
            return null;
        }
        VRResRequest vrConnectionInfo = sessionContext.getVrConnectionInfo();
        if (vrConnectionInfo == null) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "VRConnectionInfo null");
            return null;
        }
        //构车需要上报的设备的信息
        VRResInfo vrResInfo = new VRResInfo();

        //包名是否再名单里面
        boolean whitelist = PackageWhitelist.isWhitelisted(vrConnectionInfo.getResourcePackage());
        // Whitelisted packages are reported INSTALLED at once, skipping the service check, the
        // cleanup and the file checks.
        if (whitelist) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "包名：" + vrConnectionInfo.getResourcePackage() + "在白名单中");
            vrResInfo.setState(VRResInfo.VRResState.INSTALLED.getCode());
            return vrResInfo;
        }

        VRPlayerHelper.ServiceState state = VRPlayerHelper.getCurServiceState();
        // When the service is not READY the state is SYSTEM_ERR0R. The error code comes from the
        // service state: UNINSTALL gives SYSTEM_INIT_UN_INSTALL, SIGN_FAIL gives
        // SYSTEM_INIT_SIGN_FAILED, UNBIND and UNKNOWN give SYSTEM_INIT_FAILED, and BIND gives
        // SYSTEM_INIT_UN_READY. Any other non-READY state leaves the error code unset.
        if (state != VRPlayerHelper.ServiceState.READY) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "state：" + state);
            vrResInfo.setState(VRResInfo.VRResState.SYSTEM_ERR0R.getCode());
            if (state == VRPlayerHelper.ServiceState.UNINSTALL) {
                //未安装
                vrResInfo.setErrorCode(VRResInfo.VRResReceiveError.SYSTEM_INIT_UN_INSTALL.getErrorCode());
            } else if (state == VRPlayerHelper.ServiceState.SIGN_FAIL) {
                //签名失败
                vrResInfo.setErrorCode(VRResInfo.VRResReceiveError.SYSTEM_INIT_SIGN_FAILED.getErrorCode());
            } else if (state == VRPlayerHelper.ServiceState.UNBIND) {
                //未绑定
                vrResInfo.setErrorCode(VRResInfo.VRResReceiveError.SYSTEM_INIT_FAILED.getErrorCode());
            } else if (state == VRPlayerHelper.ServiceState.UNKNOWN) {
                //未知异常
                vrResInfo.setErrorCode(VRResInfo.VRResReceiveError.SYSTEM_INIT_FAILED.getErrorCode());
            } else if (state == VRPlayerHelper.ServiceState.BIND) {
                //尚未就绪
                vrResInfo.setErrorCode(VRResInfo.VRResReceiveError.SYSTEM_INIT_UN_READY.getErrorCode());
            }
            return vrResInfo;
        }

        boolean isNeedClearVRResource = sessionContext.isNeedClearVRResource();

        // Cleanup needs a READY service, so it waits until a status build reaches this point; the
        // flag is then reset so the next build in the same session skips it.
        if (isNeedClearVRResource) {
            //清理资源包
            clearAllPackages();
            //设置清理完毕之后重置标志位
            sessionContext.setIsNeedClearVRResource(false);
        } else {
            IcrLog.logTaggedDebugFile(RECORD_TAGS,
                    "自动清理资源标志位为false,不自动清理资源包");
        }

        //查询当前软件包信息
        String resourcePackage = vrConnectionInfo.getResourcePackage();

        int resType = vrConnectionInfo.getResType();

        // The lookup is chosen by resType, and the same resType then picks which check interprets
        // the result.
        PackageInfo packageInfo = getResourcePackageInfo(resType, resourcePackage);

        // PICTURE and VIDEO are checked by MD5 of a file; APK by version name.
        if (resType == VRResType.PICTURE.getCode() || resType == VRResType.VIDEO.getCode()) {
            //图片和视频
            checkMediaFile(vrResInfo, packageInfo);
            return vrResInfo;
        } else if (resType == VRResType.APK.getCode()) {
            //应用
            checkApkPackage(vrResInfo, packageInfo);
            return vrResInfo;
        } else {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "unknown type" + resType);
            // For an unknown type the status is returned with no state set.
            return vrResInfo;
        }
    }

    /**
     * Decides the APK state. Installed with the target versionName gives INSTALLED, and installed
     * with any other versionName gives NEED_UPDATE. Not installed, a local archive whose
     * versionName equals the target gives NOT_NEED_DOWNLOAD. Every other case gives UNINSTALL.
     */
    private void checkApkPackage(VRResInfo vrResInfo, PackageInfo packageInfo) {
        VRResRequest vrConnectionInfo = sessionContext.getVrConnectionInfo();
        if (packageInfo == null) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "checkVRResPackage packageInfo is null");
            //是否有安装包
            boolean hasInstallPacket = VrResourceFiles.isResourcePackageExists(
                    vrConnectionInfo.getResourcePackage(), vrConnectionInfo.getResourceVersion(), vrConnectionInfo.getResType());
            if (hasInstallPacket) {
                //有安装包，判断是否是之前的安装包
                String resourcePackagePath = VrResourceFiles.getResourcePackagePath(
                        vrConnectionInfo.getResourcePackage(), vrConnectionInfo.getResourceVersion(), vrConnectionInfo.getResType());
                // The archive is parsed from the expected local path to read its versionName; null
                // means it could not be read.
                PackageInfo packageArchiveInfo = AppUtils.getPackageArchiveInfo2(resourcePackagePath, AppApplication.getAppContext());
                // Example: target version "2.0" and archive versionName "1.9" gives UNINSTALL and
                // keeps the file; only an unreadable archive is deleted below.
                if (packageArchiveInfo == null || !TextUtils.equals(packageArchiveInfo.versionName, vrConnectionInfo.getResourceVersion())) {
                    vrResInfo.setState(VRResInfo.VRResState.UNINSTALL.getCode());
                    IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "没有安装过，没有安装包");
                    if (packageArchiveInfo == null) {
                        if (!TextUtils.isEmpty(resourcePackagePath)) {
                            try {
                                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "有安装包但安装包异常 删除该包");
                                // The unreadable archive is deleted so the next check does not
                                // find it again; a failed delete is only logged and the state
                                // stays UNINSTALL.
                                FileUtils2.deleteFile(resourcePackagePath);
                                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "删除文件 filePath：" + resourcePackagePath);
                            } catch (IOException e) {
                                IcrLog.logTaggedError(ACTIVITY_TAGS, "删除文件失败 filePath：" + resourcePackagePath);
                            }
                        }
                    }
                } else {
                    vrResInfo.setState(VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode());
                    IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "没有安装过，有安装包");
                }
            } else {
                vrResInfo.setState(VRResInfo.VRResState.UNINSTALL.getCode());
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "没有安装过，没有安装包");
            }
        } else {
            //判断是否是最新的包
            String installVersion = packageInfo.versionName;

            String targetVersion = vrConnectionInfo.getResourceVersion();
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "packageInfo installVersion:"
                    + installVersion + ",targetVersion:" + targetVersion);
            // TextUtils.equals treats two nulls as equal, so a missing installed version and a
            // missing target version count as INSTALLED.
            if (TextUtils.equals(installVersion, targetVersion)) {
                vrResInfo.setState(VRResInfo.VRResState.INSTALLED.getCode());
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "已经安装不需要更新");
            } else {
                vrResInfo.setState(VRResInfo.VRResState.NEED_UPDATE.getCode());
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "已有安装但是需要更新");
            }
        }
    }

    /**
     * Decides the state of a picture or video. With no media info from the VR player, the local
     * file at the expected path is compared by MD5: match gives NOT_NEED_DOWNLOAD, mismatch gives
     * UNINSTALL and deletes the file, and a missing file gives UNINSTALL.
     */
    private void checkMediaFile(VRResInfo vrResInfo, PackageInfo packageInfo) {
        VRResRequest vrConnectionInfo = sessionContext.getVrConnectionInfo();
        if (packageInfo == null) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "checkVRResMediaFile packageInfo is null");
            String resourcePackagePath = VrResourceFiles.getResourcePackagePath(
                    vrConnectionInfo.getResourcePackage(), vrConnectionInfo.getResourceVersion(), vrConnectionInfo.getResType());
            File file = new File(resourcePackagePath);
            // A directory at the path counts as missing, the same as no file.
            if (!file.exists() || !file.isFile()) {
                //文件不存在
                vrResInfo.setState(VRResInfo.VRResState.UNINSTALL.getCode());
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "没有安装过，没有安装包");
                return;
            }
            String tMd5 = vrConnectionInfo.getResourceMd5();
            String cMd5 = FileUtils2.getFileMd5(file);
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "tMd5 :" + tMd5 + ",cMd5:" + cMd5);
            // The request's MD5 is compared as text with FileUtils2's MD5 of the file; a
            // letter-case difference between the two strings counts as a mismatch.
            if (TextUtils.equals(tMd5, cMd5)) {
                //有此文件
                vrResInfo.setState(VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode());
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "没有安装过，本地有此媒体文件");
            } else {
                vrResInfo.setState(VRResInfo.VRResState.UNINSTALL.getCode());

                if (!TextUtils.isEmpty(resourcePackagePath)) {
                    try {
                        IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "有安装包但安装包异常 删除该包");
                        // The mismatched file is deleted so a fresh copy can be transferred; a
                        // failed delete is only logged.
                        FileUtils2.deleteFile(resourcePackagePath);
                        IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "删除文件 filePath：" + resourcePackagePath);
                    } catch (IOException e) {
                        IcrLog.logTaggedError(ACTIVITY_TAGS, "删除文件失败 filePath：" + resourcePackagePath);
                    }
                }
            }

        } else {
            //判断是否是最新的包
            String installVersion = packageInfo.versionName;

            String targetMd5 = vrConnectionInfo.getResourceMd5();
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "packageInfo md5:"
                    + installVersion + ",targetMd5:" + targetMd5);
            // For media, the versionName of the info returned by the VR player is compared with
            // the target MD5: equal gives INSTALLED, anything else gives NEED_UPDATE.
            if (TextUtils.equals(installVersion, targetMd5)) {
                vrResInfo.setState(VRResInfo.VRResState.INSTALLED.getCode());
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "已经安装不需要更新");
            } else {
                vrResInfo.setState(VRResInfo.VRResState.NEED_UPDATE.getCode());
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "已有安装但是需要更新");
            }
        }
    }

    /**
     * APK asks the VR player for the installed package and PICTURE or VIDEO for media file info;
     * any other type yields null without a lookup.
     */
    private PackageInfo getResourcePackageInfo(int resType, String resourcePackage) {
        PackageInfo packageInfo;
        if (resType == VRResType.APK.getCode()) {
            //应用
            packageInfo = VRPlayerHelper.getPackageInfo(resourcePackage);
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "getPackageInfo方法");

        } else if (resType == VRResType.PICTURE.getCode() || resType == VRResType.VIDEO.getCode()) {
            //图片和视频
            packageInfo = VRPlayerHelper.getMediaFileInfo(resourcePackage);
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "getMediaFileInfo");

        } else {
            packageInfo = null;
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "unknown type");
        }

        return packageInfo;
    }

    private void clearAllPackages() {
        IcrLog.logTaggedDebugFile(RECORD_TAGS, "自动清理资源包");
        // Cleanup works from usage record data supplied by the VR player; when none is returned,
        // nothing is removed.
        final VRResourceRecordData allPackageExtraInfo = VRPlayerHelper.getAllPackageExtraInfo();
        if (allPackageExtraInfo == null) {
            IcrLog.logTaggedDebugFile(RECORD_TAGS, "未读取到VR资源的使用情况数据");
        } else {
            VrResourceCleaner.cleanupResources(allPackageExtraInfo);
        }
    }

    /**
     * Installs the already present local file. An empty path only logs and does not finish the
     * activity. A service that is not READY shows an error notification (error_msg_1 when BIND,
     * error_msg_2 otherwise), reports the rebuilt status and finishes.
     */
    private void installVRResource() {
        IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, " VR资源包安装");
        VRResRequest vrConnectionInfo = sessionContext.getVrConnectionInfo();
        String resourcePackagePath = VrResourceFiles.getResourcePackagePath(
                vrConnectionInfo.getResourcePackage(), vrConnectionInfo.getResourceVersion(), vrConnectionInfo.getResType());

        if (TextUtils.isEmpty(resourcePackagePath)) {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, " filePath is  null");
        } else {
            if (VRPlayerHelper.getCurServiceState() == VRPlayerHelper.ServiceState.READY) {
                installResource(resourcePackagePath, vrConnectionInfo);
            } else {
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "VRPlayerHelper.getCurServiceState()" + VRPlayerHelper.getCurServiceState());
                String msg;
                if (VRPlayerHelper.getCurServiceState() == VRPlayerHelper.ServiceState.BIND) {
                    msg = AppApplication.getAppContext().getString(R.string.error_msg_1);
                } else {
                    msg = AppApplication.getAppContext().getString(R.string.error_msg_2);
                }
                Notifications.showProgressNotification(AppApplication.getAppContext(),
                        getTitle(), msg, 0, 0, false);
                // This rebuild reads the service state again; for a non-whitelisted package with
                // the service still not READY it reports SYSTEM_ERR0R with the mapped error code.
                final Message message2 = MessageFactory.create("VRResStatusSync", buildVRResInfo());
                activityManager.dispatchMessage(message2);
                finish();
            }
        }
    }

    /**
     * 安装资源
     */
    private void installResource(final String filePath, final VRResRequest vRConnectionInfo) {
        IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "安装资源 filePath :" + filePath);
        // Of the listener's callbacks, only onInstalled reports results and ends the activity; the
        // service callbacks take no action.
        final VRPlayerHelper.ResultListener resultListener = new VRPlayerHelper.ResultListener() {
            @Override
            public void onServiceReady() {
            }

            @Override
            public void onServiceDisconnected() {
            }

            @Override
            public void onInstalled(String packageName, int resultCode, String message) {
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "onAppInstallResult packageName" +
                        packageName + ",code:" + resultCode + ",message:" + message);

                VRPlayerHelper.addCleanupListener(this);

                //拷贝成功
                VRResInfo vrResInfo;
                // Success requires result code 1 and the reported package matching the request.
                // Example: code 1 with another package name falls to the else branch and reports
                // INSTALL_FAIL with INSTALL_FAILED_UNKNOWN.
                if (1 == resultCode && packageName.equals(vRConnectionInfo.getResourcePackage())) {
                    // On success the status is rebuilt rather than fixed, so it reflects what the
                    // VR player now reports for the package.
                    vrResInfo = buildVRResInfo();
                    if (vrResInfo == null) {
                        // A null rebuild returns before the file delete and finish, leaving the
                        // package file and the activity in place.
                        return;
                    }
                    String res = AppApplication.getAppContext().getString(R.string.vr_res_install_success);
                    Notifications.showProgressNotification(AppApplication.getAppContext(),
                            getTitle(), res, 0, 0, false);
                    final Message message2 = MessageFactory.create("VRResStatusSync", vrResInfo);
                    activityManager.dispatchMessage(message2);

                } else {
                    vrResInfo = new VRResInfo();
                    vrResInfo.setState(VRResInfo.VRResState.INSTALL_FAIL.getCode());

                    // Result codes -2 and -4 map to INSTALL_FAILED_RES_ERROR, -3 to
                    // INSTALL_FAILED_SHOULD_REBOOT_DEVICE, and every other failing code to
                    // INSTALL_FAILED_UNKNOWN.
                    if (-2 == resultCode || -4 == resultCode) {
                        vrResInfo.setErrorCode(
                                VRResInfo.VRResReceiveError.INSTALL_FAILED_RES_ERROR.getErrorCode());
                    } else if (-3 == resultCode) {
                        vrResInfo.setErrorCode(
                                VRResInfo.VRResReceiveError.INSTALL_FAILED_SHOULD_REBOOT_DEVICE.getErrorCode());
                    } else {
                        vrResInfo.setErrorCode(
                                VRResInfo.VRResReceiveError.INSTALL_FAILED_UNKNOWN.getErrorCode());
                    }
                    String res = AppApplication.getAppContext().getString(R.string.vr_res_install_fail);
                    Notifications.showProgressNotification(AppApplication.getAppContext(),
                            getTitle(), res, 0, 0, false);
                    final Message message2 = MessageFactory.create("VRResStatusSync", vrResInfo);
                    activityManager.dispatchMessage(message2);
                }

                //删除存放资源包
                if (!TextUtils.isEmpty(filePath)) {
                    // The local package is deleted after success and after failure, so a later
                    // check of a failed install finds no file and reports UNINSTALL.
                    try {
                        FileUtils2.deleteFile(filePath);
                        IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "删除文件 filePath：" + filePath);
                    } catch (IOException e) {
                        IcrLog.logTaggedError(ACTIVITY_TAGS, "删除文件失败 filePath：" + filePath);
                    }
                }
                // The activity ends only after the result has been dispatched.
                finish();
            }

            @Override
            public void onUninstalled(String packageName) {
                // Uninstall events are only logged.
                IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "onAppInstallResult packageName" + packageName);
            }

        };
        // APK files go through install; PICTURE and VIDEO also pass the package name and version
        // to installMediaFile. Any other type only logs, no callback arrives and nothing here
        // finishes the activity.
        if (vRConnectionInfo.getResType() == VRResType.APK.getCode()) {
            VRPlayerHelper.install(filePath, resultListener);
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "VRPlayerHelper install" + filePath);

        } else if (vRConnectionInfo.getResType() == VRResType.PICTURE.getCode() || vRConnectionInfo.getResType() == VRResType.VIDEO.getCode()) {
            VRPlayerHelper.installMediaFile(filePath, vRConnectionInfo.getResourcePackage(),
                    vRConnectionInfo.getResourceVersion(), resultListener);
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "VRPlayerHelper installMediaFile" + filePath);

        } else {
            IcrLog.logTaggedDebugFile(ACTIVITY_TAGS, "unknown type");
        }
    }

    /**
     * Builds the notification title as "package:version", e.g. package "a.b" and version "1.2"
     * give "a.b:1.2"; a fixed fallback title is used when no request is stored.
     */
    private String getTitle() {
        String title;
        if (sessionContext == null || sessionContext.getVrConnectionInfo() == null) {
            title = "资源包下载";
            IcrLog.logTaggedError(ACTIVITY_TAGS, "sessionContext is null or getVrConnectionInfo is null");
        } else {
            VRResRequest vrConnectionInfo = sessionContext.getVrConnectionInfo();
            title = vrConnectionInfo.getResourcePackage() + ":" + vrConnectionInfo.getResourceVersion();
        }
        return title;
    }
}
