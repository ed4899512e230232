package com.nd.smartcan.datalayer.interfaces;

/**
 * The signed-in member that the data layer keys its data by.
 */
public interface IMember {
    String memberSeq();

    boolean isLogin();

    String getId();
}
