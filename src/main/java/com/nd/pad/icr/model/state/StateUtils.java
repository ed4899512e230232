/*
 * Static helpers shared by the state enums: one formats a state's name and code, and one checks a
 * transition against the source state's allowed list.
 */
package com.nd.pad.icr.model.state;

public final class StateUtils {

    private StateUtils() {

    }

    public static String describeState(StateDefinition state) {
        return "状态【" + state.getStateName() + "," +
            "code=" + state.getStateCode() + "】";
    }

    /**
     *
     * 判定状态转换是否允许，true-允许. <br>
     */
    public static boolean canChangeState(StateDefinition from, StateDefinition to) {
        StateDefinition[] allowStates = from.getAllowChangeState();
        boolean result = true;
        // A null or empty list allows nothing, so ResponderState.RESTORE, whose list is never set,
        // can move nowhere.
        if (allowStates == null || allowStates.length <= 0) {
            result = false;
        } else {
            result = false;
            for (StateDefinition state : allowStates) {
                // Compares by identity, which matches enum constants. For example, START to START
                // gives true because START lists itself.
                if (state == to) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

}
