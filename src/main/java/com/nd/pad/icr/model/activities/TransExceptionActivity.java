/*
 * Logs a failed transition between two activity types with their codes, using a shorter message
 * when no target activity was found, and then finishes itself.
 */
package com.nd.pad.icr.model.activities;

import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.utils.IcrLog;

/**
 * 转换异常活动
 *
 */
@ActivityDefinition(activityType = ActType.TRANS_EXCEPTION)
public class TransExceptionActivity extends BaseActivity {

    public void onTransitionException(ActType currentActivity, ActType targetActivity,
                                      int currentCode, int targetCode) {
        if (targetActivity == null) {
            IcrLog.logError("活动转换异常：" + currentActivity + "（代码：" + currentCode + "）找不到可跳转的活动");
        } else {
            IcrLog.logError("活动转换异常：" + currentActivity + "（代码：" + currentCode +  "） -> "
                    + targetActivity + "（代码：" + targetCode + "）");
        }
        // Runs after either log branch, so each call ends this activity.
        finish();
    }
}
