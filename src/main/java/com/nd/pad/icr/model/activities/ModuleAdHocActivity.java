/*
 * Connects the NetworkAbility object stored under "network" with the network bridge for the
 * current class session. Outgoing ModuleCmd and ModuleData commands become requests stamped with
 * the current class session id. Each send's outcome is reported back to networkService under the
 * message id, with handleResult or cancel. Incoming commands and chunked data are delivered to
 * networkService only when their class session id matches the current lesson's. Connection changes
 * and a system-init stop are forwarded to networkService as well.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.store.ObjectStore;
import com.nd.pad.icr.ability.network.NetworkAbility;
import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.SessionContext;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.TriggerType;
import com.nd.pad.icr.model.message.BaseMessage;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.log.LogTag;

import java.util.HashSet;

@ActivityDefinition(activityType = ActType.MODULE_ADHOC)
public class ModuleAdHocActivity extends BaseActivity {

    private static final LogTag[] logTags7 = {
            LogTag.CLASS_ACTIVITY,
            LogTag.MODULE_AD_HOC
    };

    /**
     * Set only by canStart. Every use checks it for null, because commands can arrive before a
     * successful start.
     */
    private NetworkAbility networkService;

    /**
     * Holds the single value TEACHER. It is passed to handleResult as the second argument on
     * success and as the third argument on failure.
     */
    private HashSet<String> allowedRoles;

    @Override
    public void onCreate() {
        super.onCreate();
        allowedRoles = new HashSet<>();
        allowedRoles.add("TEACHER");
    }

    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        // canStart returns false when nothing is stored under "network", so the activity does not
        // start without it.
        Object serviceObject = ObjectStore.getInstance().get("network");
        if (serviceObject == null) {
            IcrLog.logTaggedDebugFile(logTags7, "service is null");
            return false;
        }
        networkService = (NetworkAbility) serviceObject;
        return true;
    }

    private CommandReceiveListener networkListener = new CommandReceiveListener() {
        @Override
        public void onCommandReceived(long sessionId, NetworkMessage networkMessage) {
            // Commands whose class session id does not match the current lesson are dropped
            // without any reply.
            if (setState(networkMessage)) {
                byte[][] buffer = networkMessage.getData();
                if (buffer == null || buffer.length < 1) {
                    IcrLog.logTaggedDebugFile(logTags7, "onMessageReceived 错误 sessionId:" + sessionId + "buffer 为空或长度为0");
                    return;
                }
                // Only the first data block is forwarded. It may be null, and it is still passed
                // on.
                byte[] data = buffer[0];
                IcrLog.logTaggedDebugFile(logTags7,
                        "onMessageReceived sessionId:" + sessionId + "data size:" + (data != null ? data.length : 0));
                if (networkService != null) {
                    networkService.onReceiveData(data);
                }
            }
        }
    };

    /**
     * Query the NetworkReceiver for the module.
     *
     * @param sessionId - NetworkMessage's sessionId
     * @return NetworkReceiver's main interface
     */
    @Override
    public CommandReceiveListener queryNetwork(long sessionId) {
        return networkListener;
    }

    private DataReceiveListener progressListener = new DataReceiveListener() {

        @Override
        public int onDataReceived(long sessionId, NetworkMessage networkMessage, int totalSize) {
            // Returns 1 when the incoming message belongs to the current class session and 0
            // otherwise. The bridge can use this to decide whether to take the transfer.
            int result = 0;
            if (setState(networkMessage)) {
                result = 1;
            }
            IcrLog.logTaggedDebugFile(logTags7, "onBegin :" + result );
            return result;
        }

        @Override
        public void onProgress(long sessionId, int currentTotalSize, int receiveSize) {
            IcrLog.logTaggedDebugFile(logTags7,
                    "onProgress sessionId:" + sessionId + ",receiveSize:" + receiveSize);
        }

        @Override
        public void onChunk(long sessionId, byte[] data) {
            // Each received chunk is forwarded as it arrives. Chunks are not buffered or joined
            // here.
            IcrLog.logTaggedDebugFile(logTags7, "onSuccess sessionId:" + sessionId + "data size:" + (data != null ? data.length : 0));
            if (networkService != null) {
                networkService.onReceiveData(data);
            }
        }

        @Override
        public void onDataStart(long sessionId) {
            IcrLog.logTaggedDebugFile(logTags7, "onFail sessionId:" + sessionId);
        }

        @Override
        public void onDataEnd(long sessionId) {
            IcrLog.logTaggedDebugFile(logTags7, "onCancel sessionId:" + sessionId);
        }
    };

    /**
     * Query the DataReceiver for the module;
     *
     * @param sessionId     - NetworkMessage's sessionId
     * @param networkMessage - NetworkMessage
     * @return DataReceiver's main Interface;
     */
    @Override
    public DataReceiveListener queryNetwork(long sessionId, NetworkMessage networkMessage) {
        // The same listener is returned whatever the session or message.
        return progressListener;
    }

    @Command(name = "ModuleCmd")
    public void onCmdMessageHandler(final Message msg){
        final String messageId = msg.getId();
        // The timeout is taken from the message properties. A value of "5000" gives 5000. A
        // non-numeric value or null fails to parse and leaves Integer.MAX_VALUE.
        int timeOut = Integer.MAX_VALUE;
        try {
            timeOut = Integer.parseInt(msg.getProperties());
        } catch (NumberFormatException e) {
            IcrLog.logTaggedDebugFile(logTags7,"cmd timeOut is invalid :" + msg.getProperties() + ",icrNetworkService :" + networkService);
        }
        byte[][] buff = msg.getBuffer();
        NetworkMessage moduleRequest = getRequestMessage();
        // With no usable class session, failure is reported at once, using the same argument order
        // as a failed send, and nothing is sent.
        if (moduleRequest == null) {
            if (networkService != null) {
                networkService.handleResult(messageId, null, allowedRoles);
            }
            return;
        }
        IcrLog.logTaggedDebugFile(logTags7,
                "cmd moduleRequest :" + moduleRequest + ",timeOut :" + timeOut + ",icrNetworkService :" + networkService);
        // All blocks of the command's buffer are attached, although getRequestMessage sets the
        // block count to 1.
        moduleRequest.setData(buff);
        long sessionId = activityManager.getNetworkBridge().sendData(moduleRequest, timeOut,
                new ChannelStateListener() {
                    @Override
                    public void onStateChanged(boolean isSuccess) {
                        if (networkService != null) {
                            if (isSuccess) {
                                // The success and failure results differ only in which argument
                                // holds allowedRoles.
                                networkService.handleResult(messageId, allowedRoles, null);
                            } else {
                                networkService.handleResult(messageId, null, allowedRoles);
                            }
                        }
                        IcrLog.logTaggedDebugFile(logTags7, "cmd onSendComplete isSuccess:" + isSuccess + ",mid :" + messageId);
                    }

                    @Override
                    public void onReady() {
                        if (networkService != null) {
                            networkService.cancel(messageId);
                        }
                        IcrLog.logTaggedDebugFile(logTags7, "cmd onTimeOut icrNetworkService:" + networkService + ",mid :" + messageId);
                    }
                }
        );
        IcrLog.logTaggedDebugFile(logTags7,"sendCommand sessionId：" + sessionId);
    }

    @Command(name = "ModuleData")
    public void onDataMessageHandler(final Message msg){
        final String messageId = msg.getId();
        int timeOut = Integer.MAX_VALUE;
        try {
            timeOut = Integer.parseInt(msg.getProperties());
        } catch (NumberFormatException e) {
            IcrLog.logTaggedDebugFile(logTags7,"data timeOut is invalid :" + msg.getProperties() + ",icrNetworkService :" + networkService);
        }
        // Only the first block of the buffer is sent, as a separate payload through sendPayload.
        byte[] buff = msg.getBuffer()[0];
        NetworkMessage moduleRequest = getRequestMessage();
        if (moduleRequest == null) {
            if (networkService != null) {
                networkService.handleResult(messageId, null, allowedRoles);
            }
            return;
        }
        IcrLog.logTaggedDebugFile(logTags7,
                "data moduleRequest :" + moduleRequest + ",timeOut :" + timeOut + ",icrNetworkService :" + networkService);
        final long sessionId = activityManager.getNetworkBridge().sendPayload(moduleRequest, buff, timeOut,
                new ChannelStateListener() {
                    @Override
                    public void onStateChanged(boolean isSuccess) {
                        if (networkService != null) {
                            if (isSuccess) {
                                networkService.handleResult(messageId, allowedRoles, null);
                            } else {
                                networkService.handleResult(messageId, null, allowedRoles);
                            }
                        }
                        IcrLog.logTaggedDebugFile(logTags7, "data onSendComplete isSuccess:" + isSuccess + ",mid :" + messageId);
                    }

                    @Override
                    public void onReady() {
                        if (networkService != null) {
                            networkService.cancel(messageId);
                        }
                        IcrLog.logTaggedDebugFile(logTags7, "data onTimeOut icrNetworkService:" + networkService + ",mid :" + messageId);
                    }
                }
        );
        IcrLog.logTaggedDebugFile(logTags7,"sendData sessionId：" + sessionId);
    }

    @Override
    protected boolean canStop(TriggerCondition triggerCondition) {
        // Pending requests are cancelled only when the stop is a system-init stop. Whether the
        // activity stops is still left to the base class.
        if (triggerCondition.getType() == TriggerType.SYSTEM_INIT_STOP) {
            if (networkService != null) {
                networkService.cancelAll();
                IcrLog.logTaggedDebugFile(logTags7, "icrNetworkService clearCallBackMap");
            }
        }
        return super.canStop(triggerCondition);
    }

    @Command(name = "NetworkDisconnected", enabled = false)
    public void onNetworkDisconnect(Message msg){
        if (networkService != null) {
            IcrLog.logTaggedDebugFile(logTags7, "onNetworkDisconnect");
            // Connection changes are forwarded only if canStart has already obtained
            // networkService.
            networkService.onDisconnected();
        } else {
            IcrLog.logTaggedDebugFile(logTags7, "icrNetworkService is null onNetworkDisconnect");
        }
    }

    @Command(name = "NetworkConnected", enabled = false)
    public void onNetworkConnected(Message msg){
        if (networkService != null) {
            IcrLog.logTaggedDebugFile(logTags7, "onNetworkConnected");
            networkService.onConnected();
        } else {
            IcrLog.logTaggedDebugFile(logTags7, "icrNetworkService is null onNetworkConnected");
        }
    }

    /**
     * Returns true only when both the incoming and the current class session ids are non-blank and
     * equal. Incoming A with current A gives true, incoming A with current B gives false, and no
     * lesson gives false. Nothing is stored.
     */
    private boolean setState(NetworkMessage networkMessage) {
        BaseMessage baseMessage = networkMessage.parseProperties(BaseMessage.class);
        String classSessionId = baseMessage.getClassSessionId();
        boolean ret = true;
        SessionManager sessionManager = SessionManager.getInstance();
        SessionContext sessionContext = sessionManager.getSessionContext();
        LessonInfo lessonInfo = sessionContext.getLessonInfo();
        if (lessonInfo == null) {
            IcrLog.logTaggedDebugFile(logTags7, "lessonInfo is null");
            ret = false;
        } else {
            String curClassSessionId = lessonInfo.getClassSessionId();
            if (StringUtils2.isBlank(classSessionId) || StringUtils2.isBlank(curClassSessionId) || !classSessionId.equals(curClassSessionId)) {
                IcrLog.logTaggedDebugFile(logTags7, "无效消息 抛弃 classSessionId：" + classSessionId + ", curClassSessionId:"
                        + curClassSessionId);
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Builds a request that carries the current class session id as JSON properties. It returns
     * null when there is no lesson info or the id is blank, and callers treat null as an immediate
     * failure.
     */
    private NetworkMessage getRequestMessage() {
        NetworkMessage moduleRequest = null;
        SessionManager sessionManager = SessionManager.getInstance();
        SessionContext sessionContext = sessionManager.getSessionContext();
        LessonInfo lessonInfo = sessionContext.getLessonInfo();
        if (lessonInfo == null) {
            IcrLog.logTaggedDebugFile(logTags7, "lessonInfo is null");
        } else {
            String curClassSessionId = lessonInfo.getClassSessionId();
            if (StringUtils2.isBlank(curClassSessionId)) {
                IcrLog.logTaggedDebugFile(logTags7, "onMessageHandler 抛弃 curClassSessionId:"
                        + curClassSessionId);
            } else {
                moduleRequest = new NetworkMessage();
                // The activity id is not set here, unlike the requests sent by the logout and
                // device-status activities.
                moduleRequest.setActivityType(getActivityType().getCode());
                moduleRequest.setBlockCount(1);
                BaseMessage baseMessage = new BaseMessage();
                baseMessage.setClassSessionId(curClassSessionId);
                moduleRequest.setProperties(JsonUtils2.toJson(baseMessage));
            }
        }
        return moduleRequest;
    }
}
