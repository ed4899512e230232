package com.nd.pad.icr.utils.log;

/**
 * log标签
 */
public enum LogTag {
    /**
     * APP 初始化
     */
    APP_INIT("AppInit"),
    /**
     * APP 退出
     */
    APP_EXIT("AppExit"),
    /**
     * Ad Hoc
     */
    AD_HOC("AdHoc"),
    /**
     * Mock网络
     */
    MOCK_NET("MockNet"),
    /**
     * UI状态机
     */
    USM("USM"),
    /**
     * UI状态机 - 初始化
     */
    USM_INIT("初始化"),
    /**
     * UI状态机 - 当前页面
     */
    USM_CUR("当前界面"),
    /**
     * UI状态机 - 页面跳转
     */
    USM_NAV("跳转"),
    /**
     * The label is the constant's own name.
     */
    DIH("DIH"),
    /**
     * 消息分发
     */
    MSG_DIS("消息分发"),
    /**
     * 课堂活动
     */
    CLASS_ACTIVITY("活动"),
    /**
     * 课堂UI
     */
    UI("UI"),
    /**
     * 开始上课
     */
    BEGIN_CLASS("开始上课"),
    /**
     * 点名
     */
    NAMED_CLASS("点名"),
    /**
     * 下课
     */
    END_CLASS("下课"),
    /**
     * 登录
     */
    LOGIN("登录"),
    /**
     * 活动信息
     */
    CLASS_ACTIVITY_INFO("活动信息"),
    /**
     * UI层状态恢复
     */
    UI_STATE_RESTORE("UI层状态恢复"),
    /**
     * 本地状态恢复
     */
    LOCAL_STATE_RESTORE("本地状态恢复"),
    /**
     * 服务器端 状态恢复
     */
    SERVER_STATE_RESTORE("状态恢复"),
    /**
     * 设备状态同步
     */
    DEVICE_STATE_SYNC("设备状态上报"),
    /**
     * 屏幕推送
     */
    SYNC_SCREENSHOT("屏幕推送"),
    /**
     * 锁屏
     */
    LOCK_SCREEN("锁屏"),
    /**
     * 课件分发
     */
    COURSEWARE_RECEIVE("课件分发"),
    /**
     * 课件播放
     */
    COURSEWARE_DISPLAY("课件播放"),
    /**
     * 课件更新
     */
    COURSEWARE_UPDATE("课件更新"),
    /**
     * 内容讲解
     */
    TEACHING("内容讲解"),
    /**
     * 随堂练习
     */
    EXERCISE("随堂练习"),
    /**
     * 播放VR
     */
    PLAY_VR("播放VR"),
    /**
     * 人气投票
     */
    VOTE("人气投票"),
    /**
     * 推送学科工具
     */
    SUBJECTTOOL_SYNC("学科工具推送"),
    /**
     * 奖励
     */
    REWARD("奖励"),
    /**
     * 抢答
     */
    RESPONDER("抢答"),
    /**
     * 活动消息派发
     */
    ACT_MSG_DISPATCH("活动消息派发"),
    /**
     * 活动生命周期
     */
    ACT_LIFECYCLE("活动生命周期"),
    /**
     * 持久化
     */
    PERSIST("持久化"),

    /**
     * EventBus相关操作
     */
    EVENTBUS("EventBus"),
    /**
     * 被踢下线
     */
    KICK_OFF("被踢下线"),
    /**
     * 登录确认
     */
    LOGIN_CONFIRM("登录确认"),
    /**
     * 主动退出
     */
    LOG_OUT("学生主动退出课堂"),
    /**
     * 1001活动
     */
    MODULE_AD_HOC("1001活动"),
    /**
     * 网络状态
     */
    NETWORK_STATUS("网络状态"),
    /**
     * 应用更新
     */
    APP_UPDATE("应用更新"),
    /**
     * 应用更新检测
     */
    APP_UPDATE_CHECK("应用更新检测"),
    /**
     * 应用下载
     */
    APP_UPDATE_DOWNLOAD("应用下载"),
    /**
     * 调试
     */
    DEBUG("调试"),
    /**
     * 播放器帮助
     */
    IC_PLAYER_HELPER("播放器帮助"),
    /**
     * 网络服务
     */
    NETWORK_SERVICE("网络服务"),
    /**
     * 网络层消息转换器
     */
    NETWORK_MESSAGE_CONVERTOR("网络层消息转换器"),
    /**
     * Activity工具
     */
    UTILS_ACTIVITY("Activity"),
    /**
     * Bitmap工具
     */
    UTILS_BITMAP("Bitmap"),
    /**
     * 文件工具
     */
    UTILS_FILE("文件工具"),
    /**
     * JSON工具
     */
    UTILS_JSON("JSON工具"),
    /**
     * Image工具
     */
    UTILS_IMAGE("Image工具"),
    /**
     * MD5工具
     */
    UTILS_MD5("MD5工具"),

    /**
     * 系统时间工具
     */
    UTILS_TIME("系统时间工具"),
    /**
     * 震动帮助工具
     */
    UTILS_VIBRATOR("震动帮助工具"),
    /**
     * 反射工具
     */
    UTILS_REFLECTION("反射工具"),
    /**
     * 字符串工具
     */
    UTILS_STRING("字符串工具"),

    /**
     * 按键锁定
     */
    DEVICE_KEY_LOCKER("设备按键锁定"),

    /**
     * 设备状态栏
     */
    DEVICE_STATE_BAR("设备状态栏"),
    /**
     * 文件下载
     */
    FILE_DOWNLOAD("文件下载"),
    /**
     * 课堂数据持久化
     */
    ABILITY_CLASS_DATA_PERSIST("课堂数据持久化"),
    /**
     * 屏幕亮度
     */
    BRIGHTNESS("屏幕亮度"),
    /**
     * 客户端数据库操作帮助类
     */
    CLIENT_DB_HELPER("ClientDatabaseHelper"),

    /**
     * vr资源管理
     */
    VR_RES_MANAGE("VR资源管理活动"),
    /**
     * vr资源分发
     */
    VR_RES_RECEIVE("VR资源分发"),
    /**
     * vr资源状态上报
     */
    VR_RES_STATE_SYNC("VR资源状态上报"),
    /**
     * vr资源记录
     */
    VR_RES_RECORD("VR资源记录"),
    /**
     * vr播放器帮助
     */
    VR_PLAYER_HELPER("VR播放器帮助");

    /**
     * Text written as the log label. It is assigned once per constant, and uniqueness across
     * constants is not enforced.
     */
    private String tag;

    /**
     * Each constant passes its label here. Labels are free text, and most are Chinese display
     * names rather than the constant name.
     */
    LogTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns the label given at declaration; it never changes after construction.
     */
    public String getTag() {
        return tag;
    }
}
