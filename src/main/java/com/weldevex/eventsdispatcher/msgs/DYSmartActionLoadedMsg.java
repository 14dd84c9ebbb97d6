/*
 * Pairs a smart action ID with its JSON data as an event message. getSmartActionData returns the
 * JSON object stored at construction.
 */
package com.weldevex.eventsdispatcher.msgs;

import org.json.JSONObject;

public class DYSmartActionLoadedMsg implements DYEventBaseMsgItf {
    
    public String mSmartActionId;
    public JSONObject mJsonData;
    
    public DYSmartActionLoadedMsg(String smartActionId, JSONObject jsonData) {
        mSmartActionId = smartActionId;
        mJsonData = jsonData;
    }

    
    public JSONObject getSmartActionData() {
        return mJsonData;
    }

    public String getSmartActionId() {
        return mSmartActionId;
    }

}
