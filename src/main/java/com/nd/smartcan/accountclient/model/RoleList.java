package com.nd.smartcan.accountclient.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nd.smartcan.accountclient.core.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * 角色列表：{"items":[...]}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class RoleList {

    @JsonProperty("items")
    private List<Role> items = new ArrayList<Role>();

    public List<Role> getItems() {
        return items;
    }
}
