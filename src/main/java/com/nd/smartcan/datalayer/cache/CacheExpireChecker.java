/*
 * Keeps one process-wide set of cache-expiry tasks and runs them on new threads. The private
 * constructor subscribes to the cache-expire notification, so each map that is posted reaches
 * inform, which starts the matching tasks through the CacheProxyInformChecker daemon. registerTask
 * adds or replaces a task and can trigger it at once. triggerAll runs every registered task with
 * the same parameters. The task map is created lazily and is read or written only while the
 * instance lock is held.
 */
package com.nd.smartcan.datalayer.cache;

import android.os.Message;

import com.nd.smartcan.commons.util.language.MapHelper;
import com.nd.smartcan.datalayer.interfaces.ICallbackable;
import com.nd.smartcan.datalayer.tools.ActionCallBack;
import com.nd.smartcan.datalayer.tools.NotificationCenter;

import java.util.HashMap;
import java.util.Map;

public class CacheExpireChecker {

    /**
     * Double-checked locking: the unlocked null check skips the lock once the instance exists, and
     * the second check inside the lock stops two racing threads from both creating one.
     */
    public static CacheExpireChecker getInstance() {
        if (mInstance == null) {
            synchronized (CacheExpireChecker.class) {
                if (mInstance == null) {
                    mInstance = new CacheExpireChecker();
                }
            }
        }

        return mInstance;
    }

    /**
     * Must stay volatile so that a thread passing the unlocked check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile CacheExpireChecker mInstance = null;

    /**
     * Keyed by "apiNs:apiName", so registering a second task for the same API replaces the first.
     * Stays null until the first registration.
     */
    private Map<String, CacheExpireCheckerTask> mTasks = null;

    @SuppressWarnings("rawtypes")
	private CacheExpireChecker() {

        // The notification's result message must carry a Map in obj, because it is cast directly
        // before being handed to inform.
        ICallbackable callBack = new ICallbackable() {
            @Override
            public Object handleCallBack(Message message, Message resultMsg) {

                Map obj = (Map) resultMsg.obj;
                CacheExpireChecker.this.inform(obj);
                return null;
            }
        };

        ActionCallBack cb = new ActionCallBack(callBack, null);
        // Because this runs in the constructor, the listener is attached exactly once, when the
        // singleton is first created.
        NotificationCenter.instance().register(CacheProxyInformChecker.kNdNotificationCacheExpire, cb);
    }

    public void registerTask(CacheExpireCheckerTask task)
    {
        registerTask(task, true);
    }

    /**
     * 功能：触发所有任务
     *
     * @param forceRequest (是否强制请求)
     */
    public synchronized void triggerAll(final Map<String, Object> map, final boolean forceRequest) {

        if (mTasks == null || mTasks.size() == 0) {
            return;
        }
        // Each task gets its own thread, so the tasks run concurrently and this method returns
        // before any of them finishes. The lock covers only the iteration.
        for (Map.Entry<String, CacheExpireCheckerTask> entry : mTasks.entrySet()) {
            final CacheExpireCheckerTask task = entry.getValue();
            new Thread(new Runnable() {

                @Override
                public void run() {
                    task.trigger(map, forceRequest);
                }
            }).start();

        }
    }

    public void registerTask(final CacheExpireCheckerTask task, boolean async) {

        // Only the map update is locked. The start-up trigger runs outside the lock, so a slow
        // request never blocks inform or triggerAll.
        synchronized (this) {
            if (mTasks == null) {
                mTasks = new HashMap<String, CacheExpireCheckerTask>();
            }

            // For example, apiNs "fs" and apiName "get" give the key "fs:get". The key is
            // case-sensitive.
            String key = task.getApiNs() + ":" + task.getApiName();
            mTasks.put(key, task);
        }

        if (task.isTriggerAtStart()) {
            if (async) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // A null map adds no POST parameters, and this one-argument trigger does
                        // not force a request.
                        task.trigger(null);

                    }
                }).start();
            } else {
                task.trigger(null);
            }
        }
    }

    public synchronized void inform(Map<String, Object> map) {

        // Nothing has been registered yet, so there is nothing to inform.
        if (mTasks == null) {
            return;
        }

        // A missing key becomes "", which only matches tasks whose names are also empty, including
        // tasks with no proxy.
        String apiNs = MapHelper.getStringValueByKey(map, "ApiNs", "");
        String apiName = MapHelper.getStringValueByKey(map, "ApiName", "");
        final Api api = new Api(apiNs, apiName);
        final Map param = MapHelper.getMapByKey(map, "Param");

        // Matching ignores case, unlike the registry key. Entries such as "FS:get" and "fs:get"
        // are stored separately, but both match here and both run.
        for (final CacheExpireCheckerTask task : mTasks.values()) {
            if (!task.getApiNs().equalsIgnoreCase(apiNs)
                    || !task.getApiName().equalsIgnoreCase(apiName)) {
                continue;
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Each match is passed to the daemon checker as a block that performs a forced
                    // request carrying the notification's "Param" map.
                    CacheProxyInformChecker.getDaemonIntance().dealInformWithApiNs(api, new CacheProxy.VoidBlock() {
                        @Override
                        public boolean block() {
                            return task.trigger(param, true);
                        }
                    });

                }
            }).start();
        }
    }

}
