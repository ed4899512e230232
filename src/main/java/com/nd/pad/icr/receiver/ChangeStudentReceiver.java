/*
 * Applies a student switch sent by broadcast. With isClear set, it wipes the stored login;
 * otherwise it stores the given user name and password. In both branches, even when nothing was
 * stored, it replies with a CHANGE_STUDENT_CALLBACK broadcast.
 */
package com.nd.pad.icr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.nd.pad.icr.utils.AppUtils;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.LoginPrefs;
import com.nd.pad.icr.utils.StringUtils2;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.pad.vrclass.R;

/**
 * 切换学生广播
 */

public class ChangeStudentReceiver extends BroadcastReceiver {
    public ChangeStudentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent callback = null;
        boolean isClear = intent.getBooleanExtra("isClear", false);
        if(isClear){
            IcrLog.logTaggedDebug("收到清理学生数据的广播", LogTag.DEBUG);
            AppUtils.showToast(context, context.getString(R.string.student_clear));
            LoginPrefs.clearLoginData();
        } else {
            String userName = intent.getStringExtra("userName");
            String userPwd = intent.getStringExtra("userPwd");

            // 密码不写入日志
            IcrLog.logTaggedDebug("收到设置学生数据的广播：userName" + userName + "; userPwd:***", LogTag.DEBUG);
            // Both values must be non-blank. For example, a user name with an empty password
            // stores nothing and shows no toast, yet the callback below is still sent.
            if(StringUtils2.isNotBlank(userName) && StringUtils2.isNotBlank(userPwd)){
                LoginPrefs.setUserName(userName);
                LoginPrefs.setPassword(userPwd);
                AppUtils.showToast(context, context.getString(R.string.student_changed, userName, userPwd));
            }
        }
        callback = new Intent("com.nd.pad.icr.CHANGE_STUDENT_CALLBACK");
        context.sendBroadcast(callback);
    }
}
