package com.weldevex.eventsdispatcher.msgs;

public class DYClearSiteVarsEventMsg implements DYEventBaseMsgItf {

    private String[] mNames;

    public String[] getNames() {
        return mNames;
    }
}
