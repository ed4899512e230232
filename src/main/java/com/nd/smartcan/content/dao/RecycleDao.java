/*
 * Wraps the recycle bin endpoints of the content service: listing recycled entries under a dentry
 * ID or path with optional filter, limit and order, restoring or permanently deleting given
 * entries, and emptying the bin. Each method validates its arguments first, throwing DaoException
 * with code 1000 before any request, then builds a query on the recycle resource URI and calls the
 * inherited get, patch or post. Every request carries the session as a query parameter.
 */
package com.nd.smartcan.content.dao;

import android.text.TextUtils;

import com.nd.smartcan.content.model.Dentry;
import com.nd.smartcan.content.model.DentryList;
import com.nd.smartcan.frame.dao.RestDao;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 回收站Dao
 */
public class RecycleDao extends RestDao<Dentry> {

    private static final String LOG_NULL_SESSION = "session为空";

    @Override
    protected final String getResourceUri() {
        return "${CSBaseUrl}recycle";
    }

    /**
     * 获取回收站目录项
     * 
     * @param dentry 目录项，提供dentryId或path
     * @param filter 过滤条件
     * @param limit 数量上限，不大于0时不限制
     * @param orderby 排序条件
     * @param session 会话
     * @return 目录项列表
     * @throws DaoException
     */
    public final DentryList list(Dentry dentry, String filter, int limit, String orderby, UUID session)
            throws DaoException {
        if (dentry == null) {
            throw new DaoException(1000, "dentry为空");
        }
        if (session == null) {
            throw new DaoException(1000, LOG_NULL_SESSION);
        }

        // Later parameters are appended as "&name=value", so the dentryId or path branch must run
        // first to fill the slot right after "?".
        StringBuffer sbQuery = new StringBuffer("?");
        String path = dentry.getPath();
        UUID dentryId = dentry.getDentryId();

        if (dentryId != null) {
            sbQuery.append("dentryId=");
            sbQuery.append(dentryId);
        } else {
            // dentryId takes precedence; path is only checked and used when no ID is given.
            if (TextUtils.isEmpty(path)) {
                throw new DaoException(1000,
                        "dentryId和path二选一," + "不可全为空");
            }
            // 对path进行Encoder
            String pathEncoder = null;
            try {
                // URLEncoder does form encoding: path "/docs/a b" becomes "%2Fdocs%2Fa+b", and
                // with limit 20 and no filter or orderby the query is
                // "?path=%2Fdocs%2Fa+b&$limit=20&session=<session>".
                pathEncoder = URLEncoder.encode(dentry.getPath(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new DaoException(1000, "URLEncoder.encode, " + e.getMessage());
            }
            sbQuery.append("path=");
            sbQuery.append(pathEncoder);
        }

        // query string condition
        if (!TextUtils.isEmpty(filter)) {
            try {
                sbQuery.append("&$filter=");
                sbQuery.append(URLEncoder.encode(filter, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new DaoException(1000, "URLEncoder.encode, " + e.getMessage());
            }
        }
        // A zero or negative limit omits the parameter entirely.
        if (limit > 0) {
            sbQuery.append("&$limit=");
            sbQuery.append(limit);
        }
        if (!TextUtils.isEmpty(orderby)) {
            try {
                sbQuery.append("&$orderby=");
                sbQuery.append(URLEncoder.encode(orderby, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new DaoException(1000, "URLEncoder.encode, " + e.getMessage());
            }
        }

        sbQuery.append("&session=").append(session);

        DentryList ret = get(getResourceUri() + sbQuery.toString(), null, DentryList.class);

        return ret;
    }

    /**
     * @param dentryIds List<UUID>
     *             列表回收 Id集合
     * @param session 当前操作的目录的session
     * @throws DaoException
     */
    public final void restore(List<UUID> dentryIds, UUID session) throws DaoException {
        if (dentryIds == null) {
            throw new DaoException(1000, "dentry_ids为空");
        }
        // Every element is checked before the session, so a null ID is reported even when the
        // session is also null; an empty list passes.
        for (int i = 0; i < dentryIds.size(); i++) {
            if (dentryIds.get(i) == null) {
                throw new DaoException(1000, "dentry_id为空");
            }
        }
        if (session == null) {
            throw new DaoException(1000, LOG_NULL_SESSION);
        }

        Map<String, List<UUID>> dentryIdsMap = new HashMap<String, List<UUID>>();
        // The IDs go in the PATCH body under the key "dentry_ids"; restore and delete differ only
        // in the action segment of the URL.
        dentryIdsMap.put("dentry_ids", dentryIds);

        StringBuffer sbQuery = new StringBuffer("/actions");
        sbQuery.append("/restore?session=");
        sbQuery.append(session);

        patch(getResourceUri() + sbQuery.toString(), dentryIdsMap, null, String.class);
    }

    /**
     * @param dentryIds List<UUID>
     *             列表回收 Id集合
     * @param session 当前操作的目录的session
     * @throws DaoException
     */
    public final void delete(List<UUID> dentryIds, UUID session) throws DaoException {
        if (dentryIds == null) {
            throw new DaoException(1000, "dentry_ids为空");
        }
        for (int i = 0; i < dentryIds.size(); i++) {
            if (dentryIds.get(i) == null) {
                throw new DaoException(1000, "dentry_id为空");
            }
        }
        if (session == null) {
            throw new DaoException(1000, LOG_NULL_SESSION);
        }

        Map<String, List<UUID>> dentryIdsMap = new HashMap<String, List<UUID>>();
        dentryIdsMap.put("dentry_ids", dentryIds);

        StringBuffer sbQuery = new StringBuffer("/actions");
        sbQuery.append("/delete?session=");
        sbQuery.append(session);

        // Same request shape as restore, aimed at the delete action.
        patch(getResourceUri() + sbQuery.toString(), dentryIdsMap, null, String.class);
    }

    /**
     * 清空回收站
     * 
     * @param session 当前操作的目录的session
     * @throws DaoException
     */
    public final void flush(UUID session) throws DaoException {
        if (session == null) {
            throw new DaoException(1000, LOG_NULL_SESSION);
        }
        StringBuffer sbQuery = new StringBuffer("/actions");
        sbQuery.append("/flush?session=");
        sbQuery.append(session);

        // Flush sends a POST with no body; the session in the URL is its only input.
        post(getResourceUri() + sbQuery.toString(), null, null, String.class);
    }

}
