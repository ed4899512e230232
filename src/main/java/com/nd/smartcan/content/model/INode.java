package com.nd.smartcan.content.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The stored content a dentry points at; the service keeps one inode per MD5.
 */
public class INode {

    @JsonProperty("md5")
    private String mMd5;

    @JsonProperty("md5")
    public String getMd5() {
        return mMd5;
    }

    @JsonProperty("md5")
    public void setMd5(String md5) {
        mMd5 = md5;
    }
}
