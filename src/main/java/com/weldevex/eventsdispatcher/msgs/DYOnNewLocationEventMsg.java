/*
 * Event message carrying a new Android Location to the dispatcher; the reference is final.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.location.Location;

public class DYOnNewLocationEventMsg implements DYEventBaseMsgItf {

    public final Location mLocation;

    public DYOnNewLocationEventMsg(Location location) {
        mLocation = location;
    }

    public Location getLocation() {
        return mLocation;
    }
}
