/*
 * Turns broadcasts into DY_CONNECTIVITY_CHANGE events by re-reading the type with
 * DYDeviceAndOs.getNetworkType rather than from the intent. It dispatches only when the type
 * differs from the last one seen, or on the first broadcast.
 */
package com.weldevex.os.info;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYNetworkTypeChangeMsg;

/**
 * BroadcastReceiver that reports network type changes to the events dispatcher.
 */
public class DYNetworkChangeReceiver extends BroadcastReceiver {

	public int mLastKnownType;
	public DYEventsDispatcher mDyEventsDispatcher;
	public boolean mFirstMsg;
	
	public DYNetworkChangeReceiver(DYEventsDispatcher dispatcher) {
		// Seeded at construction, so mFirstMsg is what lets the first broadcast report even an
		// unchanged type.
		mLastKnownType = DYDeviceAndOs.getNetworkType();
		mDyEventsDispatcher = dispatcher;
		mFirstMsg = true;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		int currType = DYDeviceAndOs.getNetworkType();
		DYLogger.v("DYNetworkChangeReceiver onReceive prevType=", mLastKnownType, ", currType=", currType);
		if (mLastKnownType != currType || mFirstMsg) {
			mFirstMsg = false;
			// The new type comes first and the previous one second; mLastKnownType is updated only
			// after dispatch, so the message carries the old value.
			DYNetworkTypeChangeMsg networkTypeChangeMsg = new DYNetworkTypeChangeMsg(currType, mLastKnownType);
			DYEventMsgHolder eventMsgHolder = new DYEventMsgHolder(DYEvents.DY_CONNECTIVITY_CHANGE, networkTypeChangeMsg);
			mDyEventsDispatcher.onEvent(eventMsgHolder);
			mLastKnownType = currType;
		} 
	}
}
