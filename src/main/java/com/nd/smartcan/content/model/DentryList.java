package com.nd.smartcan.content.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of dentries, as the service lists them.
 */
public class DentryList {

    @JsonProperty("items")
    private List<Dentry> mItems;

    @JsonProperty("items")
    public List<Dentry> getItems() {
        return mItems;
    }
}
