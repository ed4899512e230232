/*
 * Serves an organization from the remote detail API, but answers node and user counts from local
 * tables filled by the incremental node and user caches. Node counts come from the path table.
 * User counts query the user cache table directly, and any failure yields 0.
 */
package com.nd.smartcan.accountclient.dao;

import android.database.Cursor;

import com.nd.smartcan.accountclient.core.Organization;
import com.nd.smartcan.commons.util.logger.Logger;
import com.nd.smartcan.datalayer.db.DbManager;
import com.nd.smartcan.frame.dao.CacheDao;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.util.HashMap;
import java.util.Map;

/**
 * 组织机构数据缓存提供者
 */
public final class OrganizationIncrementCacheDao extends CacheDao<Organization> implements OrganizationDao {
	private static final String TAG = "OrganizationIncrementCacheDao";
	private OrgNodeExtendDao mOrgNodeExtendDao = new OrgNodeExtendDao();
	
	@Override
	protected DataSourceDefine getDefaultDetailDefine() {
		return super.getDefaultDetailDefine().withApi("${UCBaseUrl}organizations/${org_id}")
				.withExpire(86400);
	}

	@Override
	protected String getResourceUri() {
		return null;
	}

	@Override
	public long getSubNodeAmount(long orgId) {
		// Counts every path row starting with #orgId#, which covers all synced nodes of the org.
		return mOrgNodeExtendDao.getSubCountByOrgId(orgId);
	}

	@Override
	public long getUserAmount(long orgId) {
		long amount = 0L;
		// A user counts if it belongs to the org and has no node, node 0, or a node in this org's
		// path table; both ? placeholders take orgId.
		String whereGetUserAmountSql = " (org__node_id is null OR org__node_id = 0 "
				+ "OR org__node_id in " + "(select node_id from "
				+ OrgNodeExtendDao.TABLE_NAME + " where org_id = ?)) " + "AND org__org_id = ?";
		try {
			Cursor cursor = DbManager
					.instance()
					.getDb()
					.query(new UserIncrementCacheDao().getCacheTableName(),
							new String[] { "count(*)" }, whereGetUserAmountSql,
							new String[] { String.valueOf(orgId), String.valueOf(orgId) }, null,
							null, null);
			try {
				if (cursor != null)
					amount = cursor.moveToNext() ? cursor.getLong(0) : 0L;
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			// Failures are logged, and the count stays 0.
			Logger.w(TAG, e.getMessage());
		}
		return amount;
	}

	@Override
	public Organization get(long orgId) throws DaoException {
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("org_id", orgId);
		return get(vars);
	}
}
