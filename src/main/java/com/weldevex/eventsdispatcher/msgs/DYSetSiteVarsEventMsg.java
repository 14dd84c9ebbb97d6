/*
 * Wraps a map of site variables, with string keys and string values, as an event message. The map
 * is stored by reference, so changes the caller makes afterwards are visible through getSiteVars.
 */
package com.weldevex.eventsdispatcher.msgs;

import java.util.HashMap;

public class DYSetSiteVarsEventMsg implements DYEventBaseMsgItf {
    
    public final HashMap<String, String> mMap;
    
    public DYSetSiteVarsEventMsg(HashMap<String, String> map) {
        mMap = map;
    }
    
    
    public HashMap<String, String> getSiteVars() {
        return mMap;
    }

}
