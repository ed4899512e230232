package com.nd.smartcan.content.model;

import org.json.JSONObject;

/**
 * What an upload sends beside the file: the days the dentry is kept (0: for ever), its meta and
 * its extension info.
 */
public class ExtendUploadData {

    private int mExpireDays;
    private JSONObject mMetaJson;
    private JSONObject mInfoJson;

    public int getExpireDays() {
        return mExpireDays;
    }

    public void setExpireDays(int expireDays) {
        mExpireDays = expireDays;
    }

    public JSONObject getMetaJson() {
        return mMetaJson;
    }

    public void setMetaJson(JSONObject metaJson) {
        mMetaJson = metaJson;
    }

    public JSONObject getInfoJson() {
        return mInfoJson;
    }

    public void setInfoJson(JSONObject infoJson) {
        mInfoJson = infoJson;
    }
}
