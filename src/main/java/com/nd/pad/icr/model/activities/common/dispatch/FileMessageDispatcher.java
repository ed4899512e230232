/*
 * Routes file-transfer callbacks for a session to one listener supplied by an activity. The
 * opening call, onFileReceived, asks the ActMessageDispatcher for matching activities and takes
 * the first. It gets a FileReceiveListener from that activity and binds the pair to the session id
 * only when the listener returns a positive result. Later callbacks look the session up and
 * forward only while the bound activity is still active. onFileChunk keeps the binding unless the
 * activity has gone inactive, while onFileStart and onFileProgress forward and then drop it, so
 * later callbacks for that session are only logged.
 */
package com.nd.pad.icr.model.activities.common.dispatch;

import com.nd.pad.icr.bridge.network.FileReceiveCode;
import com.nd.pad.icr.bridge.network.FileReceiveListener;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.activities.common.ActMessageDispatcher;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <code>FileMessageDispatcher</code> 文件消息分发器
 * 
 */
public class FileMessageDispatcher implements FileReceiveListener {

	private static final LogTag[] LOG_TAGS = new LogTag[]{
		LogTag.CLASS_ACTIVITY,
		LogTag.ACT_MSG_DISPATCH,
	};

	/**
	 * One binding per session id; a session absent here was either never opened successfully or
	 * has already ended, and its callbacks are ignored.
	 */
	private Map<Long, ActivityNetworkBinding> handlersBySession = new HashMap<>();

	/**
	 * Source of candidate activities; findActivitiesFor is always called with true as its last
	 * argument here.
	 */
	private ActMessageDispatcher activityManager;

	public FileMessageDispatcher(ActMessageDispatcher activityManager) {
		this.activityManager = activityManager;
	}

	/**
	 * Drops every binding without notifying any listener, so pending sessions get no further
	 * callbacks.
	 */
	public void clear() {
		handlersBySession.clear();
	}

	@Override
	public int onFileReceived(long sessionId, String content, int total, NetworkMessage message) {
		if (message == null) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "收到的网络层消息为空");
			return FileReceiveCode.ERROR_LOST_FILEINFO.getCode();
		}

		ActType actType = ActType.getActTypeByCode(message.getActivityType());

		List<BaseActivity> activities = activityManager.findActivitiesFor(message, actType, true);
		if (activities == null || activities.isEmpty()) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "找不到激活的活动" + actType + "来处理onBegin消息");
			return FileReceiveCode.ERROR_NO_ACTIVITY_HANDLER.getCode();
		}

		// 只取第一个活动做处理
		BaseActivity activity = activities.get(0);

		// Example: with two matching activities, only index 0 is asked for a listener and the
		// other is never consulted; the count is logged.
		if (activities.size() > 1) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "当前激活的活动" + actType + "共有"
					+ activities.size() + "个，取得第一个活动{" + activity.getActivityId() + "}进行处理");
		}

		// If the first activity returns no listener, the call fails with ERROR_NO_ACTIVITY_HANDLER
		// even when other activities matched.
		FileReceiveListener listener = activity.queryNetworkWithKey(
				sessionId, content, message);
		if (listener == null) {
			IcrLog.logTaggedError(LOG_TAGS, "当前激活的活动" + actType + "返回的命令监听器为空，无法处理文件消息" + sessionId
					+ "的onBegin消息");
			return FileReceiveCode.ERROR_NO_ACTIVITY_HANDLER.getCode();
		} else {
			// 当前模块处理数据消息
			int result = listener.onFileReceived(sessionId, content, total, message);
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId + "对应的处理器执行onBegin方法，返回结果为" + result);
			// A result of zero or below is passed back without binding, so chunk, start and
			// progress callbacks for this session are then logged and dropped.
			if (result > 0) {
				// 成功
				registerHandler(sessionId, activity, listener);
			}
			return result;
		}
	}

	@Override
	public void onFileChunk(long sessionId, int index, int total) {
		if (!handlersBySession.containsKey(sessionId)) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "没有绑定监听器，无法处理onProgress方法");
			return;
		}

		ActivityNetworkBinding binding = handlersBySession.get(sessionId);
		if (binding == null) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "没有绑定监听器，无法处理onProgress方法");
			return;
		}

		// An inactive activity loses its binding here, so later chunks are dropped too; an active
		// one keeps it for further chunks.
		if (binding.getActivity().isActive()) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId + "对应的处理器执行onProgress方法");
			binding.getListener().onFileChunk(sessionId, index, total);
		} else {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "对应的活动{activityId=" + binding.getActivity().getActivityId() + "}已经不再激活，无法处理onProgress方法");
			removeSession(sessionId);
		}
	}

	@Override
	public void onFileStart(long sessionId, String tempFilePath) {
		if (!handlersBySession.containsKey(sessionId)) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "没有绑定监听器，无法处理onSuccess方法");
			return;
		}

		ActivityNetworkBinding binding = handlersBySession.get(sessionId);
		if (binding == null) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "没有绑定监听器，无法处理onSuccess方法");
			return;
		}

		if (binding.getActivity().isActive()) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "对应的处理器执行onSuccess方法");
			binding.getListener().onFileStart(sessionId, tempFilePath);
		} else {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "对应的活动{activityId=" + binding.getActivity().getActivityId() + "}已经不再激活，无法处理onSuccess方法");
		}
		// Reached for active and inactive activities alike, so this callback always ends the
		// session.
		removeSession(sessionId);
	}

	@Override
	public void onFileProgress(long sessionId, int errorCode) {
		// Session id 0 is a broadcast: each bound listener of an active activity gets the error
		// code with its own session id. The map is cleared only after the loop, since removing
		// entries while iterating keySet would throw ConcurrentModificationException.
		if (sessionId == 0L) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "sessionId为0，所有的处理器都需要执行onFail方法");
			// 群发，直接遍历handlersBySession
			for (Long session : handlersBySession.keySet()) {
				ActivityNetworkBinding binding = handlersBySession.get(session);
				if (binding.getActivity().isActive()) {
					IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + session
							+ "对应的处理器执行onFail方法");
					binding.getListener().onFileProgress(session.longValue(), errorCode);
				} else {
					IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + session
							+ "对应的活动{activityId=" + binding.getActivity().getActivityId() + "}已经不再激活，无法处理onFail方法");
				}
			}

			handlersBySession.clear();
			return;
		}

		if (!handlersBySession.containsKey(sessionId)) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "没有绑定监听器，无法处理onFail方法");
			return;
		}

		ActivityNetworkBinding binding = handlersBySession.get(sessionId);
		if (binding == null) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "没有绑定监听器，无法处理onFail方法");
			return;
		}

		if (binding.getActivity().isActive()) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "对应的处理器执行onFail方法");
			binding.getListener().onFileProgress(sessionId, errorCode);
		} else {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "文件消息" + sessionId
					+ "对应的活动{activityId=" + binding.getActivity().getActivityId() + "}已经不再激活，无法处理onFail方法");
		}
		// As in onFileStart, a targeted call ends the session whether or not its listener ran.
		removeSession(sessionId);
	}

	private void registerHandler(long sessionId, BaseActivity act, FileReceiveListener net) {
		// An existing binding is kept, so a second successful onFileReceived for the same session
		// does not replace the first listener.
		if (!handlersBySession.containsKey(sessionId)) {
			ActivityNetworkBinding binding = new ActivityNetworkBinding(act, net);
			handlersBySession.put(sessionId, binding);
		}
	}

	private void removeSession(long sessionId) {
		if (handlersBySession.containsKey(sessionId)) {
			handlersBySession.remove(sessionId);
		}
	}
}
