/*
 * Drives VR playback on the device for the play-VR class activity. Play commands come from the
 * network listener, from state sync or from idle re-sends, and all end in sendVRMessage, which
 * acts on the shared playVRMessage field. Whitelisted packages are launched or closed as external
 * apps. Other resources go through VRPlayerHelper, and if its service is not ready the request is
 * kept in lastErrorMessage and pendingStop until the VRHelpServiceStatus command replays it. A
 * broadcast receiver registered in canStart and removed in canEnd closes the external VR app
 * whenever it opens while no play is requested.
 */
package com.nd.pad.icr.model.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.launch.PackageWhitelist;
import com.nd.pad.icr.launch.PlayVRMessage;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.SyncCallback;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.TriggerType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.state.ActivityInfo;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.state.SyncStateResult;
import com.nd.pad.icr.model.vr.VRResType;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.Notifications;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 播放VR活动
 */
@ActivityDefinition(activityType = ActType.PLAY_VR, isSingleton = true)
public class PlayVRActivity extends BaseActivity implements SyncCallback {
    private static final LogTag[] LOG_TAGS = {LogTag.CLASS_ACTIVITY, LogTag.PLAY_VR};

    private CommandReceiveListener networkListener;
    private VRStartReceiver vrStopReceiver;
    /**
     * The current play target. VRDataListener or requestSync sets it, canEnd clears it, and
     * sendVRMessage, onIdle and onVRHelpStatusChange read it.
     */
    private PlayVRMessage playVRMessage;
    /**
     * Starts true, so an external VR app that opens before any play command is closed by
     * VRStartReceiver. Only playExternalVR updates it, so it reflects whitelisted packages only.
     */
    private boolean isVRStop = true;

    //记录错误信息，在服务正常的时候再恢复
    private PlayVRMessage lastErrorMessage;
    /**
     * Together with lastErrorMessage, holds the request that could not run while the VR helper
     * service was not READY: pendingStop is the requested stop flag and lastErrorMessage the
     * target. onVRHelpStatusChange replays and clears them.
     */
    private boolean pendingStop;


    @Override
    public void onCreate() {
        logInfo("onInit");
        // The listener is created once here, and queryNetwork returns that same instance for any
        // ownerId.
        this.networkListener = new VRDataListener();
    }

    @Override
    public CommandReceiveListener queryNetwork(long ownerId) {
        return networkListener;
    }


    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        logInfo("onBeforeStart:"+triggerCondition.getType());
        // Activities created from a business message skip every state check and do not register
        // the broadcast receiver.
        if (TriggerType.MESSAGE_CREATE.equals(triggerCondition.getType())) {
            logInfo("从业务消息创建播放VR活动，不处理状态机");
        } else {
            //判断状态机是否符合条件
            if (!activityManager.getCurrentState().canStartPlayVR()) {
                IcrLog.logTaggedError(LOG_TAGS, "状态机前置条件不符，不允许进入播放VR状态。当前课堂状态：" + activityManager.getCurrentState());
                return false;
            } else {
                ClassState curState = activityManager.getCurrentState();
                // While disconnected or restoring, only a server state sync may create the
                // activity. Example: a LOCAL_STATE_RESTORE_CREATE trigger in RESTORING returns
                // false here even though canStartPlayVR passed.
                if (curState == ClassState.DISCONNECT && triggerCondition.getType() != TriggerType.STATE_SYNC_CREATE) {
                    //只有服务端状态恢复允许进入，其他方式的创建都不允许进入
                    IcrLog.logTaggedDebugFile(LOG_TAGS, "未连接状态下只有服务端状态恢复允许进入，否则禁止");
                    return false;
                }
                if (curState == ClassState.RESTORING && triggerCondition.getType() != TriggerType.STATE_SYNC_CREATE) {
                    IcrLog.logTaggedDebugFile(LOG_TAGS, "处于“状态恢复”状态时 不处理来自非状态恢复 创建活动的消息");
                    return false;
                }

                //状态机进入播放VR状态
                if (triggerCondition.getType() == TriggerType.LOCAL_STATE_RESTORE_CREATE ||
                        triggerCondition.getType() == TriggerType.STATE_SYNC_CREATE) {
                    //状态机进入「播放VR」状态，不需要切换
                } else {
                    // Any other trigger switches the state machine to play-VR itself. It then
                    // dispatches ClassStateSyncCancel so that a pending state restore is
                    // cancelled.
                    IcrLog.logTaggedDebugFile(LOG_TAGS, "状态机切换：播放VR");
                    activityManager.getCurrentState().startPlayVR();

                    IcrLog.logTaggedDebugFile(LOG_TAGS, "取消状态恢复（如果有的话）");
                    Message msg = MessageFactory.create("ClassStateSyncCancel");
                    activityManager.dispatchMessage(msg);
                }


                logInfo("从其他创建播放VR活动");
                // The receiver is registered at most once per start. unregisterVRStopReceiver
                // nulls the field, so a later start registers it again.
                if (vrStopReceiver == null) {
                    vrStopReceiver = new VRStartReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.nd.vr.bc.VRClassRoom.open");
                    AppApplication.getAppContext().registerReceiver(vrStopReceiver, filter);
                }
            }
        }

        return true;
    }

    @Override
    protected boolean canEnd(TriggerCondition triggerCondition) {
        logInfo("onFinish");
        // Stopping must run before playVRMessage is cleared, because sendVRMessage needs the
        // message to know which package to stop.
        sendVRMessage(true);
        playVRMessage = null;
        unregisterVRStopReceiver();

        return true;
    }

    @Override
    public void onIdle() {
        logInfo("informState");
        ClassState classState = activityManager.getCurrentState();
        // Re-sends the current play command on idle, but only in RESTORING or PLAY_VR. When
        // playVRMessage is null, sendVRMessage only logs an error.
        if (classState.equals(ClassState.RESTORING) || classState.equals(ClassState.PLAY_VR)) {
            sendVRMessage(false);
        } else {
            IcrLog.logTaggedError(LOG_TAGS, "状态无效，当前课堂状态是" + classState);
        }
    }


    @Override
    public SyncStateResult requestSync(ActivityInfo actInfo, String message) {
        SyncStateResult syncState = SyncStateResult.SUCCESS;
        logInfo("onSyncState");
        boolean isCanPlayVR = activityManager.getCurrentState().canStartPlayVR();
        ClassState classState = activityManager.getCurrentState();
        // Fails only when the state can neither start play-VR nor already is PLAY_VR. Once past
        // this check the result stays SUCCESS, even if the stored properties are blank or fail to
        // parse; in that case nothing is played.
        if (!isCanPlayVR && !classState.equals(ClassState.PLAY_VR)) {   //状态机不符合条件
            IcrLog.logTaggedError(LOG_TAGS, "状态机前置条件不符，不允许进入播放VR中状态。当前课堂状态：" + activityManager.getCurrentState());
            syncState = SyncStateResult.FAIL;
        } else {
            //状态机切换播放VR状态
            IcrLog.logTaggedDebugFile(LOG_TAGS, "状态机切换：播放VR");
            activityManager.getCurrentState().startPlayVR();

            // The saved activity record's properties are parsed into PlayVRMessage, just as
            // VRDataListener parses pushed commands, so a restore replays the last play target.
            NetworkMessage msg = actInfo.toActivityRecord();
            if (StringUtils2.isNotBlank(msg.getProperties())) {
                this.playVRMessage = JsonUtils2.fromJson(msg.getProperties(), PlayVRMessage.class);
                if (this.playVRMessage != null) {
                    sendVRMessage(false);
                } else {
                    logError("状态恢复数据异常！");
                }
            } else {
                logError("状态恢复数据为空！");
            }
        }
        return syncState;
    }


    @Override
    public void release() {
        logInfo("onLostState");
        super.finish();
    }

    /**
     * Handles whitelisted packages directly and returns true. For any other package it returns
     * false without side effects, so the caller falls back to the VR helper service. To play, it
     * scans installed packages for an exact name match and launches the message's activity in a
     * new task, or a fixed default activity when none is given. If no package matches it shows a
     * not-installed notice. To stop, it sends the close broadcast.
     */
    private boolean playExternalVR(boolean pIsStop, PlayVRMessage pPlayVRMessage) {
        if (PackageWhitelist.isWhitelisted(pPlayVRMessage.getPackageName())) {
            logInfo("包名：" + pPlayVRMessage.getPackageName() + "在白名单中");

            if (!pIsStop) {
                PackageManager packageManager = AppApplication.getAppContext().getPackageManager();
                List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
                boolean findPackage = false;
                for (PackageInfo packageInfo : packageInfos) {
                    if (packageInfo.packageName.equals(pPlayVRMessage.getPackageName())) {
                        logInfo("播放外部VR");
                        Intent vrStartIntent = new Intent();
                        vrStartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        vrStartIntent.putExtra("isVRplayer", true);
                        vrStartIntent.addCategory("android.intent.category.DEFAULT");
                        String activityName = pPlayVRMessage.getActivityName();
                        if (StringUtils2.isBlank(activityName)) {
                            activityName = "com.ND.virtuallife.VRClassRoomActivity";
                        }
                        logInfo("播放外部VR activityName:" + activityName);
                        vrStartIntent.setComponent(new ComponentName(pPlayVRMessage.getPackageName(), activityName));

                        AppApplication.getAppContext().startActivity(vrStartIntent);
                        findPackage = true;
                        break;
                    }
                }
                if (!findPackage) {
                    logInfo("播放外部VR资源时发现资源未安装：" + JsonUtils2.toJson(pPlayVRMessage));
                    String msgContent = AppApplication.getAppContext().getString(R.string.res_not_installed);
                    Notifications.showPlayNotification(AppApplication.getAppContext(), msgContent);
                }
            } else {
                closeExternalVR();
            }
            logInfo("记录最后的操作：" + pIsStop + ";" + JsonUtils2.toJson(lastErrorMessage));
            // Recorded even when no installed package matched, so VRStartReceiver treats the last
            // whitelisted request as play rather than stop.
            isVRStop = pIsStop;
            return true;
        } else {
            return false;
        }

    }

    /**
     * 关闭外部VR课堂
     */
    private void closeExternalVR() {
        logInfo("关闭外部VR播放");
        Intent intent = new Intent();
        intent.setAction("com.nd.vr.bc.closevr");
        AppApplication.getAppContext().sendBroadcast(intent);
    }

    private void unregisterVRStopReceiver() {
        if (vrStopReceiver != null) {
            AppApplication.getAppContext().unregisterReceiver(vrStopReceiver);
            vrStopReceiver = null;
        }
    }

    /**
     * Runs on each open broadcast from the external VR classroom app. The check is posted to the
     * shared handler and reads isVRStop there, so an app that opens while no play is requested, or
     * after a stop, is closed again.
     */
    public class VRStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logInfo("收到外部VR开启的广播");
            Runnable checkTask = new Runnable() {
                @Override
                public void run() {
                    logInfo("mIsVRStop：" + isVRStop);
                    if (isVRStop) {
                        closeExternalVR();
                    }
                }
            };
            HandlerManager.getInstance().getHandler().post(checkTask);

        }
    }

    /**
     * Routes one play or stop request. Whitelisted packages go to playExternalVR. Otherwise, if
     * the VR helper service is READY, the package or media file is looked up and played or exited,
     * and the pending fields are cleared. If the service is not READY, the request is saved for
     * onVRHelpStatusChange instead of being run.
     */
    private void sendVRMessage(boolean isStop) {
        logInfo("发送VR消息 [isStop:" + isStop + "]");
        if (playVRMessage == null) {
            logError("数据异常，不存在包名，无法对VR进行操作");
        } else {
            if (!playExternalVR(isStop, playVRMessage)) {
                if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
                    logInfo("VR助手 是否正在播放：" + VRPlayerHelper.isPlaying());
                    if (!isStop) {
                        PackageInfo packageInfo = findPackageInfo(playVRMessage);
                        // A play request needs a target that findPackageInfo can resolve.
                        // Otherwise a not-installed notice is shown and the method returns before
                        // the pending fields are touched.
                        if (packageInfo == null) {
                            logInfo("安装包 is null" + playVRMessage.getPackageName());
                            String msgContent = AppApplication.getAppContext().getString(R.string.res_not_installed);
                            Notifications.showPlayNotification(AppApplication.getAppContext(), msgContent);
                            return;
                        }
                        logInfo("播放：" + playVRMessage.getPackageName());
                        logInfo("播放VR");
                        Bundle bundle = buildPlayBundle(playVRMessage, packageInfo.packageName);
                        logInfo("播放VR 结果:" + VRPlayerHelper.playResource(playVRMessage.getPackageName(), bundle));
                    } else {
                        logInfo("关闭VR播放");
                        logInfo("关闭VR播放 结果:" + VRPlayerHelper.exitResource(playVRMessage.getPackageName()));
                    }
                    pendingStop = false;
                    lastErrorMessage = null;
                } else {
                    logInfo("VR助手服务状态异常：" + VRPlayerHelper.getCurServiceState().name() + ";保存数据和状态等待服务恢复");
                    // Only the newest request is kept, because each later call overwrites both
                    // fields.
                    pendingStop = isStop;
                    lastErrorMessage = playVRMessage;
                }
            }

        }
    }

    /**
     * Handles the "VRHelpServiceStatus" command and does nothing unless the helper service is
     * READY. With a saved request it replays it, re-checking the whitelist and install state.
     * Without one it re-sends play, but only if the last request was not a stop, the helper
     * reports no playback and a play message exists. Paths that reach the end of the READY branch
     * clear both pending fields.
     */
    @Command(name = "VRHelpServiceStatus")
    public void onVRHelpStatusChange(Message msg) {
        logInfo("处理VR助手服务状态变化，当前状态：" + VRPlayerHelper.getCurServiceState().name());
        if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
            //存在异常数据
            if (lastErrorMessage != null) {
                logInfo("存在异常数据，进行VR播放器操作：" + "isStop:" + pendingStop +
                        ";" + "PlayVRMessage:" + JsonUtils2.toJson(lastErrorMessage));
                if (!pendingStop) {
                    if (playExternalVR(pendingStop, lastErrorMessage)) {
                        return;
                    }
                    logInfo("播放VR");
                    PackageInfo packageInfo = findPackageInfo(lastErrorMessage);
                    if (packageInfo == null) {
                        logInfo("mLastErrorPlayVRMessage 安装包 is null" + lastErrorMessage.getPackageName());
                        String msgContent = AppApplication.getAppContext().getString(R.string.res_not_installed);
                        Notifications.showPlayNotification(AppApplication.getAppContext(), msgContent);
                        return;
                    }
                    logInfo("mLastErrorPlayVRMessage 播放：" + lastErrorMessage.getPackageName());
                    Bundle bundle = buildPlayBundle(lastErrorMessage, packageInfo.packageName);
                    logInfo("播放VR 结果:" + VRPlayerHelper.playResource(lastErrorMessage.getPackageName(), bundle));
                } else {
                    logInfo("关闭VR播放");
                    VRPlayerHelper.exitResource(lastErrorMessage.getPackageName());
                }
            } else {

                //没有待恢复的数据且当前未在播放时，重新发送一次播放
                if (pendingStop == false && !VRPlayerHelper.isPlaying() && playVRMessage != null) {
                    // pendingStop is false here, so this always sends a play request for the
                    // current playVRMessage.
                    sendVRMessage(pendingStop);
                }

                logInfo("未存在异常数据，不进行VR播放器操作");

            }
            pendingStop = false;
            lastErrorMessage = null;
        } else {
            logInfo("VR助手服务状态异常，不进行VR播放器操作");
        }

    }


    private void logInfo(String message) {
        IcrLog.logTaggedDebugFile(LOG_TAGS, message);
    }

    private void logError(String message) {
        IcrLog.logTaggedError(LOG_TAGS, message);
    }


    /**
     * 构造播放VR往intent里的数据
     */
    private Bundle buildPlayBundle(PlayVRMessage pPlayVRMessage, String curFileAbsolutePath) {

        Bundle bundle = new Bundle();
        if (pPlayVRMessage == null) {
            logInfo("onParsePlayInfo PlayVRMessage null");
            return bundle;
        }

        int resType = pPlayVRMessage.getResType();
        bundle.putInt("mediaType", resType);
        String extParam = pPlayVRMessage.getExtParam();
        if (TextUtils.isEmpty(extParam)) {
            logInfo("onParsePlayInfo param null");
        } else {
            if (resType == VRResType.VIDEO.getCode() || resType == VRResType.PICTURE.getCode()) {
                try {
                    JSONObject paramObject = new JSONObject(extParam);
                    int media_type = paramObject.getInt("media_type");
                    int media_layout_type = paramObject.getInt("media_layout_type");
                    JSONObject playContext = new JSONObject();
                    String filePath = curFileAbsolutePath;
                    //播放路径
                    playContext.put("path", "file://" + filePath);
                    //布局类型
                    playContext.put("mediaLayoutType", media_layout_type);
                    //输入类型
                    playContext.put("mediaType", media_type);
                    bundle.putInt("mediaType", media_type);
                    //播放Context Json 串
                    bundle.putString("PLAY_CONTEXT", playContext.toString());
                } catch (JSONException e) {
                    // A missing key or malformed JSON leaves the bundle with only the resType
                    // mediaType, and callers still play with that bundle.
                    e.printStackTrace();
                    logInfo("onParsePlayInfo PlayVRMessage parse err");
                }
            }
        }
        return bundle;
    }

    /**
     * 查找安装包信息
     */
    private PackageInfo findPackageInfo(PlayVRMessage pPlayVRMessage) {
        PackageInfo packageInfo = null;
        if (pPlayVRMessage == null) {
            return packageInfo;
        }

        //判断一下是否是安装包
        int resType = pPlayVRMessage.getResType();
        // APK resources are looked up as installed packages and picture or video resources as
        // media files, both keyed by the message's package name. Any other type, or a null
        // message, yields null, which callers report as not installed.
        if (resType == VRResType.APK.getCode()) {
            packageInfo = VRPlayerHelper.getPackageInfo(pPlayVRMessage.getPackageName());

        } else if (resType == VRResType.PICTURE.getCode() || resType == VRResType.VIDEO.getCode()) {
            packageInfo = VRPlayerHelper.getMediaFileInfo(pPlayVRMessage.getPackageName());
        } else {
            logInfo("resType is unknown");
        }

        return packageInfo;
    }

    /**
     * VR数据监听
     */
    private class VRDataListener implements CommandReceiveListener {
        @Override
        public void onCommandReceived(long sessionId, NetworkMessage cmdMessage) {
            logInfo("接收到VR推送数据:" + sessionId + "; " + cmdMessage);
            // Pushes are ignored while disconnected or restoring, when their properties are blank
            // or unparsable, and when op is not "play". A play push replaces playVRMessage before
            // sending, so the later idle, restore and service-recovery paths reuse it.
            if (activityManager.getCurrentState() == ClassState.DISCONNECT) {
                logInfo("未连接状态不做处理");
                return;
            } else if (activityManager.getCurrentState() == ClassState.RESTORING) {
                logInfo("状态恢复中不做处理");
                return;
            }
            if (TextUtils.isEmpty(cmdMessage.getProperties())) {
                logError("数据为空！");
                return;
            }

            PlayVRMessage param = JsonUtils2.fromJson(cmdMessage.getProperties(), PlayVRMessage.class);
            if (param == null) {
                logError("数据解析失败！");
                return;
            }

            if ("play".equals(param.getOp())) {
                playVRMessage = param;
                sendVRMessage(false);
            } else {
                logError("op未作处理！");
            }
        }

    }
}
