package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

/**
 * Request whose type is whatever the caller passes. The method is always POST.
 */
public class DYEventsMsg  extends DYHttpBaseMsg {
    
    public DYHttpMsgType mMsgType;
    
    public DYEventsMsg(DYHttpMsgType msgType) {
        mMsgType = msgType;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return mMsgType;
    }
}
