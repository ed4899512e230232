package com.nd.pad.icr.model.activities.common;

/**
 * 触发类型枚举
 * 
 * <p/>
 * <ol>
 * <li>CREATE，create an activity</li>
 * <li>RULE_FLOW_CREATE，</li>
 * <li>RULE_PARENT_CREATE</li>
 * <li>NETWORK_MESSAGE_CREATE</li>
 * <li>MESSAGE_CREATE</li>
 * <li>STATE_SYNC_CREATE</li>
 * <li>LOCAL_STATE_RESTORE_CREATE</li>
 * <li>STOP</li>
 * <li>START_FAIL_STOP</li>
 * <li>RULE_MUTEX_STOP</li>
 * <li>RULE_PARENT_STOP</li>
 * <li>SYSTEM_INIT_STOP</li>
 * <li>FINISH</li>
 * </ol>
 * @see com.nd.pad.icr.model.activities.common.TriggerCondition
 */

public enum TriggerType {

	/**
	 * 直接create一个activity
	 */
	CREATE,

	/**
	 * 规则引擎流程创建
	 */
	RULE_FLOW_CREATE,

	/**
	 * 规则引擎父节点创建
	 */
	RULE_PARENT_CREATE,

	/**
	 * 网络消息创建时触发
	 */
	NETWORK_MESSAGE_CREATE,

	/**
	 * 消息创建时触发,本地消息
	 */
	MESSAGE_CREATE,

	/**
	 * 状态同步创建
	 */
	STATE_SYNC_CREATE,

	/**
	 * 本地状态恢复创建
	 */
	LOCAL_STATE_RESTORE_CREATE,

	/**
	 * 中止时触发
	 */
	STOP,

	/**
	 * Activity start 失败时触发
	 */
	START_FAIL_STOP,

	/**
	 * 规则引擎互斥 中止
	 */
	RULE_MUTEX_STOP,

	/**
	 * 规则引擎父节点 结束，子节点中止
	 */
	RULE_PARENT_STOP,

	/**
	 * 系统初始化设置 中止
	 */
	SYSTEM_INIT_STOP,

	/**
	 * 正常结束
	 */
	FINISH
}
