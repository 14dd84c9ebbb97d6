/*
 * POST message of type MSG_CUSTOM_EVENT that carries an event name, its JSON properties and a
 * completion handler.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

import org.json.JSONObject;

public class DYTrackCustomEventMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public final String mEventName;
    public final JSONObject mProps;
    /**
     * Unlike the name and the properties, the handler is not final, so it can be replaced or
     * cleared after construction.
     */
    public DYTrackResult mCompletionHandler;

    public DYTrackCustomEventMsg(String eventName, JSONObject props, DYTrackResult completionHandler) {
        mEventName = eventName;
        mProps = props;
        mCompletionHandler = completionHandler;
    }

    public DYTrackResult getCompletionHandler() {
        return mCompletionHandler;
    }
    
    public String getEventName() {
        return mEventName;
    }

    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_CUSTOM_EVENT;
    }

    public JSONObject getProps() {
        return mProps;
    }


}
