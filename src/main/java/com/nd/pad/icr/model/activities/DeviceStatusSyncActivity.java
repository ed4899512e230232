/*
 * Keeps the server informed of this device's battery level and free SD-card space, but sends a
 * report only when a value crosses a threshold or a sync has been requested. On start, a battery
 * broadcast receiver stores the latest percentage. It calls syncDeviceStatus when the level
 * crosses 21 or while a requested sync is still pending. The DeviceStatusSync and
 * CheckDiskFreeSpace commands also lead into syncDeviceStatus, which sends a snapshot and retries
 * on failure. canEnd unregisters the receiver that canStart registered.
 */
package com.nd.pad.icr.model.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.bridge.network.ChannelStateListener;
import com.nd.pad.icr.message.Message;
import com.nd.pad.icr.message.NetworkMessage;
import com.nd.pad.icr.message.annotation.Command;
import com.nd.pad.icr.model.activities.common.ActType;
import com.nd.pad.icr.model.activities.common.annotation.ActivityDefinition;
import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.activities.common.TriggerCondition;
import com.nd.pad.icr.model.state.DeviceStateInfo;
import com.nd.pad.icr.utils.FileUtils2;
import com.nd.pad.icr.utils.IcrLog;
import com.nd.pad.icr.utils.JsonUtils2;
import com.nd.pad.icr.utils.log.LogTag;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 设备状态同步
 */
@ActivityDefinition(activityType = ActType.DEVICE_STATUS_SYNC)
public final class DeviceStatusSyncActivity extends BaseActivity {

    private static final LogTag[] logTags4 =
        { LogTag.CLASS_ACTIVITY, LogTag.DEVICE_STATE_SYNC };

    // 记录以往电量和磁盘存储空间
    private int lastEnergy = 0;

    /**
     * Free SD-card space in MB at the last report attempt. The CheckDiskFreeSpace command compares
     * it with the 200 MB threshold.
     */
    private int lastDiskFreeSpace = 0;

    // 设备电量
    private int energy = -1;

    // 定义读写锁用于对设备电量变更的控制
    private ReadWriteLock energyLock = new ReentrantReadWriteLock(false);

    // 定义读写锁用于对同步设备状态的控制
    private ReadWriteLock pendingLock = new ReentrantReadWriteLock(false);

    /**
     * Set by the DeviceStatusSync command and cleared only by a successful send. While it is true,
     * every battery broadcast triggers a sync.
     */
    private boolean syncPending = false;

    /**
     * Counts failed or timed-out send attempts. It is shared by all attempts and reset to 0 after
     * a success or after the third failure.
     */
    private int retryCount = 0;

    // 电量变更监听
    private BroadcastReceiver batteryReceiver;

    @Override
    protected boolean canStart(TriggerCondition triggerCondition) {
        // The receiver is created and registered here, so it exists only between canStart and
        // canEnd.
        batteryReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra("level", 0);

                int scale = intent.getIntExtra("scale", 100);
                try {
                    energyLock.writeLock().lock();
                    // The percentage uses integer division, so level 45 with scale 50 gives 90. A
                    // missing scale extra defaults to 100, which keeps level as a percentage.
                    energy = level * 100 / scale;
                    IcrLog.logTaggedDebugFile(logTags4, "收到系统电量同步通知:" + energy);
                } finally {
                    energyLock.writeLock().unlock();
                }
                try {
                    energyLock.readLock().lock();
                    // A sync is sent only when the level crosses 21 in either direction. For
                    // example, a last report of 25 and a new reading of 20 sends one, while 25
                    // followed by 22 does not. Because lastEnergy starts at 0, the first reading
                    // of 21 or more always sends.
                    if ((lastEnergy < 21 && energy >= 21) || (lastEnergy >= 21 && energy < 21) || syncPending) {
                        IcrLog.logTaggedDebugFile(logTags4, "BroadcastReceiver syncDeviceStatus");
                        syncDeviceStatus();
                    }
                } finally {
                    energyLock.readLock().unlock();
                }
            }
        };
        // Battery-changed broadcasts are sticky, so the receiver usually gets a current value
        // right after registration.
        AppApplication.getAppContext().registerReceiver(batteryReceiver,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return true;
    }

    /**
     * 同步设备状态
     */
    @Command(name = "DeviceStatusSync")
    public void onDeviceStatusSync(Message msg) {
        IcrLog.logTaggedDebugFile(logTags4, "ActToAct onDeviceStatusSync");
        try {
            energyLock.readLock().lock();
            try {
                pendingLock.writeLock().lock();
                syncPending = true;
            } finally {
                pendingLock.writeLock().unlock();
            }
            // An energy of -1 means no battery broadcast has arrived yet. The sync is then left to
            // the receiver, which sends it because syncPending is now true.
            if (-1 != energy) {
                IcrLog.logTaggedDebugFile(logTags4, "ActToAct DEVICE_STATUS_SYNC syncDeviceStatus");
                syncDeviceStatus();
            }
        } finally {
            energyLock.readLock().unlock();
        }
    }

    /**
     * 检测SD卡存储空间
     */
    @Command(name = "CheckDiskFreeSpace")
    public void checkDiskFreeSpace(Message msg) {
        IcrLog.logTaggedDebugFile(logTags4, "检测是否同步设备状态");
        // A report is sent only when free space crosses 200 MB between the last report and now.
        // For example, 250 then 150 sends, while 250 then 210 does not.
        if ((lastDiskFreeSpace < 200 && getSDCardAvailableSpaceWithMB() >= 200)
            || (lastDiskFreeSpace >= 200 && getSDCardAvailableSpaceWithMB() < 200)) {
            syncDeviceStatus();
        }
    }

    /**
     * The snapshot records lastEnergy and lastDiskFreeSpace before the send result is known. Later
     * threshold checks therefore compare against the last attempted report, not the last delivered
     * one.
     */
    private void syncDeviceStatus() {
        try {
            energyLock.readLock().lock();
            IcrLog.logTaggedDebugFile(logTags4, "同步设备状态");
            DeviceStateInfo deviceStateInfo = new DeviceStateInfo();
            deviceStateInfo.setEnergy(energy);
            lastEnergy = energy;
            lastDiskFreeSpace = getSDCardAvailableSpaceWithMB();
            deviceStateInfo.setDiskFreeSpace(lastDiskFreeSpace);
            deviceStateInfo.setDiskTotalSpace(FileUtils2.getSDCardTotalSpaceWithMB());
            IcrLog.logTaggedDebugFile(logTags4, "" + JsonUtils2.toJson(deviceStateInfo));

            NetworkMessage networkMessage = new NetworkMessage();
            networkMessage.setActivityType(getActivityType().getCode());
            networkMessage.setActivityId("");
            networkMessage.setProperties(JsonUtils2.toJson(deviceStateInfo));

            // The send is given a timeout argument of 10. A success clears syncPending, while a
            // failure or onReady re-enters this method.
            activityManager.getNetworkBridge().sendData(networkMessage, 10, new ChannelStateListener() {

                @Override
                public void onStateChanged(boolean success) {
                    if (success) {
                        retryCount = 0;
                        try {
                            pendingLock.writeLock().lock();
                            syncPending = false;
                        } finally {
                            pendingLock.writeLock().unlock();
                        }
                    } else {
                        IcrLog.logTaggedDebugFile(logTags4, "同步设备状态失败");
                        // With three failures in a row, retryCount goes 1 (retry), then 2 (retry),
                        // then 3. At that point it stops and resets, so one sync makes at most
                        // three attempts.
                        retryCount++;
                        if (retryCount < 3) {
                            syncDeviceStatus();
                        } else {
                            retryCount = 0;
                            IcrLog.logTaggedDebugFile(logTags4, "重试同步设备状态失败！");
                        }
                    }
                }

                @Override
                public void onReady() {
                    // onReady is handled as a timeout and shares the same retry counter and limit
                    // as a failed send.
                    IcrLog.logTaggedDebugFile(logTags4, "同步设备状态超时");
                    retryCount++;
                    if (retryCount < 3) {
                        syncDeviceStatus();
                    } else {
                        retryCount = 0;
                        IcrLog.logTaggedDebugFile(logTags4, "重试同步设备状态失败！");
                    }

                }
            });
        } finally {
            energyLock.readLock().unlock();
        }
    }

    @Override
    protected boolean canEnd(TriggerCondition triggerCondition) {
        // This unregisters the receiver from canStart. It assumes canStart ran, because
        // batteryReceiver is only assigned there.
        AppApplication.getAppContext().unregisterReceiver(batteryReceiver);
        return true;
    }

    private int getSDCardAvailableSpaceWithMB() {
        return FileUtils2.getSDCardAvailableSpaceWithMB();
    }

}
