/*
 * Handles the class-begin command. When lesson info arrives from the network, it decides whether
 * the student signs in to, keeps or drops a class session, and records the outcome as an exit
 * code. canStart builds the listener that queryNetwork returns, caches the shared SessionContext
 * and registers a VR helper listener, which forwards a READY state to the activity manager on the
 * handler's thread. The activity finishes after any lesson info that parses.
 */
package com.nd.pad.icr.model.activities;

import android.os.Handler;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.ability.persistence.PersistenceStore;
import com.nd.pad.icr.bridge.network.CommandReceiveListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.MessageFactory;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.SessionContext;
import com.nd.pad.icr.model.SessionManager;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.state.ClassState;
import com.nd.pad.icr.model.waitteacher.LessonInfo;
import com.nd.pad.icr.service.update.ApkUpdateUtils;
import com.nd.pad.icr.utils.CoursewareHelper;
import com.nd.pad.icr.utils.HandlerManager;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.VRPlayerHelper;
import com.nd.pad.icr.utils.log.LogTag;

@ActivityDefinition(activityType = ActType.CLASS_BEGIN)
public class ClassBeginActivity extends BaseActivity {

	private static final LogTag[] beginLogTags = {LogTag.CLASS_ACTIVITY, LogTag.BEGIN_CLASS};
	private static final LogTag[] coursewareLogTags = {LogTag.CLASS_ACTIVITY, LogTag.COURSEWARE_RECEIVE};
	private static final LogTag[] vrLogTags = {LogTag.CLASS_ACTIVITY, LogTag.PLAY_VR};

	private CommandReceiveListener networkCallback;

	private SessionContext sessionContext;
	@Override
	protected boolean canStart(TriggerCondition parameter) {
		// Assigned only here, so queryNetwork returns null until canStart has run.
		networkCallback = new CommandReceiveListener() {
			@Override
			public void onCommandReceived(long commandId,
			        NetworkMessage message) {
				// handleLessonInfo treats a null result as unparseable data and only logs it.
				LessonInfo lessonInfo = message.parseProperties(LessonInfo.class);
				handleLessonInfo(lessonInfo);
			}
		};
		sessionContext = SessionManager.getInstance().getSessionContext();
		IcrLog.logTaggedDebugFile(vrLogTags,"设置VR助手服务的状态变化监听器");
		VRPlayerHelper.setServiceStateListener(serviceStateListener);
        return true;
	}
	
    private VRPlayerHelper.StateListener serviceStateListener = new VRPlayerHelper.StateListener()
    {
        @Override
        public void onServiceStateChanged(final VRPlayerHelper.ServiceState serviceState)
        {
            
            
            IcrLog.logTaggedDebugFile(vrLogTags, "接收到VR助手服务的状态变化："+serviceState.name());

            // 跨线程发消息去处理
            Handler handler = HandlerManager.getInstance().getHandler();
            // The post happens under the handler's monitor; the runnable then runs on the
            // handler's looper, not on the thread of the service callback.
            synchronized (handler)
            {
                handler.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        IcrLog.logTaggedDebugFile(vrLogTags, "业务线程处理 接收到VR助手服务的状态变化："+serviceState.name());
                        if(serviceState.equals(VRPlayerHelper.ServiceState.READY))
                        {
                            Message message=MessageFactory.create("VRHelpServiceStatus");
                            activityManager.dispatchMessage(message);
                        }
                        
                    }
                });
            }
        }
    };

	@Override
	public CommandReceiveListener queryNetwork(long cmd) {

		return networkCallback;
	}
	
	private void handleLessonInfo(LessonInfo lessonInfo){
		// 检查是否含有课堂会话的ID，如果有，表示老师正在上课；否则，说明当前已在下课状态
		if (lessonInfo != null) {
			if (StringUtils2.isNotBlank(lessonInfo.getTeacherId())) {
				this.activityManager.getNetworkBridge()
				        .setTeacherId(lessonInfo.getTeacherId());
			}

			// The held id is read only when the state machine is not in DISCONNECT. After a
			// disconnect, the held session counts as absent, and new lesson info goes to sign-in.
			String existedId = null;
			if(activityManager.getCurrentState() != ClassState.DISCONNECT && sessionContext.getLessonInfo() != null){
				existedId = sessionContext.getLessonInfo().getClassSessionId();
			}
			String id = lessonInfo.getClassSessionId();
			if (StringUtils2.isNotBlank(id)) {
                activityManager.stopActivity(ActType.CLASS_PREPARE);
                // An expired id gets only a warning: CLASS_BEGIN stays enabled and the session is
                // left unchanged.
                if (SessionManager.getInstance().isExpiredSession(id)) {
                    IcrLog.logTaggedWarn(beginLogTags, "收到已过期的课堂会话ID "+id+"，可能自组网切换有点慢");
                } else {
					IcrLog.logTaggedDebugFile(beginLogTags, "老师正在上课，课堂会话ID为"+id+"，当前课堂状态机状态为：" + activityManager.getCurrentState());
					// Runs before the branch below, so CLASS_BEGIN is disabled whichever of the
					// three handlers runs.
					activityManager.disableActivityType(ActType.CLASS_BEGIN);
					
					ApkUpdateUtils.sendUpdateBroadcast(AppApplication.getAppContext(), true);

					// For example, a held id A with a received id B goes to
					// handleDifferentSession, A with A goes to handleSameSession, and no held id
					// goes to handleSignOff.
					if(StringUtils2.isNotBlank(existedId)){
						IcrLog.logTaggedDebugFile(beginLogTags, "学生端当前已在课堂会话中，原课堂会话ID为"+existedId+"，新课堂会话ID为"+id);
						if(!existedId.equals(id)){
							handleDifferentSession(lessonInfo);
						} else {
							handleSameSession(lessonInfo);
						}
					} else {
						handleSignOff(lessonInfo);
					}
				}
			}else{
				IcrLog.logTaggedDebugFile(beginLogTags, "服务端提供的课堂会话ID为空，说明当前已在下课状态。当前课堂状态机状态为：" + activityManager.getCurrentState());
				// A blank received id while a session id is held sets exit code -2. With no id
				// held, only the log is written.
				if(StringUtils2.isNotBlank(existedId)){
					exitAbnormally();
				}
			}
			// Reached for every non-null lessonInfo, including the expired-id and blank-id cases.
			// A null lessonInfo leaves the activity running.
			finish();

		} else {
			IcrLog.logTaggedWarn(beginLogTags, "服务端提供的课堂会话信息为空或格式有误，无法解析");
		}
	}

	/**
	 * 学生端当前不在课堂会话中：签到并保存课堂会话信息
	 * @param lessonInfo
	 */
	private void handleSignOff(LessonInfo lessonInfo){
		// The state transition happens before the lesson info is saved, and exit code 2 is the
		// same code handleSameSession sets.
		activityManager.getCurrentState().signOff();
		saveLessonInfoToSession(lessonInfo);
		setExitCode(2);
	}
	
	/**
	 * 课堂会话ID一致的处理
	 * @param lessonInfo
	 */
	private void handleSameSession(LessonInfo lessonInfo) {
		IcrLog.logTaggedDebugFile(beginLogTags, "课堂会话ID一致");
		if(activityManager.getCurrentState() == ClassState.DISCONNECT){
			setExitCode(2);
		}
	}
	
	/**
	 * 课堂会话ID不一致：已签到状态下保存新的课堂会话信息，否则异常退出
	 * @param lessonInfo
	 */
	private void handleDifferentSession(LessonInfo lessonInfo) {
		IcrLog.logTaggedWarn(beginLogTags, "课堂会话ID不一致");
		
		// The new session is adopted only in SIGN_OFF state, with no state change. Any other state
		// gets exit code -2.
		if(activityManager.getCurrentState() == ClassState.SIGN_OFF){
			saveLessonInfoToSession(lessonInfo);
		}else{
		// 做异常退出处理
			exitAbnormally();
		}
	}

	private void exitAbnormally(){
		setExitCode(-2);
	}

	private void saveLessonInfoToSession(LessonInfo lessonInfo){
		IcrLog.logTaggedDebugFile(coursewareLogTags, "saveLessonInfoToSession:"+
				JsonUtils2.toJson(lessonInfo));
		// The lesson's courseware key and student MD5 decide, through CoursewareHelper, whether
		// courseware must be transferred. That flag is stored before lessonInfo itself.
		boolean needUpdate = CoursewareHelper.needsUpdate(lessonInfo.getCoursewareKey(), lessonInfo
		        .getStudentCoursewareMd5());
		 this.sessionContext.setIsNeedTransferCourseware(needUpdate);
		 this.sessionContext.setLessonInfo(lessonInfo);
		 // Clearing the VR info here keeps a VR connection from the previous session from carrying
		 // over to the new lesson.
		 this.sessionContext.setVrConnectionInfo(null); // 重置VR信息

		//持久化当前课堂活动ID
		PersistenceStore persistenceService = this.activityManager.getPersistenceService();
		// Without a persistence service, only an error is logged. The session in memory is still
		// updated, so the stored id can differ from it.
		if(persistenceService != null){
			IcrLog.logTaggedDebugFile(beginLogTags, "持久化当前课堂活动ID");
			persistenceService.putString("CurrentSessionId", lessonInfo.getClassSessionId());
		}else{
			IcrLog.logTaggedError(beginLogTags, "无法获取持久化能力");
		}
	}

}
