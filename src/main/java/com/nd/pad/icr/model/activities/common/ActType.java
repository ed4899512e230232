/*
 * Enumerates the classroom activity types. Each constant pairs an integer code, the value carried
 * as activity_type, with a text description, and getActTypeByCode maps a received code back to its
 * constant.
 */
package com.nd.pad.icr.model.activities.common;

public enum ActType {
    /**
     * {0, "undefined"}
     */
    UNDEFINED(0, "undefined"),
    /**
     * { -2, "exception"}
     */
    TRANS_EXCEPTION(-2, "exception"),
    /**
     * state restore
     */
    STATE_RESTORE(-3, "state restore"),
    /**
     * network status change
     */
    STUDENT_NETWORK_STATE( -4, "网络状态改变"),

    /**
     * {100, "教师端通用Activity"}
     */
    TEACHER_COMMON(100, "教师端通用Activity"),
    /**
     * {200, "课堂准备"}
     */
    CLASS_PREPARE(200, "课堂准备"),
    /**
     * {202, "开始上课"}
     */
    CLASS_BEGIN(202, "开始上课"),
    /**
     * {203, "学生登录"}
     */
    STUDENT_LOGIN(203, "学生登录"),

    /**
     * {204, "教师点名活动"}
     */
    TEACHER_NAMEDCLASS(204, "教师点名活动"),

    STUDENT_COURSEWARE_RECEIVE(205, "接收课件"),
    /**
     * {206, "内容讲解"}
     */
    TEACHING(206, "内容讲解"),

    STUDENT_ACTION_LOCK(207, "锁屏"),

    SYNC_SCREEN_SHOT(208, "推屏"),

    REWARD(209, "奖励"),

    CLASS_END(210, "下课"),

    CLASS_STATE_SYNC(211, "请求同步当前课堂状态"),

    DEVICE_STATUS_SYNC(212, "同步当前设备状态"),

    KICK_OFF(213, "踢下线"),

    LOG_OUT(215, "学生主动退出课堂会话"),

    SUBJECTTOOL_SYNC(220, "学科工具推送"),

    EXERCISE(300, "随堂练习"),

    EXERCISE_START(301, "随堂练习开始"),

    EXERCISE_SUBMIT(302, "随堂练习提交答案"),

    EXERCISE_HAND_IN(303, "随堂练习老师收卷结束"),

    EXERCISE_RESULT(304, "随堂练习结果公布"),

    EXERCISE_END(305, "随堂练习结束"),

    PLAY_VR(399, "播放VR"),

    /**
     * 人气投票activity_id = 216
     */
    VOTE(216, "人气投票"),

    TEACHER_ASSIGNMENT(306, "老师布置作业"),

    STUDENT_COURSEWARE_PLAY(401, "课件播放"),

    MODULE_ADHOC(1001, "1001通道"),

    RESPONDER(217, "抢答活动"),

    //VR资源管理
    VR_RES_MANAGE(390,"VR资源管理"),

    //接收VR资源
    VR_RES_RECEIVE(391,"接收VR资源"),

    //VR资源状态上报
    VR_RES_STATE_SYNC(392,"VR资源状态上报"),

    /**
     * VR使用受限场景。
     */
    VR_FORBIDDEN(397,"VR使用受限");

    /**
     * Code, 同每个activity对应的activity_type的值。
     */
    private int code;
    /**
     * 文字描述
     */
    private String value;

    /**
     * @param code
     *            , id
     * @param value
     *            , 值（description）
     */
    ActType(int code, String value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return this.code;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Overrides Enum.toString, so string concatenation and log lines show the code and description
     * instead of the constant name. name() still returns the constant name.
     */
    @Override
    public String toString() {
        return "ActType{" +
                "code=" + code +
                ", value='" + value + '\'' +
                '}';
    }

    /**
     * 根据Code获得对应的ActType值。
     * @param code
     * @return 如果Code一致，就返回Code对应的activity_type， 否则返回null。
     */
    public static ActType getActTypeByCode(int code) {
        // Stays null unless the scan finds a constant whose code matches exactly.
        ActType actType = null;

        // A linear scan over values() in declaration order. The constants are not sorted by code
        // (VOTE, 216, follows PLAY_VR, 399), but that has no effect here because codes are
        // compared exactly.
        for (ActType candidate : values()) {
            if (candidate.getCode() == code) {
                actType = candidate;
                break;
            }
        }
        // Returns null for any code not listed, for example 214 or 1, so callers must check the
        // result before using it.
        return actType;
    }
}
