/*
 * Process-wide singleton, created eagerly, that owns the one SessionContext and two sets of class
 * session ids: those known to be expired and those marked active. Callers test membership to
 * decide how to treat an incoming session id. Both sets are plain HashSets with no locking.
 */
package com.nd.pad.icr.model;

import java.util.HashSet;
import java.util.Set;

public final class SessionManager {

    /** The instance. */
    private static final SessionManager instance = new SessionManager();

    /** The session context. */
    private final SessionContext sessionContext;

    /** 记录过期的课堂会话ID */
    private final Set<String> expiredSessionIds = new HashSet<String>();

    private final Set<String> activeSessionIds = new HashSet<String>();

    /**
     * Instantiates a new session manager.
     */
    private SessionManager() {
        sessionContext = new SessionContext();
    }

    /**
     * Gets the single instance of SessionManager.
     *
     * @return single instance of SessionManager
     */
    public static SessionManager getInstance() {
        return instance;
    }

    public SessionContext getSessionContext() {
        return sessionContext;
    }

    public boolean isExpiredSession(String sessionId) {
        // Only a membership check. Adding an id twice leaves one entry, and because HashSet
        // permits null, a null id can be stored and matched.
        return expiredSessionIds.contains(sessionId);
    }

    public void addExpiredSession(String sessionId) {
        expiredSessionIds.add(sessionId);
    }

    public void clearExpiredSessions() {
        expiredSessionIds.clear();
    }

    public boolean isActiveSession(String sessionId) {
        return activeSessionIds.contains(sessionId);
    }

    public void addActiveSession(String sessionId) {
        activeSessionIds.add(sessionId);
    }

    public void clearActiveSessions() {
        activeSessionIds.clear();
    }

}
