/*
 * Carries a JSON object of affinities as an event message; the object is kept by reference and is
 * not checked for null.
 */
package com.weldevex.eventsdispatcher.msgs;

import org.json.JSONObject;

public class DYSetAffinitiesMsg implements DYEventBaseMsgItf {
    
    public JSONObject mAffinities;
    
    public DYSetAffinitiesMsg(JSONObject affMap) {
        mAffinities = affMap;
    }

    public JSONObject getAffinities() {
        return mAffinities;
    }

}
