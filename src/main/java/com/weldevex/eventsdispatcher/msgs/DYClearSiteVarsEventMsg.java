package com.weldevex.eventsdispatcher.msgs;

public class DYClearSiteVarsEventMsg implements DYEventBaseMsgItf {

    public final String[] mNames;

    public DYClearSiteVarsEventMsg(String[] names) {
        mNames = names;
    }

    public String[] getNames() {
        return mNames;
    }
}
