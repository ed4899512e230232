package com.nd.smartcan.accountclient.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 用户数量：{"user_amount":n}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class UserAmount {

    @JsonProperty("user_amount")
    private long userAmount;

    public long getUserAmount() {
        return userAmount;
    }
}
