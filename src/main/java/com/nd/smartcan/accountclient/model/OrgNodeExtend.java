package com.nd.smartcan.accountclient.model;

/**
 * 节点附加信息：节点所在的路径 "#orgId#nodeId#...#nodeId"
 */
public final class OrgNodeExtend {

    private final long nodeId;
    private final long orgId;
    private final String path;

    public OrgNodeExtend(long nodeId, long orgId, String path) {
        this.nodeId = nodeId;
        this.orgId = orgId;
        this.path = path;
    }

    public long getNodeId() {
        return nodeId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getPath() {
        return path;
    }
}
