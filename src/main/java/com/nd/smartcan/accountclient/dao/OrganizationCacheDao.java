/*
 * Serves one organization and its node and user counts from the remote user-center API, with
 * caching left to the CacheDao base class. Each method puts org_id into a vars map that fills the
 * ${org_id} placeholder of its API template.
 */
package com.nd.smartcan.accountclient.dao;

import com.nd.smartcan.accountclient.core.Organization;
import com.nd.smartcan.accountclient.model.OrgNodeAmount;
import com.nd.smartcan.accountclient.model.UserAmount;
import com.nd.smartcan.frame.dao.CacheDao;
import com.nd.smartcan.frame.exception.DaoException;
import com.nd.smartcan.frame.model.DataSourceDefine;

import java.util.HashMap;
import java.util.Map;

/**
 * 组织机构数据缓存提供者
 *
 */
public final class OrganizationCacheDao extends CacheDao<Organization> implements OrganizationDao {
	
    @Override
    protected DataSourceDefine getDefaultDetailDefine() {
        // Detail rows are keyed by org_id, with expiry value 86400.
        return super.getDefaultDetailDefine().
        		withApi("${UCBaseUrl}organizations/${org_id}")
                .withKeyField("org_id")
                .withExpire(86400);
    }

    @Override
    protected String getResourceUri() {
        return null;
    }

    @Override
    public long getSubNodeAmount(long orgId) throws DaoException {
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("org_id", orgId);
        // The count response is mapped onto OrgNodeAmount, and its node amount is returned.
        OrgNodeAmount userAmount = get("${UCBaseUrl}organizations/${org_id}/nodes/actions/count", vars,
                OrgNodeAmount.class);
        return userAmount.getNodeAmount();
    }

    @Override
    public long getUserAmount(long orgId) throws DaoException {
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("org_id", orgId);
        UserAmount userAmount = get("${UCBaseUrl}organizations/${org_id}/users/actions/count", vars,
                UserAmount.class);
        return userAmount.getUserAmount();
    }

    @Override
    public Organization get(long orgId) throws DaoException {
        Map<String, Object> vars = new HashMap<String, Object>();
        vars.put("org_id", orgId);
        // Resolved through the detail define above.
        return get(vars);
    }
}
