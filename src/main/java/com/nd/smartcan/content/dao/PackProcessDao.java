/*
 * Queries pack progress for a directory entry by building a dentries action URL from a session
 * plus either a dentry ID or a path, then fetching it as a PackProcess through the inherited REST
 * get.
 */
package com.nd.smartcan.content.dao;

import android.net.Uri;
import android.text.TextUtils;

import com.nd.smartcan.content.model.PackProcess;
import com.nd.smartcan.frame.dao.RestDao;
import com.nd.smartcan.frame.exception.DaoException;

import java.util.UUID;

/**
 * 打包进度Web REST DAO
 * 
 */
public final class PackProcessDao extends RestDao<PackProcess> {

	private static final String LOG_NULL_SESSION = "session为空";
	private static final String LOG_NULL_DENTRY_ID = "dentry_id为空";

	@Override
	protected String getResourceUri() {
		return "${CSBaseUrl}dentries";
	}

	/**
	 * 查询打包进度
	 * 
	 * @param dentryId 目录项ID，为空时使用path
	 * @param session 会话
	 * @param path 路径
	 * @return 打包进度
	 */
	public final PackProcess getPackProcess(UUID dentryId, UUID session,
			String path) throws DaoException {
		if (session == null) {
			throw new DaoException(1000, LOG_NULL_SESSION);
		}
		// Session is checked first; after that, either a dentryId or a non-empty path is enough.
		if (dentryId == null && TextUtils.isEmpty(path)) {
			throw new DaoException(1000,
					"dentryId和path不能都为空");
		}

		String queryString = "/actions/pack/process?&session=" + session;
		if (dentryId != null) {
			queryString += "&dentryId=" + dentryId;
		} else {
			// dentryId wins when both are given; with only path "a b" the query becomes
			// "/actions/pack/process?&session=<session>&path=a%20b".
			queryString += "&path=" + Uri.encode(path);
		}

		return get(getResourceUri() + queryString, null,
				PackProcess.class);
	}
}
