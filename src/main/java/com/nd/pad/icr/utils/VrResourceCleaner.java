/*
 * Frees SD card space by uninstalling VR resources from oldest to newest last-use time. A cleanup
 * starts only when free space is at most 500 MiB. It then works through the sorted records and
 * stops once free space rises above 1000 MiB, so there is a gap between the start and stop limits.
 * Each uninstall goes through VRPlayerHelper with the shared CleanupListener. Only onUninstalled
 * acts on the callbacks, and it logs the finished package.
 */
package com.nd.pad.icr.utils;

import com.nd.pad.icr.maf.model.VRResourceRecordData;
import com.nd.pad.icr.maf.model.VRResourceRecordItem;
import com.nd.pad.icr.utils.log.LogTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * VR资源清理类
 */
public final class VrResourceCleaner {
    private static final LogTag[] logTags = {
            LogTag.VR_RES_RECORD
    };
    /**
     * One stateless listener instance is shared by every uninstall request.
     */
    private static CleanupListener cleanupListener = new CleanupListener();

    /**
     * 构造方法
     */
    private VrResourceCleaner() {
    }

    /**
     * 清理VR资源，SD卡可用空间不足500M时按最后使用时间从早到晚卸载
     * @param recordData VR资源记录数据
     */
    public static void cleanupResources(final VRResourceRecordData recordData) {
        // Integer division truncates, so 500.9 MiB free becomes 500 and still triggers cleanup,
        // while 501 MiB does not.
        if (StorageInfo.getSDAvailableSizeLong() / (1024 * 1024) <= 500L) {
            // The records are copied into a new list so that sorting does not reorder the list
            // held by recordData.
            final List<VRResourceRecordItem> sortList = new ArrayList<>();
            for (VRResourceRecordItem recordItem : recordData.getRecordItems()) {
                sortList.add(recordItem);
            }

            // The sort is ascending by lastTime, so the least recently used resource is removed
            // first. Collections.sort is stable, so records with equal times keep their original
            // order.
            Collections.sort(sortList, new Comparator() {
                public int compare(Object obj0, Object obj1) {
                    return compareByLastTime((VRResourceRecordItem) obj0, (VRResourceRecordItem) obj1);
                }

                public int compareByLastTime(VRResourceRecordItem obj0, VRResourceRecordItem obj1) {
                    if(obj0.getLastTime() < obj1.getLastTime()) {
                        return -1;
                    } else if(obj0.getLastTime() > obj1.getLastTime()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });

            int len = sortList.size();
            for(int i = 0; i < len; ++i) {
                final VRResourceRecordItem recordItem = sortList.get(i);
                String packageName = recordItem.getPackageName();
                logInfo("卸载资源：" + packageName + "; LastTime:" + recordItem.getLastTime());

                // The state is checked on every item. When the helper is not READY, the item is
                // skipped with an error-level log, and the loop moves on to the next one.
                if (VRPlayerHelper.getCurServiceState().equals(VRPlayerHelper.ServiceState.READY)) {
                    // An installed package is tried first, then a media file with the same name.
                    // If neither is found, the resource is treated as already removed and only
                    // logged.
                    if (null != VRPlayerHelper.getPackageInfo(recordItem.getPackageName())) {
                        VRPlayerHelper.uninstall(packageName, cleanupListener);
                    } else if (null != VRPlayerHelper.getMediaFileInfo(recordItem.getPackageName())) {
                        VRPlayerHelper.uninstallMediaFile(packageName, cleanupListener);
                    } else {
                        logInfo("资源：" + recordItem.getPackageName() + "已被卸载");
                    }
                } else {
                    logWarning("VR助手状态异常:" + VRPlayerHelper.getCurServiceState().name());
                }

                // 当剩余磁盘空间超过1000M时则停止清理
                if (StorageInfo.getSDAvailableSizeLong() > 1L * 1024L * 1024L * 1000L) {
                    // Free space is read right after each uninstall request. Cleanup ends as soon
                    // as it exceeds 1000 × 1024 × 1024 bytes, leaving the newer resources in
                    // place.
                    break;
                }
            }
        }
    }

    /**
     * 卸载回调监听器
     */
    private static class CleanupListener implements VRPlayerHelper.ResultListener {
        @Override
        public void onServiceReady() {

        }

        @Override
        public void onServiceDisconnected() {

        }

        @Override
        public void onInstalled(String s, int i, String s1) {

        }

        @Override
        public void onUninstalled(String s) {
            logInfo("资源：" + s + "卸载完成");
        }
    }

    /**
     * INFO级别日志输出
     * @param msg 日志内容
     */
    private static void logInfo(String msg) {
        // This goes through the debug path, so it is written only when IcrLog debug logging is
        // open. logWarning is always written.
        IcrLog.logTaggedDebugFile(logTags, msg);
    }

    /**
     * ERROR级别日志输出
     * @param msg 日志内容
     */
    private static void logWarning(String msg) {
        // Despite its name, this logs at error level through logTaggedError.
        IcrLog.logTaggedError(logTags, msg);
    }
}
