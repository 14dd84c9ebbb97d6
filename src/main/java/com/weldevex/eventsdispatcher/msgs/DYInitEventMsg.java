package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

/**
 * The init request. It also carries the setSecret completion handler to DYListenerHandler.
 */
public class DYInitEventMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public DYInitEventMsg(DYSetSecretResult completionHandler) {
        mCompletionHandler = completionHandler;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_INIT;
    }
}
