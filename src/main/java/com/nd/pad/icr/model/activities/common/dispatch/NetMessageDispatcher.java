/*
 * Dispatches data-transfer callbacks to listeners supplied by activities, keeping a set of
 * activity/listener bindings per session id. onDataReceived walks the activities returned by the
 * ActMessageDispatcher and uses the first that yields a non-null listener. It records that binding
 * only when the listener reports a positive result. onProgress, onChunk, onDataStart and onDataEnd
 * then notify every binding in the session's set whose activity is still active. onProgress
 * removes only bindings of inactive activities, while onChunk, onDataStart and onDataEnd remove
 * the whole session after notifying, so they act as terminal events.
 */
package com.nd.pad.icr.model.activities.common.dispatch;

import com.nd.pad.icr.bridge.network.DataReceiveCode;
import com.nd.pad.icr.bridge.network.DataReceiveListener;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.model.activities.common.ActMessageDispatcher;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <code>NetMessageDispatcher</code> 网络层通信消息分发器
 * 
 */
public class NetMessageDispatcher implements DataReceiveListener {

	private static final LogTag[] LOG_TAGS = new LogTag[]{
		LogTag.CLASS_ACTIVITY,
		LogTag.ACT_MSG_DISPATCH,
	};

	/**
	 * 每个消息都有主键，对应的activityId和响应的监听器放到这个map中
	 */
	private Map<Long, Set<ActivityListenerBinding>> handlersBySession = new HashMap<>();

	/**
	 * Supplies the activities for each incoming message; findActivitiesFor is always called with
	 * true here.
	 */
	private ActMessageDispatcher activityManager;

	public NetMessageDispatcher(ActMessageDispatcher activityManager) {
		this.activityManager = activityManager;
	}

	/**
	 * Empties every session without calling any listener.
	 */
	public void clear() {
		handlersBySession.clear();
	}

	@Override
	public int onDataReceived(long sessionId, NetworkMessage message, int messageLength) {
		if (message == null) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "收到的网络层消息为空");
			return DataReceiveCode.ERROR_LOST_DATAINFO.getCode();
		}

		ActType actType = ActType.getActTypeByCode(message.getActivityType());
		List<BaseActivity> activities = activityManager.findActivitiesFor(message, actType, true);

		if (activities == null || activities.isEmpty()) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
					+ "找不到激活的活动" + actType + "来处理onBegin消息");
			return DataReceiveCode.ERROR_NO_ACTIVITY_HANDLER.getCode();
		}

		// Example: for activities [A, B, C], suppose A returns a null listener and B returns one
		// whose onDataReceived gives 1. A is skipped, B is bound to the session and 1 is returned,
		// and C is never asked. A non-positive result from B is also returned at once, without
		// binding and without trying C.
		for(BaseActivity activity : activities){
			DataReceiveListener listener = activity.queryNetwork(sessionId, message);
			if (listener == null) {
				IcrLog.logTaggedError(LOG_TAGS, "当前激活的活动" + actType + "返回的命令监听器为空，无法处理数据消息" + sessionId + "的onBegin消息");
				continue;
			} else {
				// 当前模块处理数据消息
				int result = listener.onDataReceived(sessionId, message, messageLength);
				IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId + "对应的处理器执行onBegin方法，返回结果为" + result);

				if (result > 0) {
					// 成功
					registerHandler(sessionId, activity, listener);
				}
				return result;
			}
		}
		// Reached only when every matching activity returned a null listener.
		return DataReceiveCode.ERROR_NO_ACTIVITY_HANDLER.getCode();
	}

	@Override
	public void onProgress(long sessionId, int index, int total) {
		if (!handlersBySession.containsKey(sessionId)) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
					+ "没有绑定监听器，无法处理进度数据");
			return;
		}

		Set<ActivityListenerBinding> handlers = handlersBySession.get(sessionId);
		if (handlers == null || handlers.isEmpty()) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
					+ "没有绑定监听器，无法处理进度数据");
			return;
		}

		// 遍历副本，循环中可能移除绑定
		for (ActivityListenerBinding binding : new HashSet<>(handlers)) {
			if (binding.getActivity().isActive()) {
				IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId + "对应的处理器执行onProgress方法");
				binding.getListener().onProgress(sessionId, index, total);
			} else {
				// Removing the last binding also removes the session key, so later callbacks for
				// this session are ignored.
				unregisterHandler(sessionId, binding);
				IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
						+ "对应的处理器所在的活动已不在激活状态，无法执行onProgress方法");
				continue;
			}
		}
	}

	@Override
	public void onChunk(long sessionId, byte[] content) {
		if (!handlersBySession.containsKey(sessionId)) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
					+ "没有绑定监听器，无法处理数据接收成功消息");
			return;
		}

		Set<ActivityListenerBinding> handlers = handlersBySession.get(sessionId);
		if (handlers == null || handlers.isEmpty()) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
					+ "没有绑定监听器，无法处理数据接收成功消息");
		} else {
			// The live set is iterated here because nothing is removed inside the loop; the
			// session is dropped only afterwards.
			for (ActivityListenerBinding binding : handlers) {
				if (binding.getActivity().isActive()) {
					IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
							+ "对应的处理器执行onSuccess方法");
					binding.getListener().onChunk(sessionId, content);
				} else {
					IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
							+ "对应的处理器所在的活动已不在激活状态，无法执行onSuccess方法");
					continue;
				}
			}
		}
		// Runs even when no listener was notified, so a chunk always ends the session.
		removeSession(sessionId);
	}

	@Override
	public void onDataStart(long sessionId) {
		Set<ActivityListenerBinding> handlers = null;

		// Session id 0 merges the bindings of all sessions into one set and notifies each active
		// one. Each listener receives 0 as the session id, not the id it was registered under.
		if (sessionId == 0L) {
			handlers = new HashSet<ActivityListenerBinding>();
			IcrLog.logTaggedDebugFile(LOG_TAGS, "sessionId为0，所有的处理器都需要执行onFail方法");
			for (Long messageId : handlersBySession.keySet()) {
				handlers.addAll(handlersBySession.get(messageId));
			}
		} else {
			if (!handlersBySession.containsKey(sessionId)) {
				IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
						+ "没有绑定监听器，无法处理数据接收失败消息");
				return;
			}
			handlers = handlersBySession.get(sessionId);
		}

		if (handlers == null || handlers.isEmpty()) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
					+ "没有绑定监听器，无法处理数据接收失败消息");
		} else {
			for (ActivityListenerBinding binding : handlers) {
				if (binding.getActivity().isActive()) {
					IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId + "对应的处理器执行onFail方法");
					binding.getListener().onDataStart(sessionId);
				} else {
					IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId + "对应的处理器所在的活动已不在激活状态，无法执行onFail方法");
					continue;
				}
			}
		}
		
		// A broadcast clears the whole map; a targeted call removes only its own session.
		if (sessionId == 0L) {
			handlersBySession.clear();
		} else {
			removeSession(sessionId);
		}
	}

	@Override
	public void onDataEnd(long sessionId) {
		if (!handlersBySession.containsKey(sessionId)) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
					+ "没有绑定监听器，无法处理取消数据接收消息");
			return;
		}

		Set<ActivityListenerBinding> handlers = handlersBySession.get(sessionId);
		if (handlers == null || handlers.isEmpty()) {
			IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
					+ "没有绑定监听器，无法处理取消数据接收消息");
		} else {
			for (ActivityListenerBinding binding : handlers) {
				if (binding.getActivity().isActive()) {
					IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
							+ "对应的处理器执行onCancel方法");
					binding.getListener().onDataEnd(sessionId);
				} else {
					IcrLog.logTaggedDebugFile(LOG_TAGS, "数据消息" + sessionId
							+ "对应的处理器所在的活动已不在激活状态，无法执行onCancel方法");
					continue;
				}
			}
		}
		// As in onChunk, this ends the session whether or not any listener ran.
		removeSession(sessionId);
	}

	/**
	 * Unlike FileMessageDispatcher, a later successful onDataReceived for the same session adds to
	 * the existing set instead of being ignored. One session can therefore hold bindings from
	 * several calls, and all of them receive the following callbacks.
	 */
	private void registerHandler(long sessionId, BaseActivity act, DataReceiveListener net) {
		ActivityListenerBinding binding = new ActivityListenerBinding(act, net);
		Set<ActivityListenerBinding> bindings = null;
		if (!handlersBySession.containsKey(sessionId)) {
			bindings = new HashSet<>();
			handlersBySession.put(sessionId, bindings);
		} else {
			bindings = handlersBySession.get(sessionId);
		}
		bindings.add(binding);
	}
	
	/**
	 * Keeps the rule that a session key never maps to an empty set: the key is removed together
	 * with its last binding.
	 */
	private void unregisterHandler(long sessionId, ActivityListenerBinding binding) {
		if (handlersBySession.containsKey(sessionId)) {
			Set<ActivityListenerBinding> bindings = handlersBySession.get(sessionId);
			if (bindings != null && bindings.contains(binding)) {
				bindings.remove(binding);
				if (bindings.isEmpty()) {
					handlersBySession.remove(sessionId);
				}
			}
		}
	}

	private void removeSession(long sessionId) {
		if (handlersBySession.containsKey(sessionId)) {
			handlersBySession.remove(sessionId);
		}
	}
}
