/*
 * POST message of type MSG_REPORT_DATA_TO_SERVER that carries one JSON payload. The payload is
 * stored by reference, not copied, so later changes to that object are visible through getPayload.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

import org.json.JSONObject;

public class DYReportScriptDataToServerMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public JSONObject mPayload;
    
    public DYReportScriptDataToServerMsg(JSONObject payload) {
        mPayload = payload;
    }

    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_REPORT_DATA_TO_SERVER;
    }

    public JSONObject getPayload() {
        return mPayload;
    }

}
