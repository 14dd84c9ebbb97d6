package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;

/**
 * Request whose type is whatever the caller passes. The method code is always 1.
 */
public class DYEventsMsg  extends DYHttpBaseMsg {
    
    public DYHttpMsgType mMsgType;
    
    public DYEventsMsg(DYHttpMsgType msgType) {
        mMsgType = msgType;
    }

    @Override
    public int getHTTPMethod() {
        return 1;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return mMsgType;
    }
}
