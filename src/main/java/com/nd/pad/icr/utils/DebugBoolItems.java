/*
 * Defines the boolean debug switches, each pairing a SharedPreferences key, a checkbox view id and
 * a default value, with an optional callback for side effects when the value changes. DebugUtils
 * reads and writes these by key and falls back to the default here. DebugUtils.setBoolItem does
 * not call the callback, so code that changes a value must call getCallback itself for the side
 * effect to happen.
 */
package com.nd.pad.icr.utils;

import android.content.Intent;

import com.nd.pad.icr.AppApplication;
import com.nd.pad.icr.network.adhoc.AdHocManager;
import com.nd.pad.icr.view.dialog.DebugInfoHelper;
import com.nd.pad.vrclass.R;

/**
 * 调试设置项定义
 */
public enum DebugBoolItems {
    /**
     * The key "close_update_apk" is the same one DebugUtils.setCloseSdpUpdate writes, so this
     * checkbox and the SDP update switch share one stored value.
     */
    CLOSE_UPDATE_APK("close_update_apk", R.id.cb_close_update_apk, false),
    PLAYER_STATE("is_open_preonline", R.id.cb_open_player, false),
    SUPPORT_NATIVE_MODULE("support_native_module", R.id.cb_support_native_module, true),
    KEEP_SCREEN_ON("keep_screen_on", R.id.cb_keep_screen_on, true),
    /**
     * The default is read from DebugUtils.outputDebugLog when this enum is initialised, so it
     * follows the OutPutDebugLog config argument rather than a literal. The callback switches
     * IcrLog debug output at once.
     */
    ENABLE_ICR_DEBUG_LOG("enable_icr_debug_log", R.id.cb_enable_icr_debug_log, DebugUtils.outputDebugLog,
            new BoolItemCallback() {
                @Override
                public void onChanged(boolean newValue) {
                    IcrLog.setIsDebugLogOpen(newValue);
                }
            }),
    /**
     * The default comes from the ECI_LOG_ENABLE config argument through DebugUtils. The callback
     * pushes the new value straight into the AdHocManager singleton.
     */
    ENABLE_ECI_LOG("enable_eci_log", R.id.cb_enable_eci_log, DebugUtils.eciLogEnabled,
            new BoolItemCallback() {
                @Override
                public void onChanged(boolean newValue) {
                    AdHocManager.getInstance().setEciDebugLogEnabled(newValue);
                }
            }),
    /**
     * On true it starts the DebugInfoHelper service and on false it stops it, each time with a
     * fresh explicit Intent. Stopping a service that is not running has no effect.
     */
    ENABLE_FLOAT_WINDOW("enable_float_window", R.id.cb_enable_float_window,
            false, new BoolItemCallback() {
        @Override
        public void onChanged(boolean newValue) {
            if (newValue) {//启动服务
                Intent upIntent = new Intent(AppApplication.getAppContext(),
                        DebugInfoHelper.class);
                AppApplication.getAppContext().startService(upIntent);
            } else {//停止服务
                Intent upIntent = new Intent(AppApplication.getAppContext(),
                        DebugInfoHelper.class);
                AppApplication.getAppContext().stopService(upIntent);
            }
        }
    });

    private String key;
    private int id;
    private boolean defValue;
    /**
     * This is null for the four items built without a callback, so getCallback results must be
     * null-checked.
     */
    private BoolItemCallback callback;

    /**
     * Enum constants are process-wide singletons, so this changes the fallback for every later
     * read of this item. It does not change a value already stored under the key.
     */
    public void setDefValue(boolean defValue) {
        this.defValue = defValue;
    }

    DebugBoolItems(String key, int id) {
        this.key = key;
        this.id = id;
    }

    DebugBoolItems(String key, int id, boolean defValue) {
        this.key = key;
        this.id = id;
        this.defValue = defValue;
    }

    DebugBoolItems(String key, int id, boolean defValue,
                   BoolItemCallback callback) {
        this.key = key;
        this.id = id;
        this.defValue = defValue;
        this.callback = callback;
    }

    public String getKey() {
        return key;
    }

    public int getId() {
        return id;
    }

    public boolean getDefValue() {
        return defValue;
    }

    public BoolItemCallback getCallback() {
        return callback;
    }

    public interface BoolItemCallback {
        void onChanged(boolean newValue);
    }

}
