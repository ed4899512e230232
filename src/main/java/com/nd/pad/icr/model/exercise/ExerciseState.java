/*
 * Defines the in-class exercise state machine as enum constants, each with a numeric code 1 to 5,
 * a name and a table of states it may move to. The action methods (start, submit, handIn,
 * publishResult, exit) do not change the enum itself. Each asks the given activity to adopt a
 * target state and returns that activity's answer. isAllowChangeToState answers whether a move is
 * legal by passing this constant's table to StateUtils.
 */
package com.nd.pad.icr.model.exercise;

import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.state.StateDefinition;
import com.nd.pad.icr.model.state.StateUtils;

/**
 * 随堂练习的状态
 */
public enum ExerciseState implements StateDefinition{
	
	EXAMING(1, "STATE_EXAMING"),     // 随堂练习进行中
	
	ANSWER_COMMITTED(2, "学生已提交答案"),   // 学生端已提交答案之后
	HAND_IN(3, "STATE_EXAM_HAND_IN_ING"),	// 随堂测试停止并收回时
	RESULT_PUBLISHED(4, "STATE_EXAM_STAT_RESULT"),   // 结果发布时
	EXERCISE_FINISH(5, "EXIT");			// 随堂测试结束
	
	// 状态代码
    private int stateCode;
    
    // 状态名称
    private String stateName;
    
    // 允许切换到的状态
    private ExerciseState[] allowChangeStates;

    // 所有常量创建后再设置可切换的状态，避免引用尚未初始化的常量
    static {
        // The flow only moves forward: no table lists a state with a lower code. Every state
        // except EXERCISE_FINISH lists EXERCISE_FINISH, so exit is reachable from each active
        // state. EXAMING may also skip ANSWER_COMMITTED and go straight to HAND_IN.
        EXAMING.allowChangeStates = new ExerciseState[]{ANSWER_COMMITTED, HAND_IN, EXERCISE_FINISH};
        ANSWER_COMMITTED.allowChangeStates = new ExerciseState[]{HAND_IN, EXERCISE_FINISH};
        HAND_IN.allowChangeStates = new ExerciseState[]{RESULT_PUBLISHED, EXERCISE_FINISH};
        RESULT_PUBLISHED.allowChangeStates = new ExerciseState[]{EXERCISE_FINISH};
        // The final state gets null rather than an empty array, so getAllowChangeState returns
        // null for EXERCISE_FINISH.
        EXERCISE_FINISH.allowChangeStates = null;
    }

    ExerciseState(int stateCode, String stateName){
        this.stateCode = stateCode;
        this.stateName = stateName;
    }
    
    /**
     * 呼叫随堂练习开始
     * 
     * @param activityId 当前活动
     */
    public boolean start(BaseActivity activityId){
    	// The constant this is called on is not used; the result is whatever activity.setState
    	// returns for EXAMING.
    	return changeToState(activityId, EXAMING);
    }
    
    /**
     * 随堂练习答案提交
     * 
     * @param activityId 当前活动
     */
    public boolean submit(BaseActivity activityId){
    	return changeToState(activityId, ANSWER_COMMITTED);
    }
    
    /**
     * 随堂练习答案上交
     * 
     * @param activityId 当前活动
     */
    public boolean handIn(BaseActivity activityId){
    	return changeToState(activityId, HAND_IN); 
    }
    
    /**
     * 随堂练习结果公布
     * 
     * @param activityId 当前活动
     */
    public boolean publishResult(BaseActivity activityId){
    	return changeToState(activityId, RESULT_PUBLISHED);
    }
    
    /**
     * 随堂练习结束
     * 
     * @param activityId 当前活动
     */
    public boolean exit(BaseActivity activityId){
    	return changeToState(activityId, EXERCISE_FINISH);
    }
    
    /**
     * 获取状态码
     */
    @Override
    public int getStateCode() {
        return stateCode;
    }
    
    /**
     * 获取状态名称
     */
    @Override
    public String getStateName() {
        return stateName;
    }
    
    @Override
    public StateDefinition[] getAllowChangeState() {
        return allowChangeStates;
    }
    
    @Override
    public String toString(){
    	// The prefix 随堂练习 tells exercise states apart from LoginState, which prefixes the same
    	// StateUtils description with 登录.
    	return "随堂练习" + StateUtils.describeState(this);
    }
    
    /**
     * 切换到某一状态
     * 
     * @return 切换成功：true；切换失败：false
     */
    private boolean changeToState(BaseActivity activity, ExerciseState state){
    	// Every action method ends up here, so a null activity throws NullPointerException.
    	return activity.setState(state);
    }
    
    /**
     * 是否允许切换到指定的状态
     */
    @Override
    public boolean isAllowChangeToState(StateDefinition state) {
        // For EXERCISE_FINISH the table handed to StateUtils is null.
        return StateUtils.canChangeState(this, state);
    }
    
}
