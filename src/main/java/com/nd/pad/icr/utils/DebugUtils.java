/*
 * Gives static access over the app's default SharedPreferences for debug and update settings:
 * DebugBoolItems switches, the selected server environment, player update options, the SDP update
 * interval and the teacher endpoint. Each call fetches preferences afresh from
 * SharedPrefsProvider. Most getters return a fixed fallback when that yields null, while the
 * setters call edit() on it directly. Writes use apply(), so later reads in this process see them
 * at once while the disk write happens in the background. Two flags are read once from
 * GlobalHttpConfig arguments at class initialisation and seed DebugBoolItems defaults.
 */
package com.nd.pad.icr.utils;

import android.content.SharedPreferences;

import com.nd.pad.icr.utils.log.LogTag;
import com.nd.smartcan.frame.dao.GlobalHttpConfig;

public final class DebugUtils {

    private static final LogTag[] logTags = {LogTag.DEBUG};

    /**
     * 是否输出调试日志
     */
    public static final boolean outputDebugLog = Boolean.parseBoolean((String) GlobalHttpConfig.getArgument("OutPutDebugLog"));

    /**
     * ECI运行时日志总开关，true会输出ECI日志
     */
    public static final boolean eciLogEnabled = Boolean.parseBoolean((String) GlobalHttpConfig.getArgument("ECI_LOG_ENABLE"));

    private DebugUtils() {

    }

    /**
     * Returns the stored value, or the item's default when the key is absent. If preferences are
     * unavailable it returns false even for items whose default is true, such as KEEP_SCREEN_ON.
     */
    public static boolean getBoolItem(DebugBoolItems item) {
        SharedPreferences prefs = getDefaultSharedPreference();
        if (prefs != null) {
            return prefs.getBoolean(item.getKey(), item.getDefValue());
        }
        return false;
    }

    /**
     * When preferences are unavailable this also returns false, ignoring the defValue passed in.
     */
    public static boolean getBoolItemOrDefault(DebugBoolItems item, boolean defValue) {
        SharedPreferences prefs = getDefaultSharedPreference();
        if (prefs != null) {
            return prefs.getBoolean(item.getKey(), defValue);
        }
        return false;
    }

    /**
     * Requires non-null preferences. It only stores the value and does not run the item's
     * callback.
     */
    public static void setBoolItem(DebugBoolItems item, boolean value) {
        SharedPreferences.Editor editor = getDefaultSharedPreference().edit();
        editor.putBoolean(item.getKey(), value);
        editor.apply();
    }

    /**
     * Returns -1 when preferences are unavailable; otherwise it returns the stored ordinal,
     * falling back to ENV_CONFIG. For example, ENV_CONFIG "3" with nothing stored gives 3, which
     * is PROD in Env order. A missing, non-String or non-numeric argument is caught and gives 0
     * (DEV).
     */
    public static int getEnvOrdinal() {
        SharedPreferences sp = getDefaultSharedPreference();
        int defOrdinal = 0;
        try {
            defOrdinal = Integer.parseInt((String) GlobalHttpConfig.getArgument("ENV_CONFIG"));
        } catch (Exception e) {
            // 配置缺失或无法解析时使用默认值0
        }
        return sp != null ? sp.getInt("current_environment_ordinal", defOrdinal)
                : -1;
    }

    public static void setIntPref(String key, int value) {
        SharedPreferences.Editor editor = getDefaultSharedPreference().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * setEnvironment stores the Env ordinal, so reordering or inserting constants changes which
     * environment an already-saved value selects.
     */
    public static enum Env {
        DEV, TEST, INTE, PROD, PRE
    }

    // ---------------关闭apk更新的设置----------------
    /**
     * true为开启关闭，false为不开启关闭
     */
    public static boolean isCloseApkUpdate() {
        return getBoolItem(DebugBoolItems.CLOSE_UPDATE_APK);
    }

    // ---------------保持屏幕常亮的调试设置----------------
    /**
     * true时候为保持屏幕常亮， 反之不常亮
     */
    public static boolean isKeepScreenOn() {
        return getBoolItem(DebugBoolItems.KEEP_SCREEN_ON);
    }

    // ---------------eci日志开关的调试设置----------------

    public static boolean isEciLogEnabled() {
        return getBoolItem(DebugBoolItems.ENABLE_ECI_LOG);
    }

    // ---------------关闭播放器更新的设置----------------

    /**
     * 设置是否关闭播放器更新
     */
    public static void setCloseUpdatePlayer(boolean isClose) {
        SharedPreferences.Editor editor = getDefaultSharedPreference().edit();
        editor.putBoolean("close_update_player", isClose);
        editor.apply();
    }

    /**
     * Defaults to true when the key was never written, but reports false when preferences are
     * unavailable.
     */
    public static boolean isCloseUpdatePlayer() {
        SharedPreferences prefs = getDefaultSharedPreference();
        return prefs != null && prefs.getBoolean("close_update_player", true);
    }

    /**
     * 开发环境下关闭播放器更新之后，应用何种模式启动播放器
     */
    public static enum CloseUpdatePlayerMode {
        USE_ASSETS_PLAYER, // 使用Assets中的播放器
        USE_SD_PLAYER
        // 使用SD中的播放器
    }

    public static void setCloseUpdatePlayerMode(
            CloseUpdatePlayerMode playerMode) {
        SharedPreferences.Editor editor = getDefaultSharedPreference().edit();
        editor.putInt("close_update_player_mode", playerMode.ordinal());
        editor.apply();
    }

    /**
     * Only ordinal 0 maps to USE_ASSETS_PLAYER. Any other stored int, including out-of-range ones,
     * selects USE_SD_PLAYER.
     */
    public static CloseUpdatePlayerMode getCloseUpdatePlayerMode() {
        SharedPreferences prefs = getDefaultSharedPreference();
        int mode = prefs != null ? prefs.getInt("close_update_player_mode",
                CloseUpdatePlayerMode.USE_ASSETS_PLAYER.ordinal())
                : CloseUpdatePlayerMode.USE_ASSETS_PLAYER.ordinal();
        if (mode == CloseUpdatePlayerMode.USE_ASSETS_PLAYER.ordinal()) {
            return CloseUpdatePlayerMode.USE_ASSETS_PLAYER;
        } else {
            return CloseUpdatePlayerMode.USE_SD_PLAYER;
        }
    }

    // ----------------内部辅助方法------------------------

    private static SharedPreferences getDefaultSharedPreference() {
        return SharedPrefsProvider.getDefaultSharedPreference();
    }

    /**
     * 设置当前的环境类型
     */
    public static void setEnvironment(Env env) {
        // Logs the change before storing its ordinal under the key that getEnvOrdinal reads.
        IcrLog.logTaggedDebugFile(logTags, "Change env to " + env);
        setIntPref("current_environment_ordinal", env.ordinal());
    }

    /**
     * 获得教师端的IP地址
     */
    public static String getTeacherIp() {
        // Returns null when no IP has been saved. Unlike most getters here, it does not check the
        // preferences for null.
        return SharedPrefsProvider.getDefaultSharedPreference().getString("IP", null);
    }

    /**
     * 获得教师端的端口号
     */
    public static int getTeacherPort() {
        // Falls back to port 5666 when none is stored.
        return SharedPrefsProvider.getDefaultSharedPreference().getInt("PORT", 5666);
    }

    /**
     * 设置关闭更新sdp
     * @param isClose 是否需要关闭sdp更新
     */
    public static void setCloseSdpUpdate(boolean isClose) {
        SharedPreferences.Editor editor = getDefaultSharedPreference().edit();
        editor.putBoolean("close_update_apk", isClose);
        editor.apply();
    }

    /**
     * 是否关闭sdp更新
     * @return boolean
     */
    public static boolean isCloseSdpUpdate() {
        SharedPreferences prefs = getDefaultSharedPreference();
        // Unlike getBoolItem(CLOSE_UPDATE_APK), this reports true when preferences are
        // unavailable. When the key is merely absent, both give false while that item's default
        // stays unchanged.
        return prefs == null || prefs.getBoolean("close_update_apk", false);
    }

    /**
     * 设置更新sdp时间间隔
     * @param ms 设置更新sdp的时间间隔
     */
    public static void setSdpUpdateCheckTime(long ms) {
        SharedPreferences.Editor editor = getDefaultSharedPreference().edit();
        editor.putLong("sdp_update_check_time", ms);
        editor.apply();
    }

    /**
     * 获取更新sdp的时间间隔，默认是180秒
     * @return
     */
    public static long getSdpUpdateCheckTime() {
        SharedPreferences prefs = getDefaultSharedPreference();
        // The int expression 3 * 60 * 1000 equals 180000 ms, the 180 seconds in the doc comment.
        // It is returned both when the key is absent and when preferences are unavailable.
        return prefs != null ? prefs.getLong("sdp_update_check_time", 3 * 60 * 1000) : 3 * 60 * 1000;
    }

    /**
     * 设置更新播放器时的group参数
     * @param group 设置更新配置的group，默认为student
     */
    public static void setPlayerUpdateGroup(String group) {
        SharedPreferences.Editor editor = getDefaultSharedPreference().edit();
        editor.putString("player_group", group);
        editor.apply();
    }

    public static String getPlayerUpdateGroup() {
        SharedPreferences prefs = getDefaultSharedPreference();
        return prefs != null ? prefs.getString("player_group", "student") : "student";
    }

    /**
     * 设置更新播放器时的code参数
     * @param code 设置播放器code
     */
    public static void setPlayerUpdateCode(String code) {
        SharedPreferences.Editor editor = getDefaultSharedPreference().edit();
        editor.putString("player_code", code);
        editor.apply();
    }

    public static String getPlayerUpdateCode() {
        // If getArgument returns null, String.valueOf yields the text "null" rather than a null
        // reference. A stored player_code always overrides the config value.
        String code = String.valueOf(GlobalHttpConfig.getArgument("PLAY_CODE"));
        SharedPreferences prefs = getDefaultSharedPreference();
        return prefs != null ? prefs.getString("player_code", code) : code;
    }
}
