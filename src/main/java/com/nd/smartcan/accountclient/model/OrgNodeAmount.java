package com.nd.smartcan.accountclient.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 节点数量：{"node_amount":n}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class OrgNodeAmount {

    @JsonProperty("node_amount")
    private long nodeAmount;

    public long getNodeAmount() {
        return nodeAmount;
    }
}
