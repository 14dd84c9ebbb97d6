/*
 * Event message handing a listener to the dispatcher; the listener field is final and set once.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.listener.itf.DYListenerItf;

public class DYDelegetaSetEventMsg implements DYEventBaseMsgItf {
    public final DYListenerItf mListener;

    public DYDelegetaSetEventMsg(DYListenerItf listener) {
        mListener = listener;
    }

    public DYListenerItf getListener() {
        return mListener;
    }
}
