/*
 * Event message holding the remaining battery value it was built with, read through one getter.
 */
package com.weldevex.eventsdispatcher.msgs;

public class DYBatteryChangeMsg implements DYEventBaseMsgItf {

    public int mBatteryLeft;

    public DYBatteryChangeMsg(int batteryLeft) {
        mBatteryLeft = batteryLeft;
    }

    public int getBatteryLeft()
    {
        return mBatteryLeft;
    }

}
