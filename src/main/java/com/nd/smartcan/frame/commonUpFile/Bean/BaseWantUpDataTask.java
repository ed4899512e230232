/*
 * Describes one upload task through overridable getters for its type, ID, server URL, timeouts,
 * chunk length, strategy and request headers; each default returns null or zero, and setTaskId
 * stores nothing, so a subclass must override them to carry real values.
 */
package com.nd.smartcan.frame.commonUpFile.Bean;

import com.nd.smartcan.frame.commonUpFile.IUpFileStrategy;

import java.util.Map;

public abstract class BaseWantUpDataTask {

    /**
     * CommonUpFileServiceManager.startTask applies a connection timeout only when this value is
     * above zero.
     */
    private long mConnectionTimeOut; //链接超时时间设置

    public String getTaskType() { // 获取任务类型
        return null;
    }

    public String getTaskId() {
        return null;
    }

    public void setTaskId(String taskId) {
    }

    public String getUpLoadFileServerurl() {
        return null;
    }

    public long getConnectionTimeOut() {
        return mConnectionTimeOut;
    }

    public long getReadTimeOut() {
        return 0L;
    }

    /**
     * 获取上传的分块文件大小
     *
     * @return
     */
    public int getTrunkUpLoadLength() {
        return 0;
    }

    public IUpFileStrategy getUpFileStrategy() {
        return null;
    }

    public Map<String, String> getRequestHeadParams() {
        return null;
    }

}
