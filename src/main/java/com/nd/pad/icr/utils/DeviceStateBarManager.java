/*
 * Connects to the ROM system service and uses it to verify a key and to lift the status bar
 * restriction, but only on ROMs whose version tag is at least 1.9.33.85.rel. Both public
 * operations follow the same pattern. If the service is not yet connected, they connect
 * asynchronously and act in onServiceConnected; otherwise they act at once. Verification results
 * are only logged, and stateBarKey is the state shared between stateBarConnect and its callback.
 */
package com.nd.pad.icr.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import java.math.BigInteger;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.utils.log.LogTag;
import com.nd.romssdk.dev.SystemUtil;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;

/** 
 * <p>Description: 状态栏管理</p>
 */
public final class DeviceStateBarManager {

    private static final LogTag[] logTag = { LogTag.DEVICE_STATE_BAR };
    /**
     * Set by stateBarConnect before it connects and read later by its connection callback. It
     * stays empty until then.
     */
    private static String stateBarKey = "";

    private DeviceStateBarManager() {}

    /**
     * <p> Desc 初始化状态栏 </p>
     */
    public static void stateBarConnect() {
        if (isStartStateBarFunction()) {
            IcrLog.logTaggedDebug(logTag, "包名称:" + AppApplication.getAppContext().getPackageName());
            IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager stateBarConnect");
            // The cast fails with ClassCastException if the configured argument is not a String.
            stateBarKey = (String) GlobalHttpConfig.getArgument("DeviceStateBarKEY");
            // When the service is not connected, verification waits for onServiceConnected, so it
            // happens after this method has returned.
            if (!SystemUtil.isConnected()) {
                SystemUtil.connect(AppApplication.getAppContext(), new ServiceConnection() {

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager stateBarConnect onServiceDisconnected");
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        if (SystemUtil.verify(stateBarKey)) {
                            IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager stateBarConnect onServiceConnected pass");
                        } else {
                            IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager stateBarConnect onServiceConnected failed");
                        }
                    }
                });
            } else {
                if (SystemUtil.verify(stateBarKey)) {
                    IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager stateBarConnect pass");
                } else {
                    IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager stateBarConnect failed");
                }
            }
        } else {
            IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager stateBarConnect 版本号小于1.9");
        }
    }

    /**
     * <p> Desc 允许状态栏 </p>
     *
     */
    public static void allowStateBar() {
        if (isStartStateBarFunction()) {
            IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager allowStateBar");
            if (!SystemUtil.isConnected()) {
                SystemUtil.connect(AppApplication.getAppContext(), new ServiceConnection() {

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager allowStateBar onServiceDisconnected");
                    }

                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager allowStateBar connet susses");
                        // Unlike stateBarConnect, this path verifies no key and only unregisters
                        // the status bar ban once connected.
                        SystemUtil.unregisterForbidStatusBar();
                    }
                });
            } else {
                IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager allowStateBar already connected.");
                SystemUtil.unregisterForbidStatusBar();
            }
        } else {
            IcrLog.logTaggedDebug(logTag, "DeviceStateBarManager allowStateBar 版本号小于1.9");
        }
    }

    /**
     * <p> Desc 判断版本号是否不小于1.9.33.85.rel </p>
     * @return
     */
    public static boolean isStartStateBarFunction() {
        // 以",v"为分割取rom版本, 最后一段为rom的版本号
        String rom_verson = Build.TAGS;
        // 判断获取的版本号部为空
        if (EmptyCheck.isNotEmptyString(rom_verson)) {
            IcrLog.logTaggedDebug(logTag, "rom_verson:" + rom_verson);
            // Only the text after the last ",v" is the version. A tag "x,v1.9.33.90.rel" gives
            // "1.9.33.90.rel", and a tag without ",v" is compared whole.
            String[] tmp = rom_verson.split(",v");
            String ver = "";
            if (tmp.length > 0) {
                ver = tmp[tmp.length - 1];
            } else {
                ver = tmp[0];
            }

            // 当获取版本号不为空，并且不小于"1.9.33.85.rel"
            if (EmptyCheck.isNotEmptyString(ver) && (compareVersion(ver, "1.9.33.85.rel") >= 0)) {
                return true;
            }
        }

        return false;
    }

    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // Numeric segments compare as BigInteger, so "10" beats "9" and long digit runs cannot
        // overflow. Other segments compare as strings. Against "1.9.33.85.rel", "1.9.40.1.rel" is
        // greater at the third segment.
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c;
            if (pa[i].matches("\\d+") && pb[i].matches("\\d+")) {
                c = new BigInteger(pa[i]).compareTo(new BigInteger(pb[i]));
            } else {
                c = pa[i].compareTo(pb[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        // When all shared segments match, the version with more segments is greater, e.g.
        // "1.9.33.85.rel.1" over "1.9.33.85.rel".
        return pa.length - pb.length;
    }
}
