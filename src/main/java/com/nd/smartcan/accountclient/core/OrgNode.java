package com.nd.smartcan.accountclient.core;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nd.smartcan.accountclient.dao.OrganizationCacheDao;
import com.nd.smartcan.accountclient.dao.UCDaoFactory;
import com.nd.smartcan.frame.exception.DaoException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 组织结点类
 * 
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public final class OrgNode implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1815022662918060353L;

    /**
     * 父组织结点ID
     */
    @JsonProperty("parent_id")
    private long parentId;
    
    /**
     * 组织结点ID
     */
    @JsonProperty("node_id")
    private long nodeId;
    
    /**
     * 组织结点名称
     */
    @JsonProperty("node_name")
    private String nodeName;

    /**
     * 组织所属组织ID
     */
    @JsonProperty("org_id")
    private long orgId;

    /**
     * 扩展信息
     */
    @JsonProperty("org_exinfo")
    private Map<String, Object> orgExinfo = new HashMap<String, Object>();

    /**
     * Ignored as a field, yet filled and emitted through the any-setter and any-getter below.
     * Unknown JSON keys land here and are written back as top-level keys, not nested under a name.
     */
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    /**
     * 用户数
     */
    @JsonProperty("user_amount")
    private long userAmount;

    /**
     * @return 父组织结点ID
     */
    @JsonProperty("parent_id")
    public long getParentId() {
        return parentId;
    }

    /**
     * @param parentId 父组织结点ID
     */
    @JsonProperty("parent_id")
    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    /**
     * @return 组织结点ID
     */
    @JsonProperty("node_id")
    public long getNodeId() {
        return nodeId;
    }

    /**
     * @param nodeId 组织结点ID
     */
    @JsonProperty("node_id")
    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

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
     * @return 组织结点名称
     */
    @JsonProperty("node_name")
    public String getNodeName() {
        return nodeName;
    }

    /**
     * @param nodeName 组织结点名称
     */
    @JsonProperty("node_name")
    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    /**
     * 获取扩展信息
     * @return 扩展信息
     */
    @JsonProperty("org_exinfo")
    public Map<String, Object> getOrgExinfo() {
        // Returns the field itself, not a copy, so callers edit this node's extension data in
        // place. There is no setter, and the map starts empty.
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
     * 获取父结点信息
     * 
     * @return 父组织结点信息实例
     * @throws DaoException
     *             数据层异常
     */
    public OrgNode getParentNode() throws DaoException {
        // A new DAO is obtained from the factory on every call. The lookup uses both orgId and
        // parentId, so both must be set.
        return UCDaoFactory.getInstance().newOrgNodeDao().get(orgId, parentId);
    }
    
    /**
     * 获取组织下的子结点列表
     *
     * @param offset 偏移基数
     * @param limit 每页条数
     * @return 组织下的子结点列表
     * @throws DaoException
     *             数据层异常
     */
    public List<OrgNode> getSubOrgNodes(int offset, int limit) throws DaoException {
        // Scoped by this node's nodeId, whereas Organization passes 0 in the same position.
        return UCDaoFactory.getInstance().newOrgNodeDao().list(orgId, nodeId, limit, offset / limit);
    }

    /**
     * 获取组织下的用户列表
     * 
     * @param offset 偏移基数
     * @param limit 每页条数
     * @return 组织下的用户列表
     * @throws DaoException
     *             数据层异常
     */
    public List<User> getUsers(int offset, int limit) throws DaoException {
        return UCDaoFactory.getInstance().newUserDao().list(orgId, nodeId, limit, offset / limit);
    }

    /**
     * 在组织下搜索结点列表
     * 
     * @param keyword 关键字
     * @param offset 偏移基数
     * @param limit 每页条数
     * @return 过滤后的组织结点信息列表
     * @throws DaoException
     *             数据层异常
     */
    public List<OrgNode> searchOrgNodes(String keyword, int offset, int limit) throws DaoException {
        return UCDaoFactory.getInstance().newOrgNodeDao().search(keyword, orgId, nodeId, limit, offset / limit);
    }

    /**
     * 在组织下搜索用户列表
     * 
     * @param keyword 关键字
     * @param offset 偏移基数
     * @param limit 每页条数
     * @return 过滤后的用户信息列表
     * @throws DaoException
     *             数据层异常
     */
    public List<User> searchUsers(String keyword, int offset, int limit) throws DaoException {
        return UCDaoFactory.getInstance().newUserDao().search(keyword, orgId, nodeId, limit, offset / limit);
    }
    
    /**
     * 根据组织ID获取该组织的完整详细信息
     * @return 组织信息实例
     * @throws DaoException 数据层访问异常
     */
    public Organization getOrgnization() throws DaoException{
        // Constructed directly rather than obtained from UCDaoFactory like the other lookups here.
        return new OrganizationCacheDao().get(orgId);
    }

    /**
     * 获取组织机构结点下的子节点的个数
     * @return 子节点个数
     * @throws DaoException 数据层访问异常
     */
    public long getSubNodeAmount() throws DaoException {
        // Counts per node through the node DAO, while Organization counts by orgId alone through
        // the organization DAO.
        return UCDaoFactory.getInstance().newOrgNodeDao().getSubNodeAmount(orgId, nodeId);
    }

    /**
     * 获取当前结点下的用户个数.
     *
     * @return 该组织机构节点下的用户个数
     */
    @JsonProperty(value = "user_amount")
    public long getUserAmount() {
        return userAmount;
    }

    /**
     * 设置该组织机构结点下的用户个数.
     *
     * @param userAmount 该组织机构结点下的用户个数
     */
    @JsonProperty(value = "user_amount")
    public void setUserAmount(long userAmount) {
        this.userAmount = userAmount;
    }

    /**
     * 通过数据层获取当前结点下的用户个数.
     *
     * @return 该组织机构结点下的用户个数
     * @throws DaoException 数据层访问异常
     */
    @JsonIgnore
    public long getUserAmountForDao() throws DaoException {
        // Marked ignored so that serializing a node does not call the DAO. The stored user_amount
        // and this live count can differ.
        return UCDaoFactory.getInstance().newOrgNodeDao().getUserAmount(orgId, nodeId);
    }

}
