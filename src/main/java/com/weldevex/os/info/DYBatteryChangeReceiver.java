/*
 * Turns battery broadcasts into DY_BATTERY_CHANGE events for the dispatcher. It sends one only
 * when the reported level differs from the last one seen, or for the first broadcast after
 * construction even if the level is unchanged.
 */
package com.weldevex.os.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYBatteryChangeMsg;

public class DYBatteryChangeReceiver extends BroadcastReceiver {

    public DYEventsDispatcher mDispatcher;
    public int mPrevBatteryPct;
    /**
     * Forces the first broadcast through, since mPrevBatteryPct is already seeded from the current
     * level and would otherwise suppress it.
     */
    public boolean mFirstMsg;

    public DYBatteryChangeReceiver(DYEventsDispatcher dispatcher) {
        mDispatcher = dispatcher;
        mPrevBatteryPct = DYDeviceAndOs.getRemainingBatteryPercentage();
        mFirstMsg = true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This is -1 when the extra is missing, and it is compared and dispatched like any other
        // level.
        int currLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        DYLogger.v("DYBatteryChangeReceiver onReceive prevLevel=", mPrevBatteryPct, ", currLevel=", currLevel);
        if (mPrevBatteryPct != currLevel || mFirstMsg) {
            mFirstMsg = false;
            DYEventMsgHolder msgHolder = new DYEventMsgHolder(DYEvents.DY_BATTERY_CHANGE, new DYBatteryChangeMsg(currLevel));
            mDispatcher.onEvent(msgHolder);
            mPrevBatteryPct = currLevel;
        }
    }
}
