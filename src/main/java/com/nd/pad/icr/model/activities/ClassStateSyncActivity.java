/*
 * Restores a student device's classroom state from the teacher side. canStart switches the current
 * ClassState into restoring and installs a StateSyncDataReceiver, which queryNetwork hands to the
 * network layer; onSyncRequest or onSyncRequestRetry then sends the request, with a
 * StateSyncRequestCallback watching delivery. Replies, possibly split into ordered chunks, are
 * reassembled, decoded as UTF-8 JSON into ClassStateSyncInfo, and each listed activity is started
 * if needed and asked to sync under a fresh syncId. Activities answering NEED_CALLBACK stay in
 * pendingActivityIds until onSyncProgress drains the set, and the numeric restoreStatus is posted
 * as StateRestoreStatusCallback at each step and on idle.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.SyncCallback;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.TriggerType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.state.ActivityInfo;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.state.ClassStateSyncInfo;
import com.nd.pad.icr.model.state.PlayProgress;
import com.nd.pad.icr.model.state.RestoreProgress;
import com.nd.pad.icr.model.state.StatusInfo;
import com.nd.pad.icr.model.state.SyncStateResult;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.UuidUtils;
import com.nd.pad.icr.utils.log.LogTag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 课堂状态同步activity
 * 
 */
@ActivityDefinition(activityType = ActType.CLASS_STATE_SYNC)
public class ClassStateSyncActivity extends BaseActivity
{
    /**
     * Every tagged log call in this class passes both tags, so each message is filed under
     * class-activity and server-state-restore logging.
     */
    private static final LogTag[] logTags3 = { LogTag.CLASS_ACTIVITY, LogTag.SERVER_STATE_RESTORE };

    /**
     * Created fresh in canStart, so each start drops any chunks half-assembled by an earlier
     * receiver; it is null until canStart succeeds.
     */
    private CommandReceiveListener responseHandler;

    /**
     * 进入恢复中状态并创建状态数据接收监听器
     * @return 当前状态不允许恢复时返回false，否则返回true
     */
    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        ClassState state = activityManager.getCurrentState();
        // Refusing here leaves the state untouched; only after canRestoreState passes is the state
        // switched to restoring, which the receiver later compares with ClassState.RESTORING
        // before accepting data.
        if (!state.canRestoreState()) {
            return false;
        }
        state.restoring();
        responseHandler = new StateSyncDataReceiver();
        // Marks the request as pending (1) before anything is sent, so an onIdle right after start
        // already reports waiting.
        this.restoreStatus = 1;
        return true;
    }

    /**
     * 返回接收状态数据的监听器
     */
    @Override
    public CommandReceiveListener queryNetwork(long messageId) {
        // The messageId is ignored: every reply routed to this activity goes to the same receiver.
        return responseHandler;
    }

    /**
     * 向教师端请求状态同步
     * @param message 消息
     */
    @Command(name = "ClassStateSync")
    public void onSyncRequest(Message message) {
        IcrLog.logTaggedDebugFile(logTags3, "请求同步课堂状态……");
        NetworkMessage networkMessage = new NetworkMessage();
        networkMessage.setActivityType(this.getActivityType().getCode());
        // A negative return means the request was not sent; the activity then finishes without
        // posting a failure status.
        if (activityManager.getNetworkBridge().sendData(networkMessage, 10, new StateSyncRequestCallback()) < 0) {
            IcrLog.logTaggedError(logTags3, "发送请求同步当前课堂状态消息失败！");
            this.finish();
        } else {
            this.restoreStatus = 1;
            this.sendRestoreStatus(this.restoreStatus);
        }
    }

    /**
     * 重试，再次向教师端请求状态同步
     * @param message 消息
     */
    @Command(name = "ConfirmRetry")
    public void onSyncRequestRetry(Message message) {
        IcrLog.logTaggedDebugFile(logTags3, "重试，请求同步课堂状态……");
        NetworkMessage networkMessage = new NetworkMessage();
        networkMessage.setActivityType(this.getActivityType().getCode());
        // Same flow as onSyncRequest but sent through sendRequest; on success listeners are told
        // again that the request is pending (1).
        if (activityManager.getNetworkBridge().sendRequest(networkMessage, new StateSyncRequestCallback()) < 0) {
            IcrLog.logTaggedError(logTags3, "发送请求同步当前课堂状态消息失败！");
            this.finish();
        } else {
            // 发送请求同步状态消息成功，通知UI层
            this.restoreStatus = 1;
            this.sendRestoreStatus(this.restoreStatus);
        }
    }

    /**
     * 空闲时，发送恢复状态
     */
    @Override
    public void onIdle() {
        // Re-posts whatever restoreStatus currently holds, so a listener that missed an earlier
        // post can catch up; before canStart it is 0.
        this.sendRestoreStatus(this.restoreStatus);
    }

    /**
     * 发送课堂状态恢复状态消息
     * @param status 状态
     */
    private void sendRestoreStatus(int status) {
        // StatusInfo carries only the numeric status, and the message is posted through
        // activityManager rather than sent over the network.
        StatusInfo statusInfo = new StatusInfo();
        statusInfo.setStatus(status);
        Message msg = MessageFactory.create("StateRestoreStatusCallback", statusInfo);
        activityManager.postMessage(msg);
    }

    /**
     * 请求同步当前课堂状态回调监听器，处理各类异常
     */
    private class StateSyncRequestCallback implements ChannelStateListener {

        /**
         * completed=false means the request itself was not delivered: status 3 is posted but the
         * activity is not finished here, so onSyncRequestRetry can still resend.
         */
        @Override
        public void onStateChanged(boolean completed) {
            if (completed) {
                IcrLog.logTaggedDebugFile(logTags3, "请求同步课堂状态成功，等待老师回应");
            } else {
                IcrLog.logTaggedError(logTags3, "发送请求同步当前课堂状态消息失败！");
                restoreStatus = 3;
                sendRestoreStatus(restoreStatus);
            }
        }

        @Override
        public void onReady() {
            // onReady is handled as the request timing out and goes through onSyncFailed, which
            // also finishes the activity.
            IcrLog.logTaggedDebugFile(logTags3, "请求同步课堂状态超时");
            onSyncFailed();
        }
    }

    /**
     * 接收状态回复数据的监听器，处理各类异常
     */
    private class StateSyncDataReceiver implements CommandReceiveListener {
        /**
         * chunkIndex is the index of the next chunk expected, and chunks holds the pieces of one
         * split reply; both go back to 0 and null once a full set is merged.
         */
        public int chunkIndex = 0;

        public byte[][] chunks;

        @Override
        public void onCommandReceived(long msgId, NetworkMessage message) {
            ClassState currentState = activityManager.getCurrentState();
            // 非状态恢复状态时不处理数据，直接取消状态恢复
            if (currentState != ClassState.RESTORING) {
                IcrLog.logTaggedDebugFile(logTags3, "当前课堂状态为" + currentState);
                // onSyncCancel ignores its message, so null is passed; it posts status 2 and
                // finishes.
                onSyncCancel(null);
                return;
            }
            com.nd.pad.icr.model.state.PlayProgress playProgress = message.parseProperties(PlayProgress.class);
            // Unreadable properties are only logged: no status is posted, so the activity keeps
            // waiting for another reply.
            if (playProgress == null) {
                IcrLog.logTaggedError(logTags3, "获取的课堂状态无法解析，因为getPropertiesObject()为null，消息ID为" + msgId);
                return;
            }
            ClassStateSyncInfo syncInfo = null;
            // 大于1,需要拆分
            int packageCount = playProgress.getpCount();
            int packageIndex = playProgress.getIdx();
            // 需要拼包，消息太大了
            if (packageCount > 1) {
                IcrLog.logTaggedDebugFile(logTags3, "当前packageCount大于1，信息大于4K，已经进行拆包，这里需要开始整合拆解的数据包");
                // The index must lie in [0, packageCount); with packageCount 3, an idx of 3 or -1
                // is dropped.
                if (packageIndex < 0 || packageIndex >= packageCount) {
                    IcrLog.logTaggedError(logTags3, "教师端发送的拆分包索引" + packageIndex + "超出范围[0," + packageCount + ")");
                    return;
                }
                // The array is sized by the first chunk seen; a later chunk announcing a different
                // count is dropped instead of resizing, which would discard stored pieces.
                if (this.chunks == null) {
                    this.chunks = new byte[packageCount][];
                } else if (this.chunks.length != packageCount) {
                    IcrLog.logTaggedError(logTags3, "教师端发送的拆分包数量" + packageCount + "与之前的数量" + this.chunks.length + "不一致");
                    return;
                }
                // Only the first data block of each message is kept, and it is stored before the
                // order check, so an out-of-order chunk still occupies its slot.
                this.chunks[packageIndex] = message.getData()[0];
                // Chunks must arrive in order: with packageCount 3, idx 0 raises chunkIndex to 1,
                // idx 1 raises it to 2, and idx 2 matches and is last, so merging starts; if idx 2
                // came while chunkIndex was 1, it returns without advancing.
                if (this.chunkIndex != packageIndex) {
                    IcrLog.logTaggedError(logTags3, "教师端发送的拆分包有问题，当前本来应该发送索引为" + this.chunkIndex + "数据包，但是却发送了索引为" + packageIndex + "的数据包");
                    return;
                } else if (packageIndex != packageCount - 1) {
                    this.chunkIndex++;
                    // 如果拆解包没有结束，就继续等待老师端结束发包
                    IcrLog.logTaggedWarn(logTags3, "当前包尚未收取完整,请稍等...[packageCount：" + packageCount + ";currentPackageIndex:"
                            + packageIndex + ";index:" + this.chunkIndex + "]");
                    return;
                }
                try {
                    ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
                    // Each slot up to packageCount-1 is filled here, because chunkIndex reaches
                    // the last index only after each earlier index matched in turn.
                    for (int i = 0; i < packageCount; i++) {
                        outSteam.write(this.chunks[i]);
                    }
                    outSteam.close();
                    byte[] data = outSteam.toByteArray();
                    // State is reset before parsing, so the next split reply starts from an empty
                    // array even if parsing yields null.
                    this.chunks = null;
                    this.chunkIndex = 0;
                    syncInfo = parseSyncInfo(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    IcrLog.logTaggedError(logTags3, "合并拆包数据异常");
                }
            }
            else if (packageCount == 1) {
                IcrLog.logTaggedDebugFile(logTags3, "当前packageCount等于1，说明不需要拆解数据包");
                // 如果没有拆包，直接进行状态恢复
                byte[] data = message.getData()[0];
                // A single-package reply is parsed straight from its first data block with no
                // chunk bookkeeping.
                syncInfo = parseSyncInfo(data);
            } else {
                // 数据包异常，默认只会是1或者大于1的数值
                IcrLog.logTaggedWarn(logTags3, "当前获取到的packageCount小于1，说明没有包，无需解析状态恢复数据包");
                // A count below 1 is dropped without posting any status or finishing.
                return;
            }
            if (syncInfo == null) {
                IcrLog.logTaggedError(logTags3, "获取的课堂状态无法解析，消息ID为" + msgId);
                // Unparseable data posts failure (3) but, unlike onSyncFailed, does not finish the
                // activity.
                restoreStatus = 3;
                sendRestoreStatus(restoreStatus);
                return;
            }
            // Only the activity list of the decoded info is used.
            handleSyncData(syncInfo.getActivities());
        }
    }

    /**
     * 解析课堂状态同步字节数据
     * @param data 字节数据
     * @return 返回课堂状态同步数据都解析成功，否则返回null
     */
    private ClassStateSyncInfo parseSyncInfo(byte[] data) {
        ClassStateSyncInfo syncInfo = null;
        try {
            // A null block yields null, which the receiver handles as a parse failure.
            if (data == null) {
                IcrLog.logTaggedError(logTags3, "获取的拆分包是数据为null，无法进行转换！");
                return null;
            }
            IcrLog.logTaggedDebugFile(logTags3, "开始获取课堂状态恢复的数据");
            // UTF-8 is a charset every Java runtime must support, so the catch below is not
            // expected to run.
            String json = new String(data, "UTF-8");
            IcrLog.logDebug("课堂状态同步获取到的数据为：" + json);
            syncInfo = JsonUtils2.fromJson(json, ClassStateSyncInfo.class);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            IcrLog.logError("byte data数据转换失败，请检查返回的byte数组");
        }
        return syncInfo;
    }

    /**
     * online is set on each data arrival and cleared only by onNetworkDisconnect; onSyncComplete
     * posts success only while it is true. An empty list exits with code -2 and posts no status.
     * Otherwise a new syncId and an empty pending set are created, so progress from an earlier
     * round fails the id check in onSyncProgress.
     */
    private void handleSyncData(List<ActivityInfo> activities) {
        this.online = true;
        if (activities == null || activities.isEmpty()) {
            IcrLog.logTaggedError(logTags3, "获取的课堂状态没有活动信息");
            setExitCode(-2);
            this.finish();
            return;
        }
        syncId = UuidUtils.randomUuid();
        pendingActivityIds = new HashSet<String>();
        Set<Integer> activityTypes = new HashSet<Integer>();
        boolean result = restoreActivities(activities, activityTypes);
        // Runs whether or not restoring succeeded, using the type codes gathered by
        // restoreActivities.
        checkLostStates(activityTypes);
        if (result) {
            // 创建状态恢复，返回结果为true时，根据已开启的状态恢复活动情况，如果已全部处理完成，则可直接关闭本activity
            if (pendingActivityIds.isEmpty()) {
                onSyncComplete();
            }
        } else {
            // Any creation, start or FAIL result fails the whole restore, even when other
            // activities synced.
            onSyncFailed();
        }
    }

    /**
     * Identifier of the current restore round, passed to each requestSync and required to match in
     * progress updates.
     */
    private String syncId;

    /**
     * IDs of activities that answered NEED_CALLBACK and have not yet reported progress.
     */
    private Set<String> pendingActivityIds;

    /**
     * 是否在线
     */
    private boolean online;

    /**
     * 本地状态恢复标识
     * <p/>
     * 0-默认状态，未发送状态恢复请求
     * 1-发送了状态恢复请求，等待处理中
     * 2-状态恢复成功
     * 3-状态恢复失败
     */
    private int restoreStatus;

    /**
     * Every listed type code is recorded in activityTypes, even unsupported ones, so
     * checkLostStates will not release active activities of those types. Unknown types are skipped
     * without failing; an activity that cannot be created or started sets the result false but the
     * loop goes on, so the rest still sync.
     */
    private boolean restoreActivities(List<ActivityInfo> activities, Set<Integer> activityTypes) {
        // One trigger is shared by every activity started during this round.
        TriggerCondition trigger = new TriggerCondition(TriggerType.STATE_SYNC_CREATE);
        IcrLog.logTaggedDebugFile(logTags3, "开始处理课堂活动状态同步，状态恢复(" + syncId + ")");
        boolean result = true;
        for (ActivityInfo activityInfo : activities) {
            activityTypes.add(activityInfo.getActivityType());
            ActType actType = ActType.getActTypeByCode(activityInfo.getActivityType());
            if (actType == null || activityManager.getInfoManager().getAnnotationOf(actType) == null) {
                IcrLog.logTaggedWarn(logTags3, "学生端不存在{actType=" + activityInfo.getActivityType() + "}的课堂活动，无法进行对应的状态恢复("
                        + syncId + ")");
                continue;
            }
            // 获取存在的当前处于激活状态的activity
            List<BaseActivity> currentActivities = activityManager.getActivitiesByType(actType);
            // Existing instances of the type are reused; a new one is created only when none is
            // present.
            if (currentActivities == null || currentActivities.isEmpty()) {
                // 如果当前get的时候，没有当前处于激活状态的activity实例的话
                currentActivities = new ArrayList<BaseActivity>();
                // 此时再获取已配置的活动实例
                BaseActivity activity = activityManager.createAndStartActivity(actType);
                // 获取不到或启动失败时，无法恢复该活动
                if (activity == null || !activity.start(trigger)) {
                    IcrLog.logTaggedError(logTags3, actType + "课堂活动激活失败，无法进行状态恢复(" + syncId + ")");
                    result = false;
                    continue;
                }
                currentActivities.add(activity);
            }
            for (BaseActivity activity : currentActivities) {
                // Activities not implementing SyncCallback are skipped and count as neither
                // success nor failure.
                if (!(activity instanceof SyncCallback)) {
                    continue;
                }
                SyncCallback syncActivity = (SyncCallback) activity;
                SyncStateResult r = syncActivity.requestSync(activityInfo, syncId);
                IcrLog.logTaggedDebugFile(logTags3, "课堂活动" + activity + "状态恢复结果：" + r + "(" + syncId + ")");
                // Example: one activity returning NEED_CALLBACK and another returning any non-FAIL
                // value leave one pending id and result true; a single FAIL turns result false.
                switch (r) {
                    case NEED_CALLBACK:
                        // 需要进行回调监听
                        pendingActivityIds.add(activity.getActivityId());
                        break;
                    case FAIL:
                        result = false;
                        break;
                    default:
                        // 状态恢复处理成功，不作任何处理
                        break;
                }
            }
        }
        IcrLog.logTaggedDebugFile(logTags3, "处理课堂活动状态同步完成，结果为：" + result);
        return result;
    }

    /**
     * 分析是否存在已启动但未同步状态的活动
     * @param activityTypes 参与状态恢复的活动类型
     */
    private void checkLostStates(Set<Integer> activityTypes) {
        IcrLog.logTaggedDebugFile(logTags3, "检查当前激活的活动是否丢失了状态");
        // An activity is released only when it implements SyncCallback, its type code was absent
        // from the reply, and it is active; an active activity of type 5 is released when the
        // reply listed only type 3.
        BaseActivity[] activities = activityManager.getSafeCurrentActivities();
        int count = 0;
        for (BaseActivity activity : activities) {
            int actType = activity.getActivityType().getCode();
            if (!(activity instanceof SyncCallback)) {
                continue;
            }
            if (activityTypes.contains(actType)) {
                continue;
            }
            if (!activity.isActive()) {
                continue;
            }
            IcrLog.logTaggedDebugFile(logTags3, "激活的活动" + activity + "丢失了状态，调用onLostState方法");
            ((SyncCallback) activity).release();
            // count covers only released activities and feeds the summary log.
            count++;
        }
        IcrLog.logTaggedDebugFile(logTags3, "检查当前激活的活动是否丢失了状态处理完成，共有" + count + "个活动丢失了状态");
    }

    /**
     * 活动状态同步进度更新，由消息ClassStateSyncProgress通知
     * @param message 消息
     */
    @Command(name = "ClassStateSyncProgress", enabled = false)
    public void onSyncProgress(Message message) {
        // Checks run in order: missing progress or blank syncId, syncId different from the current
        // round, failed result, then activity id.
        RestoreProgress progress = MessageFactory.parse(message, RestoreProgress.class);
        // 001：未提供同步进度信息，提示
        if (progress == null || StringUtils2.isBlank(progress.getSyncId())) {
            IcrLog.logTaggedError(logTags3, "活动状态同步进度更新时提供的同步ID为空，无法处理");
            return;
        }
        // 002：已提供同步id，检查是否与当前相同
        String syncId = progress.getSyncId();
        // 同步id和当前同步id不一致时进行错误提示
        if (!syncId.equals(this.syncId)) {
            IcrLog.logTaggedError(logTags3, "活动状态同步进度更新时提供的同步ID（" + syncId + "）与当前同步ID（" + this.syncId
                    + "）不一致，无法处理");
            return;
        }
        String activityId = progress.getActivityId();
        // 001：进度为失败
        if (!progress.getResult()) {
            IcrLog.logTaggedDebugFile(logTags3, "状态恢复失败，" + progress);
            onSyncFailed();
            return;
        }
        // 002：检查进度活动id
        if (StringUtils2.isNotBlank(activityId)) {
            // 检查activityId是否在回调列表中
            if (this.pendingActivityIds.contains(activityId)) {
                IcrLog.logTaggedDebugFile(logTags3, "活动状态同步进度更新时提供的活动ID（" + activityId + "）已完成同步，更新待回调的活动列表");
                // 在回调列表中，从回调列表中移除
                this.pendingActivityIds.remove(activityId);
                // 全部完成后，进行close操作
                if (this.pendingActivityIds.isEmpty()) {
                    IcrLog.logTaggedDebugFile(logTags3, "等待状态同步回调的活动均已完成");
                    this.onSyncComplete();
                }
                return;
            }
            IcrLog.logTaggedWarn(logTags3, "活动状态同步进度更新时提供的活动ID（" + activityId + "）不在等待回调的活动列表中，无法更新");
        } else {
            IcrLog.logTaggedError(logTags3, "活动状态同步进度更新时提供的活动ID为空，无法更新");
        }
    }

    /**
     * 活动状态同步完成（成功）回调
     */
    private void onSyncComplete() {
        IcrLog.logTaggedDebugFile(logTags3, "状态同步成功");
        // When offline no status is posted, but the activity is still finished below if active.
        if (this.online) {
            // 状态同步后仍处于恢复中状态时，结束恢复中状态
            if (activityManager.getCurrentState() == ClassState.RESTORING) {
                IcrLog.logTaggedWarn(logTags3, "服务端状态恢复完成后，当前状态仍为恢复中状态，可能老师仍未开始讲解");
                // Moves the class out of restoring even if the teacher side has not moved it on.
                activityManager.getCurrentState().finishLogin();
            }
            IcrLog.logTaggedDebugFile(logTags3, "同步课堂状态 通知UI恢复完毕");
            this.restoreStatus = 2;
            this.sendRestoreStatus(this.restoreStatus);
        } else {
            IcrLog.logTaggedDebugFile(logTags3, "状态恢复中出现断线，等待重连后下一次callback");
        }
        // finish is called only while this activity is still active.
        if (this.isActive()) {
            this.finish();
        }
    }

    /**
     * 活动状态同步失败回调
     */
    private void onSyncFailed() {
        IcrLog.logTaggedDebugFile(logTags3, "状态同步失败");
        // 如果网络不通的话不去通知失败
        if (SessionManager.getInstance().getSessionContext().isNetConnected()) {
            this.restoreStatus = 3;
            this.sendRestoreStatus(this.restoreStatus);
        }
        this.finish();
    }

    /**
     * 取消状态恢复过程
     * @param message 消息
     */
    @Command(name = "ClassStateSyncCancel", enabled = false)
    public void onSyncCancel(Message message) {
        IcrLog.logTaggedDebugFile(logTags3, "取消了状态恢复");
        // Cancel posts 2, the same value as success, so listeners see the restore as ended.
        this.restoreStatus = 2;
        this.sendRestoreStatus(this.restoreStatus);
        this.finish();
    }

    /**
     * 接收断网消息
     * @param message 消息
     */
    @Command(name = "NetworkDisconnected", enabled = false)
    public void onNetworkDisconnect(Message message) {
        // Clearing online means onSyncComplete, if reached afterwards, posts no success status.
        this.online = false;
        IcrLog.logTaggedDebugFile(logTags3, "状态恢复活动处理时断线，按恢复失败处理");
        // 断线直接按状态同步失败处理
        this.onSyncFailed();
    }

}
