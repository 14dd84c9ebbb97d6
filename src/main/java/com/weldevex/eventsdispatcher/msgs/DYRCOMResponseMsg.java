/*
 * Pairs recommendation slots with the request that produced them. It records
 * System.currentTimeMillis() at construction, so the response's age in milliseconds can be
 * measured.
 */
package com.weldevex.eventsdispatcher.msgs;

import java.io.Serializable;

import org.json.JSONArray;

public class DYRCOMResponseMsg implements DYEventBaseMsgItf, Serializable {

    public JSONArray mSlots;
    public DYGetRecommendationMsg mRcomMsg;
    public long mTimeCreated;

    public DYRCOMResponseMsg(JSONArray slots, DYGetRecommendationMsg rcomMsg) {
        mTimeCreated = System.currentTimeMillis();

        mSlots = slots;
        mRcomMsg = rcomMsg;
    }

    public DYGetRecommendationMsg getRcomMsg() {
        return mRcomMsg;
    }

    public JSONArray getSlots() {
        return mSlots;
    }

    public long getTimeCreated() {
        return mTimeCreated;
    }

}
