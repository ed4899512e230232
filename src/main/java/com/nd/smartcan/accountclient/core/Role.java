package com.nd.smartcan.accountclient.core;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 用户角色信息实体类
 * 
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public final class Role implements Serializable {
    /**
     * Changing this value breaks deserialization of instances serialized before.
     */
    private static final long serialVersionUID = 790284507219749162L;

    /**
     * The JSON key is fixed by the annotation, so renaming the field leaves the wire name role_id
     * unchanged.
     */
    @JsonProperty("role_id")
    private long role_id;

    @JsonProperty("role_name")
    private String role_name;

    /**
     * realm and remarks may be null and are then left out of the JSON by NON_NULL.
     */
    @JsonProperty("realm")
    private String realm;

    /**
     * An absent auth_extra leaves 0. NON_NULL only drops null references, so this int is always
     * written.
     */
    @JsonProperty("auth_extra")
    private int authExtra;

    @JsonProperty("remarks")
    private String remarks;
    
    /**
     * 获取角色ID
     * 
     * @return role ID
     */
    public long getRoleId() {
        return role_id;
    }

    /**
     * 设置角色ID
     * 
     * @param role_id
     *            角色ID
     */
    public void setRoleId(long role_id) {
        this.role_id = role_id;
    }

    /**
     * 获取角色名称
     * 
     * @return role name
     */
    public String getRoleName() {
        return role_name;
    }

    /**
     * 设置角色名称
     * 
     * @param role_name
     *            角色名称
     */
    public void setRoleName(String role_name) {
        this.role_name = role_name;
    }

    /**
     * 获取领域字段信息
     * 
     * @return realm info
     */
    public String getRealm() {
        return realm;
    }

    /**
     * 设置领域字段信息
     * 
     * @param realm
     *            领域字段信息
     */
    public void setRealm(String realm) {
        this.realm = realm;
    }

    /**
     * 获取角色扩展信息
     * 
     * @return 角色扩展信息
     */
    public int getAuthExtra() {
        return authExtra;
    }

    /**
     * 设置角色扩展信息
     * 
     * @param authExtra
     *            角色扩展信息
     */
    public void setAuthExtra(int authExtra) {
        this.authExtra = authExtra;
    }

    /**
     * 获取角色描述信息
     * 
     * @return 角色描述信息
     */
    public String getRemarks() {
        return remarks;
    }

    /**
     * 设置角色描述信息
     * 
     * @param remarks
     *            角色描述信息
     */
    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

}
