package com.nd.pad.icr.model.activities.common;

import com.nd.pad.icr.model.state.ActivityInfo;
import com.nd.pad.icr.model.state.SyncStateResult;

/**
 * Asks for the state of a destination activity to be synced for a source sync event.
 */
public interface SyncCallback {
    /**
     * 请求同步
     * 
     * @param destActivity
     *            目标活动
     * @param sourceSyncId
     *            源事件标识
     * @return 同步结果
     */
    SyncStateResult requestSync(ActivityInfo destActivity, String sourceSyncId);

    void release();
}
