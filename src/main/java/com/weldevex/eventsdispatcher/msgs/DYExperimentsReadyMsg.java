/*
 * Event message carrying a final experiments state object to the dispatcher, read through one
 * getter.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.state.DYExperimentsState;

public class DYExperimentsReadyMsg implements DYEventBaseMsgItf {

    public final DYExperimentsState mExpState;

    public DYExperimentsReadyMsg(DYExperimentsState expState) {
        mExpState = expState;
    }

    public DYExperimentsState getExperimentsState() {
        return mExpState;
    }
}
