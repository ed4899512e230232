package com.nd.pad.icr.model.playerevent.vote;

/**
 * 投票回调中的用户数据
 */
public class Vote {
}
