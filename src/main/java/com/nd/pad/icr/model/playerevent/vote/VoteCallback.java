/*
 * Holds a vote's description: subject, creator, creation time, a VoteOption with its settings, a
 * set of user ids, a list of candidates and a Vote held as userData. The nested VoteOption keeps
 * four settings: whether votes may be modified, whether self-voting is allowed, a times limit and
 * a choice limit. Nothing in this class enforces those limits.
 */
package com.nd.pad.icr.model.playerevent.vote;

import java.util.ArrayList;
import java.util.Set;

public class VoteCallback {
    private String subject;

    private String creator;

    private long createTime;

    // 投票配置
    private VoteOption option;

    /**
     * Being a Set, it holds each id at most once. It stays null until setUserIds is called, unlike
     * candidates.
     */
    private Set<String> userIds;

    /**
     * Starts as an empty list, so getCandidates returns a list until setCandidates replaces it.
     * Elements are untyped Object.
     */
    private ArrayList<Object> candidates = new ArrayList<>();

    private Vote userData;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Set<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<String> userIds) {
        this.userIds = userIds;
    }

    public ArrayList<Object> getCandidates() {
        return candidates;
    }

    public void setCandidates(ArrayList<Object> candidates) {
        this.candidates = candidates;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public VoteOption getOption() {
        return option;
    }

    public void setOption(VoteOption option) {
        this.option = option;
    }

    public Vote getUserData() {
        return userData;
    }

    public void setUserData(Vote userData) {
        this.userData = userData;
    }

    public static class VoteOption {

        /**
         * Both flags default to false until set.
         */
        private boolean modifiable;
        private boolean selfVote;
        /**
         * Both limits are ints that default to 0, and their meaning is left to the code that reads
         * them.
         */
        private int timesLimit;
        private int choiceLimit;

        public boolean isModifiable() {
            return modifiable;
        }

        public void setModifiable(boolean modifiable) {
            this.modifiable = modifiable;
        }

        public boolean isSelfVote() {
            return selfVote;
        }

        public void setSelfVote(boolean selfVote) {
            this.selfVote = selfVote;
        }

        public int getTimesLimit() {
            return timesLimit;
        }

        public void setTimesLimit(int timesLimit) {
            this.timesLimit = timesLimit;
        }

        public int getChoiceLimit() {
            return choiceLimit;
        }

        public void setChoiceLimit(int choiceLimit) {
            this.choiceLimit = choiceLimit;
        }
    }

}
