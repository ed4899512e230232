package com.nd.pad.icr.model.activities;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.bridge.network.DataReceiveCode;
import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.SyncCallback;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.state.ActivityInfo;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.state.SyncStateResult;
import com.nd.pad.icr.model.vr.VRResInfo;
import com.nd.pad.icr.model.vr.VRResType;
import com.nd.pad.icr.model.vr.VRResVersion;
import com.nd.pad.icr.utils.AppUtils;
import com.nd.pad.icr.utils.FileUtils2;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.Notifications;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.icr.utils.VrResourceFiles;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

import java.io.File;
import java.io.IOException;

@ActivityDefinition(activityType = ActType.VR_RES_RECEIVE)
public class VRResReceiveActivity extends BaseActivity implements SyncCallback {

    private static final LogTag[] logTags8 = { LogTag.CLASS_ACTIVITY, LogTag.VR_RES_RECEIVE };
    private VRResVersion transferInfo;
    private String filePath;
    private FileReceiveListener fileReceiveListener;

    @Override
    public void onCreate() {
        IcrLog.logTaggedDebugFile(logTags8, "act onInit");

        fileReceiveListener = new ResourceReceiveListener();
    }

    @Override
    public FileReceiveListener queryNetworkWithKey(long sessionId, String filePath, NetworkMessage data) {
        return fileReceiveListener;
    }

    @Override
    public SyncStateResult requestSync(ActivityInfo activityInfo, String key) {
        return SyncStateResult.SUCCESS;
    }

    @Override
    public void release() {
        IcrLog.logTaggedDebugFile(logTags8, "onLostState 结束活动");
        finish();
    }

    @Command(name = "NetworkDisconnected", enabled = false)
    public void onNetworkDisconnect(Message message) {
        IcrLog.logTaggedDebugFile(logTags8, "网络断开");
    }

    @Override
    protected boolean canEnd(TriggerCondition triggerCondition) {
        IcrLog.logTaggedDebugFile(logTags8, "act finish:" + triggerCondition.getType());
        transferInfo = null;
        filePath = "";
        return true;
    }

    private class ResourceReceiveListener implements FileReceiveListener {

        @Override
        public int onFileReceived(long sessionId, String filePath, int totalSize, NetworkMessage fileInfo) {
            IcrLog.logTaggedDebugFile(logTags8, "FileReceiveListener onBegin sessionId:" + sessionId + ";filePath:" + filePath + ";totalSize:" + totalSize
                    + ";fileInfo:" + fileInfo.toString());
            ClassState curState = activityManager.getCurrentState();
            int result;

            if (curState.equals(ClassState.WAIT_VR_RESOURCE_TRANSFER)) {
                Notifications.cancelNotification(AppApplication.getAppContext(), 1536);

                VRResReceiveActivity.this.filePath = "";
                transferInfo = fileInfo.parseProperties(VRResVersion.class);
                if (null == transferInfo) {
                    IcrLog.logTaggedError(logTags8, "vrResTransferInfo is null, need not file");
                    String message = AppApplication.getAppContext().getString(R.string.res_info_error);
                    sendStatus(getTitle(), 0, VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), message, true);
                    result = DataReceiveCode.ERROR_INVALID_DATAINFO.getCode();
                } else {
                    boolean isNeedTransferVR = VrResourceFiles.checkResourcePackage(transferInfo.getResourcePackage(),
                            transferInfo.getResourceVersion(), transferInfo.getResourceMd5(), transferInfo.getResType());

                    String message = AppApplication.getAppContext().getString(R.string.res_download_fail);
                    if (null != SessionManager.getInstance().getSessionContext().getVrConnectionInfo()) {
                        if (!SessionManager.getInstance().getSessionContext().getVrConnectionInfo().getResourcePackage().equals(transferInfo.getResourcePackage())) {
                            IcrLog.logTaggedError(logTags8, "传输的resourcePackage与SessionContext中的 :" +
                                    SessionManager.getInstance().getSessionContext().getVrConnectionInfo().getResourcePackage() + "不同");
                            message = message + ":" + AppApplication.getAppContext().getString(R.string.package_no_consistent);
                            sendStatus(getTitle(), 0, VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), message, true);
                            result = DataReceiveCode.ERROR_REC_FILE_COURSEWARE_KEY_DIF.getCode();
                        } else {
                            long availableSpace = FileUtils2.getSDCardAvailableSpace();
                            IcrLog.logTaggedDebugFile(logTags8, "availableSpace:" + availableSpace + ";totalSize:" + totalSize);
                            if (availableSpace > 2.5 * totalSize) {
                                if (isNeedTransferVR) {
                                    IcrLog.logTaggedDebugFile(logTags8, "onBegin isNeedTransferVR true");
                                    message = AppApplication.getAppContext().getString(R.string.res_ready_download);
                                    sendStatus(getTitle(), 0, 0, message, false);
                                    result = DataReceiveCode.ACCEPT.getCode();
                                } else {
                                    IcrLog.logTaggedDebugFile(logTags8, "onBegin isNeedTransferVR false");
                                    message = AppApplication.getAppContext().getString(R.string.no_need_download);
                                    sendStatus(getTitle(), VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode(), 0, message, true);
                                    result = DataReceiveCode.NO_NEED_DATA.getCode();
                                }
                            } else {
                                message = AppApplication.getAppContext().getString(R.string.res_download_fail)
                                        + ":" + AppApplication.getAppContext().getString(R.string.space_not_enough);
                                IcrLog.logTaggedError(logTags8, message);
                                sendStatus(getTitle(), 0, VRResInfo.VRResReceiveError.RECEIVE_FAIL_SD_OUT.getErrorCode(), message, true);
                                result = DataReceiveCode.ERROR_REC_FILE_SPACE_LACK.getCode();
                            }
                        }
                    } else {
                        IcrLog.logTaggedError(logTags8, "传输信息异常，无法进行包名比较");
                        message = message + ":" + AppApplication.getAppContext().getString(R.string.trans_error);
                        sendStatus(getTitle(), 0, VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), message, true);
                        result = DataReceiveCode.ERROR_REC_FILE_LESSON_INFO_NULL.getCode();
                    }
                }
            } else {
                IcrLog.logTaggedError(logTags8, "不在等待分发资源状态不接收VR资源！:" + curState.getStateName());
                String message = AppApplication.getAppContext().getString(R.string.state_error);
                sendStatus(getTitle(), 0, VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), message, true);
                result = DataReceiveCode.ERROR_REC_FILE_CLASS_STATUS.getCode();
            }
            return result;
        }

        @Override
        public void onFileChunk(long sessionId, int totalSize, int chunkSize) {
            IcrLog.logTaggedDebugFile(logTags8, "接收资源进度更新 receiveSize：" + chunkSize + ",totalSize:" + totalSize);

            String title = getTitle();
            String message = AppApplication.getAppContext().getString(R.string.res_downloading);
            Notifications.showProgressNotification(AppApplication.getAppContext(), title, message, totalSize, chunkSize,
                    true);

        }

        @Override
        public void onFileStart(long sessionId, String filePath) {
            IcrLog.logTaggedDebugFile(logTags8, "FileReceiveListener onSuccess sessionId:" + sessionId + ";filePath:" + filePath);

            String tempPath = filePath;
            if (tempPath.startsWith("/storage/emulated/0")) {
                tempPath = tempPath.replace("/storage/emulated/0", StoragePaths.getSdCardDir());
                IcrLog.logTaggedDebugFile(logTags8, "after replace filePath:" + tempPath);
            }
            VRResReceiveActivity.this.filePath = moveResourceFile(tempPath, StoragePaths.downloadDir,
                    VrResourceFiles.buildFileName(transferInfo.getResourcePackage(), transferInfo.getResourceVersion(), transferInfo.getResType()),
                    transferInfo.getResType());
            onResourceDownloaded();
        }

        @Override
        public void onFileProgress(long sessionId, int code) {
            String message = AppApplication.getAppContext().getString(R.string.res_download_fail);
            IcrLog.logTaggedDebugFile(logTags8, "FileReceiveListener onFail sessionId:" + sessionId + ";errorCode:" + code);
            // -12: not enough storage space
            if (-12 == code) {
                Message message1 = MessageFactory.create("CheckDiskFreeSpace");
                activityManager.postMessage(message1);
                message = message + ":" + AppApplication.getAppContext().getString(R.string.space_not_enough);
                sendStatus(getTitle(), 0, VRResInfo.VRResReceiveError.RECEIVE_FAIL_SD_OUT.getErrorCode(), message, true);
            } else if (-19 == code) {
                IcrLog.logTaggedDebugFile(logTags8, "ECI_SESSION_REPLACED");
            } else {
                sendStatus(getTitle(), 0, VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), message, true);
            }

            finish();
        }
    }

    private String moveResourceFile(String currentFilePath, String targetFilePath, String fileName, int resType) {
        String movedFilePath;
        boolean moveResult = FileUtils2.moveFile(currentFilePath, targetFilePath, fileName, (resType == VRResType.APK.getCode()));
        movedFilePath = currentFilePath;
        if (moveResult) {
            IcrLog.logTaggedDebugFile(logTags8, "move file success:" + targetFilePath);
            movedFilePath = VrResourceFiles.getResourcePackagePath(transferInfo.getResourcePackage(), transferInfo.getResourceVersion(), resType);
            IcrLog.logTaggedDebugFile(logTags8, "movedFilePath:" + movedFilePath);
        } else {
            IcrLog.logTaggedDebugFile(logTags8, "move file fault from " + currentFilePath + " to " + targetFilePath);
        }

        return movedFilePath;
    }

    private void onResourceDownloaded() {
        IcrLog.logTaggedDebugFile(logTags8, "VR资源下载完毕");
        if (null == transferInfo) {
            IcrLog.logTaggedDebugFile(logTags8, "vrResTransferInfo is null");
            String message = AppApplication.getAppContext().getString(R.string.res_info_error);
            sendStatus(getTitle(), 0, VRResInfo.VRResReceiveError.RECEIVE_FAIL.getErrorCode(), message, true);
            finish();
        } else {
            String title = transferInfo.getResourcePackage() + ":" + transferInfo.getResourceVersion();
            String message = AppApplication.getAppContext().getString(R.string.res_download_installing);
            Notifications.showProgressNotification(AppApplication.getAppContext(), title, message, 1, 1,
                    false);
            if (VRPlayerHelper.getCurServiceState() == VRPlayerHelper.ServiceState.READY) {
                installResource();
            } else {

                IcrLog.logTaggedDebugFile(logTags8, "VRPlayerHelper.getCurServiceState()" + VRPlayerHelper.getCurServiceState());
                if (VRPlayerHelper.getCurServiceState() == VRPlayerHelper.ServiceState.BIND) {
                    message = AppApplication.getAppContext().getString(R.string.error_msg_1);
                    sendStatus(getTitle(), VRResInfo.VRResState.SYSTEM_ERR0R.getCode(),
                            VRResInfo.VRResReceiveError.SYSTEM_INIT_UN_READY.getErrorCode(), message, true);
                } else {
                    message = AppApplication.getAppContext().getString(R.string.error_msg_2);
                    sendStatus(getTitle(), VRResInfo.VRResState.SYSTEM_ERR0R.getCode(),
                            VRResInfo.VRResReceiveError.SYSTEM_INIT_FAILED.getErrorCode(), message, true);
                }
                finish();
            }
        }
        Message mess = MessageFactory.create("CheckDiskFreeSpace");
        activityManager.postMessage(mess);
    }

    private void installResource() {
        String message = AppApplication.getAppContext().getString(R.string.res_path_fail);
        String title = getTitle();
        int errorCode = VRResInfo.VRResReceiveError.INSTALL_FAIL.getErrorCode();
        if (TextUtils.isEmpty(filePath)) {
            IcrLog.logTaggedDebugFile(logTags8, "安装资源 mFilePath null");
            sendStatus(title, 0, errorCode, message, true);
        } else {
            message = AppApplication.getAppContext().getString(R.string.res_error);
            String resourcePackage = transferInfo.getResourcePackage();
            String resourceVersion = "";
            IcrLog.logTaggedDebugFile(logTags8, "安装资源 mFilePath :" + filePath + " ,packageName:" + resourcePackage);
            PackageInfo packageInfoLocal = null;
            if (transferInfo.getResType() == VRResType.APK.getCode()) {
                PackageInfo packageInfoLocation = AppUtils.getPackageArchiveInfo2(filePath, AppApplication.getAppContext());
                if (null == packageInfoLocation) {
                    IcrLog.logTaggedDebugFile(logTags8, "packageInfoLocation is null");
                    sendStatus(title, 0, errorCode, message, true);
                    return;
                }
                resourceVersion = packageInfoLocation.versionName;
                packageInfoLocal = VRPlayerHelper.getPackageInfo(resourcePackage);
            } else if (transferInfo.getResType() == VRResType.PICTURE.getCode()
                    || transferInfo.getResType() == VRResType.VIDEO.getCode()) {
                File file = new File(filePath);
                if (!file.exists() || !file.isFile()) {
                    sendStatus(title, 0, errorCode, message, true);
                    return;
                }
                IcrLog.logTaggedDebugFile(logTags8, "没有安装过，本地有此媒体文件");
                resourceVersion = transferInfo.getResourceVersion();
                packageInfoLocal = VRPlayerHelper.getMediaFileInfo(resourcePackage);
            } else {
                IcrLog.logTaggedDebugFile(logTags8, "unknown type");
                message = AppApplication.getAppContext().getString(R.string.res_unknown_type);
                sendStatus(title, 0, errorCode, message, true);
                return;
            }

            if (null == packageInfoLocal) {
                IcrLog.logTaggedDebugFile(logTags8, "packageInfo : null 未安装 执行安装");
                message = AppApplication.getAppContext().getString(R.string.res_installing);
                sendStatus(title, VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode(), 0, message, true);
                startInstall();
            } else if (TextUtils.equals(packageInfoLocal.versionName, resourceVersion)) {
                IcrLog.logTaggedDebugFile(logTags8, "已安装最新版本");
                message = AppApplication.getAppContext().getString(R.string.vr_res_install_success);
                sendStatus(title, VRResInfo.VRResState.INSTALLED.getCode(), 0, message, true);
            } else {
                IcrLog.logTaggedDebugFile(logTags8, "需要更新 执行安装");
                message = AppApplication.getAppContext().getString(R.string.res_installing);
                sendStatus(title, VRResInfo.VRResState.NOT_NEED_DOWNLOAD.getCode(), 0, message, true);
                startInstall();
            }
        }
    }

    private void startInstall() {
        if (VRPlayerHelper.getCurServiceState() == VRPlayerHelper.ServiceState.READY) {
            VRPlayerHelper.ResultListener curListener = new VRPlayerHelper.ResultListener() {

                @Override
                public void onServiceReady() {

                }

                @Override
                public void onServiceDisconnected() {

                }

                @Override
                public void onInstalled(String packageName, int installReturnCode, String msg) {
                    IcrLog.logTaggedDebugFile(logTags8, "onAppInstallResult packageName" + packageName + ",code:" + installReturnCode + ",message:" + msg);

                    VRPlayerHelper.addCleanupListener(this);
                    if (null == transferInfo) {
                        IcrLog.logTaggedError(logTags8, "vrResTransferInfo is null");
                        finish();
                        return;
                    }
                    String message;
                    // 1: install succeeded
                    if (1 == installReturnCode && packageName.equals(transferInfo.getResourcePackage())) {
                        message = AppApplication.getAppContext().getString(R.string.vr_res_install_success);
                        sendStatus(getTitle(), VRResInfo.VRResState.INSTALLED.getCode(), 0, message, true);
                    } else {
                        message = AppApplication.getAppContext().getString(R.string.vr_res_install_fail);
                        int installError;
                        if (-2 == installReturnCode || -4 == installReturnCode) {
                            installError = VRResInfo.VRResReceiveError.INSTALL_FAILED_RES_ERROR.getErrorCode();
                        } else if (-3 == installReturnCode) {
                            installError = VRResInfo.VRResReceiveError.INSTALL_FAILED_SHOULD_REBOOT_DEVICE.getErrorCode();
                        } else {
                            installError = VRResInfo.VRResReceiveError.INSTALL_FAILED_UNKNOWN.getErrorCode();
                        }
                        sendStatus(getTitle(), VRResInfo.VRResState.INSTALL_FAIL.getCode(), installError, message, true);
                    }
                    if (!TextUtils.isEmpty(filePath)) {
                        try {
                            FileUtils2.deleteFile(filePath);
                            IcrLog.logTaggedDebugFile(logTags8, "删除文件 mFilePath：" + filePath);
                        } catch (IOException e) {
                            IcrLog.logTaggedError(logTags8, "删除文件失败 mFilePath：" + filePath);
                        }
                    }
                    finish();
                }

                @Override
                public void onUninstalled(String packageName) {
                    IcrLog.logTaggedDebugFile(logTags8, "onAppInstallResult packageName" + packageName);
                }
            };
            if (transferInfo.getResType() == VRResType.APK.getCode()) {
                VRPlayerHelper.install(filePath, curListener);
                IcrLog.logTaggedDebugFile(logTags8, "VRPlayerHelper install" + filePath);
            } else if (transferInfo.getResType() == VRResType.PICTURE.getCode() || transferInfo.getResType() == VRResType.VIDEO.getCode()) {
                VRPlayerHelper.installMediaFile(filePath, transferInfo.getResourcePackage(), transferInfo.getResourceVersion(), curListener);
                IcrLog.logTaggedDebugFile(logTags8, "VRPlayerHelper installMediaFile" + filePath);
            } else {
                IcrLog.logTaggedDebugFile(logTags8, "unknown type");
            }
        } else {
            String message;
            if (VRPlayerHelper.getCurServiceState() == VRPlayerHelper.ServiceState.BIND) {
                message = AppApplication.getAppContext().getString(R.string.error_msg_1);
                sendStatus(getTitle(), VRResInfo.VRResState.SYSTEM_ERR0R.getCode(),
                        VRResInfo.VRResReceiveError.SYSTEM_INIT_UN_READY.getErrorCode(), message, true);
            } else {
                message = AppApplication.getAppContext().getString(R.string.error_msg_2);
                sendStatus(getTitle(), VRResInfo.VRResState.SYSTEM_ERR0R.getCode(),
                        VRResInfo.VRResReceiveError.SYSTEM_INIT_FAILED.getErrorCode(), message, true);
            }
            IcrLog.logTaggedDebugFile(logTags8, "无法执行安装 getCurServiceState：" + VRPlayerHelper.getCurServiceState());
        }
    }

    private void sendStatus(String title, int state, int errorCode, String message, boolean sendStatus) {

        if(sendStatus){
            Message msg = MessageFactory.create("VRResStatusSync", buildResInfo(state, errorCode, message));
            activityManager.postMessage(msg);
        }
        Notifications.showProgressNotification(AppApplication.getAppContext(), title, message, 0, 0, false);
    }

    private String getTitle() {
        String title;
        if (null == transferInfo) {
            title = AppApplication.getAppContext().getString(R.string.download_title);
            IcrLog.logTaggedError(logTags8, "vrResTransferInfo is null");
        } else {
            title = transferInfo.getResourcePackage() + ":" + transferInfo.getResourceVersion();
        }
        return title;
    }

    private VRResInfo buildResInfo(int state, int errorCode, String errrMessage) {
        VRResInfo resInfo = new VRResInfo();
        resInfo.setState(state);
        if (errorCode != 1) {
            resInfo.setErrorCode(errorCode);
            resInfo.setErrorMessage(errrMessage);
        }
        return resInfo;
    }
}
