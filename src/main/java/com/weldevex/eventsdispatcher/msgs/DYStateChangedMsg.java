/*
 * Announces a change of state. It carries the state object, the kind of change as an enum value
 * and JSON details of the change, all of them final and set at construction.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.state.DYStateItf;

import org.json.JSONObject;

public class DYStateChangedMsg implements DYEventBaseMsgItf {

    public final DYStateItf mState;
    public final DYStateEnum mStateEnum;
    public final JSONObject mChangeData;

    public DYStateChangedMsg(DYStateItf state, DYStateEnum stateEnum, JSONObject changeData) {
        mState = state;
        mStateEnum = stateEnum;
        mChangeData = changeData;
    }

    public JSONObject getChangeData() {
        return mChangeData;
    }

    public DYStateItf getState() {
        return mState;
    }

    public DYStateEnum getStateEnum() {
        return mStateEnum;
    }
    
    
    /**
     * Four kinds of change: the initial state, and the connected, disconnected and updated
     * transitions of developer mode.
     */
    public static enum DYStateEnum {
        INIT_STATE, DEV_MODE_CONNECTED, DEV_MODE_DISCONNECTED, DEV_MODE_UPDATED;
    }

}
