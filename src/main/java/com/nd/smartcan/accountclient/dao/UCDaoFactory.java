/*
 * Hands out user, organization and org-node DAOs, choosing for each between an increment-cache
 * variant and a cache variant. Two flags, set on the one shared instance through the chainable
 * with-methods, decide that choice for the no-argument factory methods; the overloads take the
 * choice directly as a parameter.
 */
package com.nd.smartcan.accountclient.dao;

import com.nd.smartcan.commons.util.logger.Logger;

/**
 * UCDao工厂类
 *
 */
public final class UCDaoFactory {

    private static final String TAG = "UCDaoFactory";

    /**
     * Created lazily on the first getInstance call, and every later call returns the same object,
     * so the flags below are shared by all callers.
     */
    private static UCDaoFactory mInstance = null;

    public static UCDaoFactory getInstance() {
        if(mInstance == null) {
            mInstance = new UCDaoFactory();
        }
        return mInstance;
    }

    private UCDaoFactory() {

    }

    /**
     * With these defaults the no-argument factories return the cache variants, because false &&
     * true is false.
     */
    private boolean mIsLocal = false;
    private boolean mSynchronized = true;

    public UCDaoFactory withLocal(boolean isLocal) {
        mIsLocal = isLocal;
        return this;
    }

    public UCDaoFactory withSynchronized(boolean isSyn) {
        Logger.d(TAG, "withSynchronized = " + isSyn);
        mSynchronized = isSyn;
        return this;
    }

    /**
     * @return 返回相应策略的OrganizationDao
     */
    public OrganizationDao newOrganizationDao() {
        // The increment-cache variant is chosen only when both flags are true; for example
        // withLocal(true) with withSynchronized(false) still yields OrganizationCacheDao.
        return newOrganizationDao(mIsLocal && mSynchronized);
    }

    /**
     * @param isLocal 是否使用本地策略的OrganizationDao
     * @return 返回相应策略的OrganizationDao
     */
    public OrganizationDao newOrganizationDao(boolean isLocal) {
        return isLocal ? new OrganizationIncrementCacheDao() : new OrganizationCacheDao();
    }

    /**
     * @return 是否是本地同步获取的数据
     */
    public boolean isSynchronized() {
        return mSynchronized;
    }
    /**
     * @return 是否是本地获取的数据
     */
    public boolean isLocal() {
        Logger.d(TAG, "isLocal=" + mIsLocal);
        return mIsLocal;
    }

    /**
     * @return 返回相应策略的OrgNodeDao
     */
    public OrgNodeDao newOrgNodeDao() {
        return newOrgNodeDao(mIsLocal && mSynchronized);
    }

    /**
     * @return 返回相应策略的OrgNodeDao
     * @param isLocal 是否使用本地策略的OrgNodeDao
     */
    public OrgNodeDao newOrgNodeDao(boolean isLocal) {
        return isLocal ? new OrgNodeIncrementCacheDao() : new OrgNodeCacheDao();
    }

    /**
     * @return 返回相应策略的UserDao
     */
    public UserDao newUserDao() {
        return newUserDao(mIsLocal && mSynchronized);
    }

    /**
     * @return 返回相应策略的UserDao
     * @param isLocal 是否使用本地策略的UserDao
     */
    public UserDao newUserDao(boolean isLocal) {
        return isLocal ? new UserIncrementCacheDao() : new UserCacheDao();
    }



}
