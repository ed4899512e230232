/*
 * Defines the class-session states of a state machine, each with a numeric code, a display name
 * and the list of states it may move to. The lists are filled in the static block. The can*
 * methods and isAllowChangeToState only test that list through StateUtils.canChangeState. The
 * action methods instead ask the ClassActivityManager singleton to change state and return its
 * answer, and they never consult the list themselves.
 */
package com.nd.pad.icr.model.state;

import com.nd.pad.icr.model.activities.common.ClassActivityManager;

/**
 * 这里定义了为iCR状态控制机模块使用的结构体
 * 
 */
public enum ClassState implements StateDefinition {
    /**
     * 未连接
     */
    DISCONNECT(9, "未连接"),

    /**
     * 未登录
     */
    SIGN_OFF(10, "未登录"),

    /**
     * 已登陆等待老师上课
     */
    WAITING_FOR_TEACHING(30, "等待老师上课"),

    /**
     * VR资源播放
     */
    PLAY_VR(31, "VR资源播放"),

    /**
     * 等待分发资源
     */
    WAIT_VR_RESOURCE_TRANSFER(32, "等待分发资源"),

    /**
     * 处理分发资源
     */
    VR_RESOURCE_TRANSFER(33, "资源分发"),

    /**
     * 恢复中
     */
    RESTORING(1, "恢复中");


    /**
     * 状态定义
     *
     */
    private int stateCode;
    private String stateName;
    private ClassState[] allowChangeStates;


    static {

        // Each line fixes the legal targets of one state. For example, DISCONNECT lists only
        // SIGN_OFF and WAIT_VR_RESOURCE_TRANSFER, so DISCONNECT.canFinishLogin() is false.
        DISCONNECT.allowChangeStates = new ClassState[]{SIGN_OFF, WAIT_VR_RESOURCE_TRANSFER};

        // SIGN_OFF does not list WAITING_FOR_TEACHING, but RESTORING does, so from SIGN_OFF the
        // table reaches teaching by way of RESTORING.
        SIGN_OFF.allowChangeStates = new ClassState[]{DISCONNECT, RESTORING};

        WAITING_FOR_TEACHING.allowChangeStates = new ClassState[]{DISCONNECT, PLAY_VR, SIGN_OFF};

        PLAY_VR.allowChangeStates = new ClassState[]{DISCONNECT, WAITING_FOR_TEACHING, SIGN_OFF};

        // RESTORING lists itself, so canRestoreState() is still true while already restoring.
        RESTORING.allowChangeStates = new ClassState[]{DISCONNECT, WAITING_FOR_TEACHING, RESTORING, PLAY_VR, SIGN_OFF};

        WAIT_VR_RESOURCE_TRANSFER.allowChangeStates = new ClassState[]{DISCONNECT, VR_RESOURCE_TRANSFER, SIGN_OFF};

        // The two transfer states list each other. From WAIT_VR_RESOURCE_TRANSFER,
        // canTransferVRResource() is true, and from VR_RESOURCE_TRANSFER,
        // canWaitVRResourceTransfer() is true.
        VR_RESOURCE_TRANSFER.allowChangeStates = new ClassState[]{DISCONNECT, WAIT_VR_RESOURCE_TRANSFER, SIGN_OFF};

    }


    /**
     * Codes do not follow declaration order (RESTORING is 1, DISCONNECT is 9), so a code must
     * never be derived from the ordinal.
     */
    ClassState(int stateCode, String stateName) {
        this.stateCode = stateCode;
        this.stateName = stateName;
    }

    /**
     * It asks the manager whatever the current constant is. Call canDisconnect first when the move
     * must follow the table.
     */
    public boolean disconnect() {
        return changeToState(DISCONNECT);
    }

    public boolean canDisconnect() {
        return isAllowChangeToState(DISCONNECT);
    }

    public boolean signOff() {
        return changeToState(SIGN_OFF);
    }

    public boolean canSignOff() {
        return isAllowChangeToState(SIGN_OFF);
    }

    public boolean finishLogin() {
        return changeToState(WAITING_FOR_TEACHING);
    }

    public boolean canFinishLogin() {
        return isAllowChangeToState(WAITING_FOR_TEACHING);
    }

    public boolean canStartPlayVR() {
        return isAllowChangeToState(PLAY_VR);
    }

    public boolean startPlayVR() {
        return changeToState(PLAY_VR);
    }

    /**
     * It tests the same target as canFinishLogin, so the two always agree, just as startTeach and
     * finishLogin both target WAITING_FOR_TEACHING.
     */
    public boolean canStartTeach() {
        return isAllowChangeToState(WAITING_FOR_TEACHING);
    }

    public boolean startTeach() {
        return changeToState(WAITING_FOR_TEACHING);
    }

    public boolean canWaitVRResourceTransfer() {
        return isAllowChangeToState(WAIT_VR_RESOURCE_TRANSFER);
    }

    public boolean transferVRResource() {
        return changeToState(VR_RESOURCE_TRANSFER);
    }

    public boolean canTransferVRResource() {
        return isAllowChangeToState(VR_RESOURCE_TRANSFER);
    }

    public boolean waitVRResourceTransfer() {
        return changeToState(WAIT_VR_RESOURCE_TRANSFER);
    }

    public boolean restoring() {
        return changeToState(RESTORING);
    }

    public boolean canRestoreState() {
        return isAllowChangeToState(RESTORING);
    }

    @Override
    public int getStateCode() {
        return stateCode;
    }

    @Override
    public String getStateName() {
        return stateName;
    }

    @Override
    public StateDefinition[] getAllowChangeState() {
        return allowChangeStates;
    }

    @Override
    public String toString() {
        // Prefixes the shared description with 课堂, so SIGN_OFF prints 课堂状态【未登录,code=10】.
        return "课堂" + StateUtils.describeState(this);
    }

    private boolean changeToState(ClassState state) {
        return ClassActivityManager.getInstance().changeState(state);
    }

    @Override
    public boolean isAllowChangeToState(StateDefinition state) {
        return StateUtils.canChangeState(this, state);
    }

}
