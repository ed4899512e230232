/*
 * Relays package-installed broadcasts to one listener kept in a static field.
 * InitBackgroundService sets that listener in onCreate and clears it in onDestroy. When no
 * listener is set, or the data string is empty, the broadcast is only logged.
 */
package com.nd.pad.icr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.LogTag;

/**
 * 应用安装广播接收器
 */

public class AppInstallReceiver extends BroadcastReceiver {

    private static PackageAddedListener listener;

    public interface PackageAddedListener{
        public void onPackageAdded(String pkgInfo);
    }

    public AppInstallReceiver() {

    }

    public static void setListener(PackageAddedListener l){
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            // For ACTION_PACKAGE_ADDED the data is a package: URI, so this string has a scheme
            // prefix in front of the package name.
            String packageName = intent.getDataString();
            IcrLog.logTaggedDebug("接收安装广播 packageName" + packageName, LogTag.APP_INIT);
            if(!TextUtils.isEmpty(packageName) && listener != null){
                listener.onPackageAdded(packageName);
            }
        }
    }
}
