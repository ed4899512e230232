/*
 * Delivers the result of a sent network message to the listener stored under its message id, or
 * drops that listener when the message is cancelled. handleResult and cancel both take the
 * listener out of the shared map under its lock, so a listener is served at most once, and a
 * second call for the same id only logs an error. Before calling the listener, handleResult
 * collapses the user sets so that only a single "TEACHER" entry remains. cancelAll empties the map
 * without notifying anyone.
 */
package com.nd.pad.icr.ability.network;

import com.nd.pad.network.BaseNetworkReceiver;
import com.nd.pad.network.NetworkListener;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p/>
 * 网络消息回调处理
 */
public class NetworkAbility extends BaseNetworkReceiver {

    private static final LogTag[] logTags = {LogTag.NETWORK_SERVICE};
    /**
     * Maps message id to listener; every access goes through a block synchronized on this map.
     */
    private final Map<String, NetworkListener> callbacks = new HashMap<>();

    /**
     * Removing and returning happen in one step, so if a result and a cancel race for the same id,
     * only one of them gets the listener.
     */
    private NetworkListener removeCallback(String messageId) {
        synchronized (callbacks) {
            return callbacks.remove(messageId);
        }
    }

    /**
     * 回调处理网络消息
     *
     * @param messageId     消息ID
     * @param receivedUsers 已接收的用户
     * @param failedUsers   接收失败的用户
     */
    public void handleResult(String messageId, Set<String> receivedUsers, Set<String> failedUsers) {
        if (messageId == null) {
            IcrLog.logTaggedError(logTags, "Empty messageId");
            return;
        }
        NetworkListener listener = removeCallback(messageId);
        if (listener == null) {
            IcrLog.logTaggedError(logTags, "No callback found for message " + messageId + ", maybe cancel before");
            return;
        }

        // Example: received {a, b} and failed {c} becomes received {"TEACHER"} with failed {c}
        // left as it is. The caller's own set objects are cleared and refilled in place.
        if (receivedUsers != null && !receivedUsers.isEmpty()) {
            receivedUsers.clear();
            receivedUsers.add("TEACHER");
        } else if (failedUsers != null && !failedUsers.isEmpty()) {
            failedUsers.clear();
            failedUsers.add("TEACHER");
        } else {
            IcrLog.logTaggedError(logTags, "Receive invalid callback, both received users and failed users are empty, process as failed");
            // A null failed set is replaced so that the listener always gets a non-null failed set
            // on this path, while receivedUsers may still be null or empty.
            if (failedUsers == null) {
                failedUsers = new HashSet<>();
            }
            failedUsers.add("TEACHER");
        }
        listener.updateSubscriptions(receivedUsers, failedUsers);
    }

    /**
     * 取消指定消息的回调
     *
     * @param messageId 消息ID
     */
    public void cancel(String messageId) {
        if (messageId == null) {
            IcrLog.logTaggedError(logTags, "Empty messageId");
            return;
        }
        NetworkListener listener = removeCallback(messageId);
        if (listener == null) {
            IcrLog.logTaggedError(logTags, "No callback found for message " + messageId + ", maybe cancel before");
            return;
        }
        // Cancelling resets the listener rather than reporting it as failed.
        listener.reset();
    }

    /**
     * 取消所有回调
     */
    public void cancelAll() {
        // Unlike cancel, the dropped listeners are not reset.
        synchronized (callbacks) {
            callbacks.clear();
        }
    }
}
