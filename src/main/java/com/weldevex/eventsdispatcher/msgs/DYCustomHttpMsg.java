/*
 * POST request to a caller-given full URL that is also a dispatcher event; its parameters come
 * either from a string map or from a JSON object, depending on the constructor used.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

import java.util.HashMap;

import org.json.JSONObject;

public class DYCustomHttpMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public HashMap<String,String> mParams;
    public JSONObject mJsonParams;
    
    /**
     * Only the map is set here, so getParamsJson returns null for messages built this way; the
     * JSON constructor leaves getParams null instead.
     */
    public DYCustomHttpMsg(String fullUrl, HashMap<String,String> params) {
        mParams = params;
        mFullUrl = fullUrl;
    }

    public DYCustomHttpMsg(String fullUrl, JSONObject paramsJson) {
        mJsonParams = paramsJson;
        mFullUrl = fullUrl;
    }

    @Override
    public int getHTTPMethod() {
        // POST, the same as the other requests here. File download uses GET.
        return Request.Method.POST;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_CUSTOM_MSG;
    }

    public HashMap<String,String> getParams()
    {
        return mParams;
    }

    public JSONObject getParamsJson() { return mJsonParams;}

}
