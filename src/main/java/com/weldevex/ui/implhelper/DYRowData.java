package com.weldevex.ui.implhelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data of a single row in the events and campaigns lists
 */
public class DYRowData {

    /**
     * String getters return "" for a missing key and boolean getters return false. getEventProps
     * and getValidationErrors may return null.
     */
    public JSONObject mRowData;

    public DYRowData(JSONObject vRowData) {
        mRowData = vRowData;
    }

    /**
     * returns event/campaign date created, can be empty if does not exists
     */
    public String getDate() {
        return getOriginalEvent().optString("time");
    }

    /**
     * returns event props
     */
    public JSONObject getEventProps() {
        return getOriginalEvent().optJSONObject("eventProps");
    }

    /**
     * returns if event/campaign was verified on backend
     */
    public boolean getIsVerified() {
        return mRowData.optBoolean("valid");
    }

    /**
     * returns event/campaign name as sent from backend
     */
    public String getName() {
        return getOriginalEvent().optString("eventName");
    }

    /**
     * original event sent in api, or an empty object if there is none
     */
    public JSONObject getOriginalEvent() {
        // The fallback is a new empty object on each call, so changes made to it are not kept in
        // mRowData. The getters that read through it therefore never see null.
        return mRowData.optJSONObject("originalEvent") != null ? mRowData.optJSONObject("originalEvent") : new JSONObject();
    }

    /**
     * returns should the view show this type of events
     */
    public boolean getShow() {
        return mRowData.optBoolean("show");
    }

    /**
     * returns the event/campaign timestamp
     */
    public String getTimeStamp() {
        return getOriginalEvent().optString("timestamp");
    }

    /**
     * returns row type(Section Header/Title etc)
     */
    public String getType() {
        return mRowData.optString("type");
    }

    /**
     * returns event/campaign validation errors as sent from backend
     */
    public JSONArray getValidationErrors() {
        return mRowData.optJSONArray("validationErrors");
    }

    @Override
    public String toString() {
        return mRowData.toString();
    }
}
