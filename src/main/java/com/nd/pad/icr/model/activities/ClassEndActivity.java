/*
 * Runs the end-of-class activity. canStart creates the command listener, then refuses to start
 * unless the current classroom state allows disconnecting. onStarted ends the class at once when
 * the trigger is a rule-flow creation; otherwise the listener returned by queryNetwork waits for
 * an end-of-class command and calls endClass only when the command's session ID matches the local
 * one, and otherwise just finishes. endClass checks for updates, disconnects the state, shows the
 * end-of-lesson message, disables preparation and enables class begin, expires and resets the
 * session, clears the persisted session keys, and finishes.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.SessionContext;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.TriggerType;
import com.nd.pad.icr.model.classend.ClassEndInfo;
import com.nd.pad.icr.model.classend.ClassEndMessage;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.service.update.ApkUpdateUtils;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

/**
 * 下课活动。
 * 
 */
@ActivityDefinition(activityType = ActType.CLASS_END)
public class ClassEndActivity extends BaseActivity {

    /**
     * Tags attached to every log entry from this activity, so its output falls under both the
     * class-activity and end-class categories.
     */
    private final static LogTag[] logTags2 = new LogTag[] { LogTag.CLASS_ACTIVITY,
            LogTag.END_CLASS };

    /**
     * Created in canStart even when the start is then refused, and handed out by queryNetwork for
     * every command type.
     */
    private CommandReceiveListener messageListener;

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean canStart(TriggerCondition condition) {
        // 注册事件
        // 注意：此处添加监听不代表真正置为激活状态
        messageListener = new ClassEndListener();

        // 前置条件检查是否允许进入下课状态
        if (!ClassRoomController.getCurrentState().canDisconnect()) {
            IcrLog.logTaggedError(logTags2, "状态机前置条件不符，不允许进入下课状态。当前课堂状态："
                    + ClassRoomController.getCurrentState());
            // Returning false refuses the start, but the listener created above is still kept in
            // the field.
            return false;
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStarted(TriggerCondition condition) {
        // 由规则流创建对象，认为自动下课
        if (condition.getType() == TriggerType.RULE_FLOW_CREATE) {
            // 规则流自动下课
            endClass();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CommandReceiveListener queryNetwork(long type) {
        // The same listener is returned whatever the type; it stays null until canStart has run.
        return messageListener;
    }

    /**
     * 下课
     */
    private void endClass() {
        IcrLog.logTaggedDebugFile(logTags2, "处理下课消息");

        // 检查更新
        ApkUpdateUtils.sendUpdateBroadcast(AppApplication.getAppContext(), false);

        // 修改课堂状态
        ClassRoomController.getCurrentState().disconnect();

        // 通知显示下课提示
        ClassRoomController.sendMessage(createEndLessonMessage());

        // 禁止准备课程
        ClassRoomController.disableActivity(ActType.CLASS_PREPARE);

        // 允许上课活动
        ClassRoomController.enableActivity(ActType.CLASS_BEGIN);
        ClassRoomController.startActivity(this);

        // 注销课堂会话数据
        SessionManager sessionManager = SessionManager.getInstance();
        SessionContext context = sessionManager.getSessionContext();
        // sessionId stays null when there is no lesson info, so no session is marked expired and
        // the per-session data key is skipped below.
        String sessionId = null;
        if (context.getLessonInfo() != null) {
            sessionId = context.getLessonInfo().getClassSessionId();
        }
        if (sessionId != null) {
            // The ID is captured before reset is called on the context, so it is still available
            // for the persistence cleanup below.
            sessionManager.addExpiredSession(sessionId);
        }
        context.reset();

        // 持久化数据清理
        PersistenceStore persistService = ClassRoomController.getPersistenceService();
        if (persistService != null) {
            IcrLog.logTaggedDebugFile(logTags2, "清理当前课堂活动ID、用户ID和数据信息");
            // These two keys are removed whether or not a session ID was found; the per-session
            // key is "SessionData_" plus the ID, so session "abc" gives "SessionData_abc".
            persistService.remove("CurrentSessionId");
            persistService.remove("CurrentUserId");
            if (StringUtils2.isNotBlank(sessionId)) {
                persistService.remove("SessionData_" + sessionId);
            }
        } else {
            IcrLog.logTaggedError(logTags2, "无法获取持久化能力");
        }

        // 结束活动
        finish();
    }

    /**
     * 创建下课消息对象
     * 
     * @return 下课消息对象
     */
    private Message createEndLessonMessage() {
        ClassEndInfo info = new ClassEndInfo();
        info.setMessage(AppApplication.getAppContext().getString(R.string.exit_app_msg_class_end));
        // The "ShowEndLesson" message carries the localized end-of-class text that is shown to the
        // user.
        Message message = MessageFactory.create("ShowEndLesson", info);
        return message;
    }

    /**
     * 下课监听器
     * 
     */
    private class ClassEndListener implements CommandReceiveListener {

        @Override
        public void onCommandReceived(long type, NetworkMessage message) {
            // A null result from parsing is handled the same way as a blank session ID.
            ClassEndMessage classEndMessage = message.parseProperties(ClassEndMessage.class);
            // 空消息或空的会话ID，直接被忽略
            if (classEndMessage == null || StringUtils2.isBlank(classEndMessage.getClassSessionId())) {
                IcrLog.logTaggedWarn(logTags2, "下课指令提供的课堂会话ID为空，不允许下课");
                finish();
                return;
            }
            // 当前本地的课堂会话ID为空也不允许下课
            LessonInfo lessonInfo = SessionManager.getInstance().getSessionContext().getLessonInfo();
            if (lessonInfo == null || StringUtils2.isBlank(lessonInfo.getClassSessionId())) {
                IcrLog.logTaggedWarn(logTags2, "当前本地的课堂会话ID为空，不允许下课");
                finish();
                return;
            }
            // The match is exact and case-sensitive, so a local "A1" and a command "a1" do not
            // match and the command is ignored.
            if (!lessonInfo.getClassSessionId().equals(classEndMessage.getClassSessionId())) {
                IcrLog.logTaggedWarn(logTags2, "本地的课堂会话ID(" + lessonInfo.getClassSessionId()
                        + ")与下课指令的课堂会话ID(" + classEndMessage.getClassSessionId()
                        + ")不一致，忽略当前消息");
                // Each rejected command finishes the activity without changing the classroom state
                // or the session data.
                finish();
                return;
            }
            // 真正下课
            IcrLog.logTaggedDebugFile(logTags2, "本地的课堂会话ID与下课指令的课堂会话ID一致("
                    + classEndMessage.getClassSessionId() + ")，执行下课");
            // This takes the same path as the automatic rule-flow end in onStarted.
            endClass();
        }

    }
}
