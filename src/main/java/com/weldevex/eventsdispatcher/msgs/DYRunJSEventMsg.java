/*
 * Wraps one string of JavaScript code, fixed at construction, as an event message.
 */
package com.weldevex.eventsdispatcher.msgs;

public class DYRunJSEventMsg implements DYEventBaseMsgItf {
    
    public final String mJSCode;
    
    public DYRunJSEventMsg(String jsCode) {
        mJSCode = jsCode;
    }
    
    
    public String getJSCode() {
        return mJSCode;
    }

}
