/*
 * Defines the responder states INIT, START, UPDATE, END and RESTORE with codes 0 to 4, plus a
 * table of allowed next states. responderStart, responderUpdate and responderEnd ask the given
 * BaseActivity to set a target state. Only when that call returns true do they record or clear an
 * id held on the enum constants themselves. Because those constants are shared, the ids form one
 * process-wide record seen by every caller.
 */
package com.nd.pad.icr.model.responder;

import com.nd.pad.icr.model.activities.common.BaseActivity;
import com.nd.pad.icr.model.state.StateDefinition;
import com.nd.pad.icr.model.state.StateUtils;

public enum ResponderState implements StateDefinition {

    INIT(0, "init"),
    START(1, "start"),
    UPDATE(2, "update"),
    END(3, "end"),
    RESTORE(4, "restore");

    private int stateCode;
    private String stateName;
    private String id;
    /**
     * Assigned in the static block once all constants exist. RESTORE is never assigned, so it
     * stays null and canChangeState allows no move out of it.
     */
    private ResponderState[] allowChangeStates;

    static {
        INIT.allowChangeStates = new ResponderState[]{START, UPDATE, END};
        START.allowChangeStates = new ResponderState[]{START, INIT, UPDATE, END};
        // UPDATE does not list itself, so UPDATE to UPDATE is refused, while START lists START and
        // may re-enter.
        UPDATE.allowChangeStates = new ResponderState[]{INIT, START, END};
        END.allowChangeStates = new ResponderState[]{INIT, START};
    }

    ResponderState(int stateCode, String stateName) {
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

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return StateUtils.describeState(this);
    }


    /**
     * The constant this is called on plays no part. The target is always UPDATE, and the id is
     * written only after activity.setState returns true.
     */
    public boolean responderUpdate(BaseActivity activity, String id) {
        boolean result = changeToState(activity, UPDATE);
        if (result) {
            UPDATE.id = id;
        }
        return result;
    }

    /**
     * On success it clears the START, UPDATE and END ids, the only ones these methods ever set.
     */
    public boolean responderEnd(BaseActivity activity) {
        boolean result = changeToState(activity, END);
        if (result) {
            START.id = null;
            UPDATE.id = null;
            END.id = null;
        }
        return result;
    }

    public boolean responderStart(BaseActivity activity, String id) {
        boolean result = changeToState(activity, START);
        if (result) {
            START.id = id;
        }
        return result;
    }

    private boolean changeToState(BaseActivity activity, ResponderState state) {
        return activity.setState(state);
    }

    @Override
    public boolean isAllowChangeToState(StateDefinition state) {
        return StateUtils.canChangeState(this, state);
    }

}
