/*
 * Event message carrying a JSON payload as a raw string; nothing here parses it.
 */
package com.weldevex.eventsdispatcher.msgs;

public class DYMobileBridgeMsg implements DYEventBaseMsgItf {

    public String mJsonDataStr;

    public DYMobileBridgeMsg(String jsonDataStr) {
        mJsonDataStr = jsonDataStr;
    }

    public String getJsonDataStr()
    {
        return mJsonDataStr;
    }
}
