/*
 * Application class that sets up crash reporting, logging, storage folders, image loading and an
 * EventBus subscriber when the process starts, and serves as the default uncaught exception
 * handler. onCreate saves the previous handler before installing itself, so uncaughtException can
 * log a crash and then pass it on. The static instance and the hasInit flag are shared state that
 * other code reads through getAppContext and getHasInit. onTerminate undoes the EventBus
 * registration and removes two ObjectStore entries.
 */
package com.nd.pad.icr;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.nd.pad.store.ObjectStore;
import com.nd.pad.icr.model.StoragePaths;
import com.nd.pad.icr.utils.AppUtils;
import com.nd.pad.icr.utils.DeviceStateBarManager;
import com.nd.pad.icr.utils.ImageLoaderHelper;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.log.EventExceptionLogger;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.smartcan.frame.AppDelegate;
import com.tencent.bugly.crashreport.CrashReport;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.slf4j.Logger;

public class AppApplication extends Application implements Thread.UncaughtExceptionHandler {

    private static AppApplication instance;

    @Override
    public void onCreate() {

        super.onCreate();

        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);

        // Logs the name of each running process the system reports; a null list is skipped.
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
                am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                IcrLog.logTaggedDebug("processName :" + info.processName, new LogTag[]{LogTag.APP_INIT});
            }
        }

        // The previous handler must be captured before it is replaced, since uncaughtException
        // hands every crash on to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        new AppDelegate(this);
        // getAppContext returns null until this line has run.
        instance = this;
        StoragePaths.createAppDirectories(this);
        ImageLoaderHelper.initImageLoader(this);
        // An update process writes to its own log file instead of the usual one.
        if (AppUtils.isUpdateProcess(this)) {
            IcrLog.useUpdateLogFile();
        }
        boolean enableDebugLog = true;
        IcrLog.setIsDebugLogOpen(enableDebugLog);
        // Kept in a field so onTerminate can unregister this same object.
        eventSubscriber = new EventExceptionLogger();
        EventBus.getDefault().register(eventSubscriber);
        IcrLog.logTaggedDebug("app on create, current process:" +
                android.os.Process.myPid(), new LogTag[]{LogTag.APP_INIT});
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            IcrLog.logTaggedDebug("package name:" + getPackageName() + ", version = " +
                    (packageInfo == null ? "unknown" : (packageInfo.versionName + " " +
                            packageInfo.versionCode)), new LogTag[]{LogTag.APP_INIT});
        } catch (PackageManager.NameNotFoundException ignored) {

        }
    }

    @Override
    public void onTerminate() {

        super.onTerminate();
        // Drops the objects stored under these two keys, so the store no longer returns them.
        ObjectStore.getInstance().remove("network");
        ObjectStore.getInstance().remove("persistence");
        IcrLog.logTaggedDebug("Application terminated.", new LogTag[]{LogTag.APP_EXIT});
        EventBus.getDefault().unregister(eventSubscriber);
    }

    public static AppApplication getAppContext() {

        return instance;
    }

    public boolean getHasInit() {
        return hasInit;
    }

    public void setHasInit() {
        hasInit = true;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        IcrLog.logTaggedError("uncaughtException", null, new LogTag[]{LogTag.APP_EXIT});
        // Re-enables the status bar through DeviceStateBarManager before the crash is passed on.
        DeviceStateBarManager.allowStateBar();

        Logger crashLogger = IcrLog.getCrashLogger();
        // Restarts the crash logger's appender if it is missing, so the stack trace below gets
        // written.
        IcrLog.restartAppenderIfMissing(crashLogger);
        crashLogger.error(Log.getStackTraceString(ex));

        // Handing the crash to the saved handler keeps the platform's normal crash behaviour after
        // logging.
        defaultHandler.uncaughtException(thread, ex);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so classes from secondary dex files
        // can load.
        MultiDex.install(base);
    }

    private Thread.UncaughtExceptionHandler defaultHandler;

    private EventExceptionLogger eventSubscriber;

    /**
     * Set only through setHasInit and never reset in this class.
     */
    private boolean hasInit;
}
