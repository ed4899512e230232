/*
 * Defines the login state machine as enum constants with codes 0 to 4, names and a transition
 * table, plus two shared values: the uuid of the current login attempt and the last failure
 * reason. These values live on the LOG_IN_ING and LOG_IN_FAILED constants, which are single
 * instances in the JVM, so every activity and every constant sees the same values. Each action
 * asks the given activity to adopt a target state. It updates or clears the shared values only
 * when that call returns true, so a refused change leaves them as they were.
 */
package com.nd.pad.icr.model.login;

import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.state.StateDefinition;
import com.nd.pad.icr.model.state.StateUtils;

/**
 * 登录状态定义
 */
public enum LoginState implements StateDefinition{
    SIGN_OFF(0, "未登录"),

    LOG_IN_ING(1, "登录中"), 
    
    LOG_IN_FAILED(2, "登录失败"), 
         
    LOG_IN_SUCCESS(3, "登录成功"), 
    
    LOG_IN_CONFIRM(4, "登录待确认");
    
    // 状态代码
    private int stateCode;
    
    // 状态名称
    private String stateName;
    
    // 允许切换到的状态
    private LoginState[] allowChangeStates;
    
    // 与登入中状态相关的数据：登录动作uuid
    private String uuid;
    
    // 与登入失败状态相关的数据：登录失败原因
    private String failReason;

    // 所有常量创建后再设置可切换的状态，避免引用尚未初始化的常量
    static {
        // SIGN_OFF can only start a login, and LOG_IN_SUCCESS can only sign off. LOG_IN_SUCCESS is
        // reachable only from LOG_IN_ING. A failed or pending-confirm login may retry by going
        // back to LOG_IN_ING.
        SIGN_OFF.allowChangeStates = new LoginState[]{LOG_IN_ING};
        LOG_IN_ING.allowChangeStates = new LoginState[]{LOG_IN_FAILED, LOG_IN_SUCCESS, LOG_IN_CONFIRM};
        LOG_IN_SUCCESS.allowChangeStates = new LoginState[]{SIGN_OFF};
        LOG_IN_FAILED.allowChangeStates = new LoginState[]{LOG_IN_ING, SIGN_OFF};
        LOG_IN_CONFIRM.allowChangeStates = new LoginState[]{SIGN_OFF, LOG_IN_ING, LOG_IN_FAILED};
    }

    LoginState(int stateCode, String stateName){
        this.stateCode = stateCode;
        this.stateName = stateName;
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

    /**
     * Reads LOG_IN_ING's uuid whichever constant it is called on, so SIGN_OFF.getUuid() returns
     * the same value as LOG_IN_ING.getUuid(). It becomes null after any accepted failure, success,
     * confirm or sign-off.
     */
    public String getUuid(){
        return LOG_IN_ING.uuid;
    }
    
    /**
     * Likewise reads LOG_IN_FAILED's reason from any constant; only loginFailed ever sets it to a
     * non-null value.
     */
    public String getFailReason(){
        return LOG_IN_FAILED.failReason;
    }
    
    @Override
    public String toString(){
    	return "登录" + StateUtils.describeState(this);
    }
    
    /**
     * 登入开始动作
     * 
     * @return 登入开始动作发出成功：true；发出失败：false
     */
    public boolean loginStart(BaseActivity activity, String uuid) {
        // The uuid is recorded only after the activity accepts LOG_IN_ING. The old failure reason
        // is cleared so that a previous attempt's reason is not reported during the new one.
        boolean changed = changeToState(activity, LOG_IN_ING); 
        if(changed){
            LOG_IN_ING.uuid = uuid;
            LOG_IN_FAILED.failReason = null;
        }
        
        return changed;
    }
    
    /**
     * 登入失败动作
     * 
     * @return 登入失败动作发出成功：true；登入失败动作发出失败：false
     */
    public boolean loginFailed(BaseActivity activity, String failReason) {
        // Clears the attempt's uuid and stores the reason. A null failReason leaves getFailReason
        // returning null even in the failed state.
        boolean changed = changeToState(activity, LOG_IN_FAILED);
        if(changed){
            LOG_IN_ING.uuid = null;
            LOG_IN_FAILED.failReason = failReason;
        }

        return changed;
    }    
    
    /**
     * 登入成功动作
     * 
     * @return 登入成功动作发出成功：true；登入成功动作发出失败：false
     */
    public boolean loginSuccess(BaseActivity activity) {
        // Success, confirm and sign-off each clear both shared values once their change is
        // accepted.
        boolean changed = changeToState(activity, LOG_IN_SUCCESS);
        if(changed){
            LOG_IN_ING.uuid = null;
            LOG_IN_FAILED.failReason = null;
        }
        
        return changed;
    }
    
    /**
     * 登出动作
     * 
     * @return 登出动作发出成功：true；登出动作发出失败：false
     */
    public boolean signOff(BaseActivity activity) {
        boolean changed = changeToState(activity, SIGN_OFF);
        if(changed){
            LOG_IN_ING.uuid = null;
            LOG_IN_FAILED.failReason = null;
        }
        
        return changed;
    }
    
    /**
     * 切换到某一状态
     * 
     * @return 切换成功：true；切换失败：false
     */
    private boolean changeToState(BaseActivity activity, LoginState state){
    	// The receiver constant is not used, so LOG_IN_FAILED.loginStart(a, id) and
    	// SIGN_OFF.loginStart(a, id) behave the same; a null activity throws NullPointerException.
    	return activity.setState(state);
    }
    
    /**
     * 是否允许切换到指定的状态
     */
    @Override
    public boolean isAllowChangeToState(StateDefinition state) {
    	return StateUtils.canChangeState(this, state);
    }
    
    /**
     * 确认状态
     * @param loginActivity 当前活动
     * @return 切换成功：true；切换失败：false
     */
	public boolean loginConfirm(BaseActivity loginActivity) {
		boolean changed = changeToState(loginActivity, LOG_IN_CONFIRM);
        if(changed){
            LOG_IN_ING.uuid = null;
            LOG_IN_FAILED.failReason = null;
        }
        
        return changed;
	}

}
