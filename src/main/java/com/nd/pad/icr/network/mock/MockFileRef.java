/*
 * Values of size other than 0, 1 and 2 are only logged by MockNetworkSubscriber.
 */
package com.nd.pad.icr.network.mock;

/**
 * 调试界面发出的模拟网络事件：size 0连接、1断开、2拥塞
 */
public class MockFileRef {
    public String path;
    public int size;
}
