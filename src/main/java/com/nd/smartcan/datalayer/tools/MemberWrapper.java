package com.nd.smartcan.datalayer.tools;

import com.nd.smartcan.datalayer.interfaces.IMember;

/**
 * The member set by the app; with none set, nobody is signed in and the id is "0", the member of
 * the cache rows that belong to no one.
 */
public final class MemberWrapper {

    private static final MemberWrapper sInstance = new MemberWrapper();

    private volatile IMember mMember;

    private MemberWrapper() {
    }

    public static MemberWrapper instance() {
        return sInstance;
    }

    public void setImplement(IMember member) {
        mMember = member;
    }

    public boolean isLogin() {
        IMember member = mMember;
        return member != null && member.isLogin();
    }

    public String getId() {
        IMember member = mMember;
        return member == null ? "0" : member.getId();
    }
}
