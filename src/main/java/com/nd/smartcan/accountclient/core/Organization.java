/*
 * Holds an organization's id, name, extension map and any unmapped JSON fields, and hands every
 * listing, search and count to DAOs taken from the UCDaoFactory singleton. The paged methods turn
 * offset and limit into a page index by integer division and pass 0 as the node id, where OrgNode
 * passes its own node id. triggerSynchronize and setLocal change state shared through the factory:
 * the local-mode flag and a synchronized flag. That synchronized flag is recomputed from
 * hadSynchronize, which needs both the node and user increment caches to report a sync for this
 * org.
 */
package com.nd.smartcan.accountclient.core;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nd.smartcan.accountclient.dao.OrgNodeIncrementCacheDao;
import com.nd.smartcan.accountclient.dao.UCDaoFactory;
import com.nd.smartcan.accountclient.dao.UserIncrementCacheDao;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织实体定义类
 * 
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "org_id", "org_name", "org_exinfo" })
public final class Organization implements Serializable {

    private static final long serialVersionUID = -3002472587346708442L;

    /**
     * 组织ID
     */
    @JsonProperty("org_id")
    private long orgId;

    /**
     * 组织名称
     */
    @JsonProperty("org_name")
    private String mstrOrgName;

    /**
     * 扩展信息
     */
    @JsonProperty("org_exinfo")
    private Map<String, Object> orgExinfo = new HashMap<String, Object>();

    // Fills through the any-setter with JSON fields that have no mapped property, and the
    // any-getter writes them back flattened beside the named fields; the map itself is never
    // written as a property.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * @return 组织ID
     */
    @JsonProperty("org_id")
    public long getOrgId() {
        return orgId;
    }

    /**
     * @param orgId 组织ID
     */
    @JsonProperty("org_id")
    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /**
     * @return 组织名称
     */
    @JsonProperty("org_name")
    public String getOrgName() {
        return mstrOrgName;
    }

    /**
     * @param orgName 组织名称
     */
    @JsonProperty("org_name")
    public void setOrgName(String orgName) {
        this.mstrOrgName = orgName;
    }

    /**
     * 获取扩展信息
     * @return 扩展信息
     */
    @JsonProperty(value = "org_exinfo")
    public Map<String, Object> getOrgExinfo() {
        return orgExinfo;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    /**
     * 获取组织下的子结点列表
     *
     * @param offset 偏移基数
     * @param limit 每页条数
     * @return 目标组织下的子结点列表
     * @throws DaoException
     *             数据层异常
     */
    public List<OrgNode> getSubOrgNodes(int offset, int limit) throws DaoException {
        // The page index is offset / limit in integer division, so offset 45 with limit 20 asks
        // for page 2 and an offset that is not a multiple of limit rounds down; limit 0 throws
        // ArithmeticException.
        return UCDaoFactory.getInstance().newOrgNodeDao().list(orgId, 0, limit, offset / limit);
    }

    /**
     * 获取该组下的用户列表
     * 
     * @param offset 偏移基数
     * @param limit 每页条数
     * @return 该组下的用户列表
     * @throws DaoException
     *             数据层异常
     */
    public List<User> getUsers(int offset, int limit) throws DaoException {
        // Same paging as getSubOrgNodes, with node id 0 and page offset / limit.
        return UCDaoFactory.getInstance().newUserDao().list(orgId, 0, limit, offset / limit);
    }

    /**
     * 在组织机构下搜索结点列表.
     * 
     * @param keyword 关键字
     * @param offset 偏移基数
     * @param limit 每页条数
     * @return 过滤后的组织结点信息列表
     * @throws DaoException
     *             数据层异常
     */
    public List<OrgNode> searchOrgNodes(String keyword, int offset, int limit) throws DaoException {
        // The keyword is passed through unchanged, along with the org id, node id 0 and the page
        // from offset / limit.
        return UCDaoFactory.getInstance().newOrgNodeDao().search(keyword, orgId, 0, limit, offset / limit);
    }

    /**
     * 搜索组织机构下的用户列表.
     * 
     * @param keyword 关键字
     * @param offset 偏移基数
     * @param limit 每页条数
     * @return 过滤后的用户列表
     * @throws DaoException 数据层异常
     */
    public List<User> searchUsers(String keyword, int offset, int limit) throws DaoException {
        return UCDaoFactory.getInstance().newUserDao().search(keyword, orgId, 0, limit, offset / limit);
    }

    /**
     * 获取组织机构下的子结点个数.
     * @return 获取组织机构下的全部子节点个数
     * @throws DaoException 数据访问异常
     */
    public long getSubNodeAmount() throws DaoException {
        // Counts here come from the organization DAO keyed by org id alone, unlike OrgNode, which
        // asks the node DAO with a node id.
        return UCDaoFactory.getInstance().newOrganizationDao().getSubNodeAmount(orgId);
    }

    /**
     * 获取组织下的总用户个数
     *
     * @return 组织下的总用户个数
     * @throws DaoException 数据访问异常
     */
    public long getUserAmount() throws DaoException {
        return UCDaoFactory.getInstance().newOrganizationDao().getUserAmount(orgId);
    }

    /**
     * 本地模式下触发组织结点与用户的同步.
     *
     */
    public void triggerSynchronize() {
        // Does nothing outside local mode.
        if (UCDaoFactory.getInstance().isLocal()) {
            // Nodes are synchronized before users, and both DAOs are requested with the argument
            // true.
            UCDaoFactory.getInstance().newOrgNodeDao(true)
                    .triggerSynchronize(this.orgId);
            // Runs only after the node sync call returns; the factory's synchronized flag is then
            // refreshed from both caches.
            UCDaoFactory.getInstance().newUserDao(true).triggerSynchronize(this.orgId);
            // 同步完毕，更新状态
            UCDaoFactory.getInstance().withSynchronized(hadSynchronize());
        }
    }

    /**
     * 追踪并判断是否有同步过组织机构表和用户表
     * 
     * @return TRUE 组织机构表和用户表同步过，FALSE 组织机构表和用户表没同步过
     */
    public boolean hadSynchronize() {
        // The query map has the single key org_id; the && short-circuits, so the user cache is not
        // consulted when the node cache reports no sync.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("org_id", orgId);
        return new OrgNodeIncrementCacheDao().hadSynchronize(map)
                && new UserIncrementCacheDao().hadSynchronize(map);
    }

    /**
     * 设置是否使用本地离线数据.
     * 
     * @param local 是否使用本地数据, TRUE 是其余为否
     */
    public void setLocal(boolean local) {
        // The local flag is set before the sync check. Switching to false leaves the factory's
        // previous synchronized value untouched.
        UCDaoFactory.getInstance().withLocal(local);
        // 设置为本地时，更新同步状态
        if (local) {
            UCDaoFactory.getInstance().withSynchronized(hadSynchronize());
        }
    }

}
