/*
 * POST page view request that is also a dispatcher event, carrying a unique ID, a JSON context and
 * a track result handler. The ID and context are final, while the handler field is not.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

import org.json.JSONObject;

public class DYPageViewEventMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public final String mUniqueID;
    public final JSONObject mContext;
    public DYTrackResult mCompletionHandler;

    public DYPageViewEventMsg(String uniqueID, JSONObject context, DYTrackResult completionHandler) {
        mUniqueID = uniqueID;
        mContext = context;
        mCompletionHandler = completionHandler;
    }

    public String getUniqueID() {
        return mUniqueID;
    }

    public JSONObject getContext() {
        return mContext;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_PAGE_VIEW;
    }

    /**
     * Overrides the base getter so it returns the handler given to the constructor, which is null
     * if none was passed.
     */
    @Override
    public DYTrackResult getCompletionHandler() {
        return mCompletionHandler;
    }
}
