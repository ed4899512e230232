package com.nd.pad.icr.model.state;

/**
 * StateUtils compares allowed targets by identity, so getAllowChangeState must return the same
 * instances that callers pass in.
 */
public interface StateDefinition {

    /**
     * 当前状态的编码
     *
     * @return 状态编码
     */
    int getStateCode();

    /**
     * 当前状态的名称
     *
     * @return 状态名称
     */
    String getStateName();

    /**
     * 当前状态下允许变换到的状态
     *
     * @return 状态列表
     */
    StateDefinition[] getAllowChangeState();

    /**
     * 判断当前状态是否允许变换成了目的状态
     *
     * @param state 目的状态
     * @return true - 允许;false-不允许
     */
    boolean isAllowChangeToState(StateDefinition state);


}
