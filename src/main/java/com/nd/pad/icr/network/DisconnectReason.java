package com.nd.pad.icr.network;

/**
 * 连接解除的原因
 */
public enum DisconnectReason {
}
