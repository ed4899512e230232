/*
 * Serves organization nodes straight from the remote user-center API, with caching left to the
 * CacheDao base class. There are two list sources. The default one pages through a node's
 * children, and a search source, built on first use, pages through name matches under a node. Each
 * OrgNodeDao method puts its long ids into a vars map whose keys fill the ${...} placeholders of
 * an API template, then passes the map to the base get or list calls. Counts come from separate
 * count endpoints and are read out of OrgNodeAmount and UserAmount responses.
 */
package com.nd.smartcan.accountclient.dao;

import com.nd.smartcan.accountclient.core.OrgNode;
import com.nd.smartcan.accountclient.model.OrgNodeAmount;
import com.nd.smartcan.accountclient.model.UserAmount;
import com.nd.smartcan.frame.dao.CacheDao;
import com.nd.smartcan.frame.dao.CacheDefine.ListDataLayer;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织机构节点缓存提供者
 */
public final class OrgNodeCacheDao extends CacheDao<OrgNode> implements OrgNodeDao {

    /**
     * Search data layer, created on the first call to getSearchListDataLayer and reused after
     * that.
     */
    private ListDataLayer mSearchListDataLayer;

    @Override
    protected DataSourceDefine getDefaultListDefine() {
        // The default list pages through a node's children, where ${__start} and ${__count} are
        // paging placeholders; rows are keyed and sorted by node_id, with expiry value 86400.
        return super.getDefaultListDefine().
        		withApi("${UCBaseUrl}organizations/${org_id}/orgnodes/${node_id}/childnodeamounts?$offset=${__start}&$limit=${__count}")
                .withKeyField("node_id")
                .withSortField("node_id")
                .withExpire(86400);
    }

    @Override
    protected DataSourceDefine getDefaultDetailDefine() {
        return super.getDefaultDetailDefine().
        		withApi("${UCBaseUrl}organizations/${org_id}/orgnodes/${node_id}")
                .withKeyField("node_id")
                .withExpire(86400);
    }

    @Override
    protected String getResourceUri() {
        return null;
    }

    /**
     * 获取指定节点的下级节点数量
     *
     * @param orgId  组织机构ID
     * @param nodeId 组织机构节点ID
     * @return 下级节点数量
     * @throws DaoException 网络异常、认证异常
     */
    @Override
    public long getSubNodeAmount(long orgId, long nodeId) throws DaoException {
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("org_id", orgId);
        vars.put("node_id", nodeId);
        // The template is filled from vars, so org 5 and node 9 request
        // organizations/5/orgnodes/9/nodes/actions/count under the base URL.
        OrgNodeAmount userAmount = get("${UCBaseUrl}organizations/${org_id}/orgnodes/${node_id}/nodes/actions/count", vars,
                OrgNodeAmount.class);
        return userAmount.getNodeAmount();
    }

    /**
     * 获取指定节点下面的用户数量
     *
     * @param orgId  组织机构ID
     * @param nodeId 组织机构节点ID
     * @return 下级用户数量
     * @throws DaoException 网络异常、认证异常
     */
    @Override
    public long getUserAmount(long orgId, long nodeId) throws DaoException {
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("org_id", orgId);
        vars.put("node_id", nodeId);
        UserAmount userAmount = get("${UCBaseUrl}organizations/${org_id}/orgnodes/${node_id}/users/actions/count", vars,
                UserAmount.class);
        return userAmount.getUserAmount();
    }

    public ListDataLayer getSearchListDataLayer() {
        if (mSearchListDataLayer == null) {
            // Same paging, key and expiry as the default list, but this uses the search endpoint
            // and needs node_name in vars.
            DataSourceDefine ds = newListDefine().
            		withApi("${UCBaseUrl}organizations/${org_id}/orgnodes/${node_id}/actions/search?name=${node_name}&$offset=${__start}&$limit=${__count}")
                    .withKeyField("node_id")
                    .withSortField("node_id")
                    .withExpire(86400);

            mSearchListDataLayer = newListDataLayer(ds);
        }
        return mSearchListDataLayer;
    }

    public List<OrgNode> search(Map<String, Object> vars, boolean isRefresh) throws DaoException {
        // Unlike list(vars, ...), this goes through the search layer, so the search endpoint and
        // its own data layer are used.
        return list(getSearchListDataLayer(), vars, isRefresh);
    }

    @Override
    public List<OrgNode> list(long orgId, long parentNodeId, int size, int page) throws DaoException {
        Map<String, Object> vars = new HashMap<String, Object>();
        // The map supplies __count and __page; the __start placeholder of the template is not set
        // here.
        vars.put("__count", size);
        vars.put("__page", page);
        vars.put("org_id", orgId);
        vars.put("node_id", parentNodeId);
        return list(vars, false);
    }

    @Override
    public List<OrgNode> search(String name, long orgId, long parentNodeId, int size, int page) throws DaoException {
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("__count", size);
        vars.put("__page", page);
        vars.put("org_id", orgId);
        vars.put("node_id", parentNodeId);
        // The name is URL-encoded because it is spliced into the query string of the search URL.
        vars.put("node_name", URLEncoder.encode(name));
        return search(vars, false);
    }

    @Override
    public OrgNode get(long orgId, long nodeId) throws DaoException {
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("org_id", orgId);
        vars.put("node_id", nodeId);
        return get(vars);
    }

	@Override
	public void triggerSynchronize(long orgId) {
		// no-op
	}
}
