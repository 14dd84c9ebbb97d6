/*
 * Holds the fields of one notification parsed from a JSON object, plus a separate report-data
 * object, and exposes them through plain getters. The constructor first runs setNoneStringVals,
 * which maps DYStyle to a type constant, parses DYVibrate as a boolean, and parses DYActions and
 * DYProducts from JSON strings. It then copies the string fields with optString, so missing keys
 * become empty strings rather than null.
 */
package com.weldevex.ui;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYNativeNotifHolder {

    public static final int NO_TYPE = 0;
    public static final int SIMPLE = 1;
    public static final int BIG_TEXT = 2;
    public static final int BIG_PIC = 3;
    public static final int CAROUSEL = 4;
    public static final int SINGLE_PRODUCT = 5;
    public String mTitle;
    public String mText;
    public String mIcon;
    public String mBigImageUrl;
    public JSONArray mObjects;
    public JSONObject mReportData;
    public String mDefaultAction;
    public JSONArray mActions;
    public String mSound;
    public boolean mVibrate = false;
    /**
     * Stays NO_TYPE when DYStyle is missing or empty, and also when it names no known style.
     */
    public int mType = NO_TYPE;
    public String mCustomLayoutName;
    public String mSummaryText;
    public String mBigTitleText;
    public String mBigContentText;

    public DYNativeNotifHolder(JSONObject mainObj, JSONObject reportData) {
        mReportData = reportData;
        setNoneStringVals(mainObj);

        this.mTitle = mainObj.optString("DYTitle");
        this.mText = mainObj.optString("DYMessageText");
        this.mBigImageUrl = mainObj.optString("DYMedia");
        this.mDefaultAction = mainObj.optString("DYOpenAction");
        this.mIcon = mainObj.optString("DYIcon");
        this.mCustomLayoutName = mainObj.optString("DYCustomLayoutName");
        this.mSummaryText = mainObj.optString("DYSummaryText");
        this.mBigTitleText = mainObj.optString("DYBigTitleText");
        this.mBigContentText = mainObj.optString("DYBigContentText");
        this.mSound = mainObj.optString("DYSound");
        // Keeps the array parsed from a DYProducts string; only if that was absent or failed does
        // it read DYProducts as a JSON array directly, which may leave it null.
        this.mObjects = mObjects != null ? mObjects : mainObj.optJSONArray("DYProducts");
    }

    /**
     * Exact, case-sensitive match; e.g. "DYImageNotif" gives BIG_PIC (3), while any unknown name
     * gives NO_TYPE.
     */
    private int convertStringToType(String type) {
        switch (type) {
            case "DYSimpleNotif":
                return SIMPLE;
            case "DYBigTextNotif":
                return BIG_TEXT;
            case "DYImageNotif":
                return BIG_PIC;
            case "DYCarouselNotif":
                return CAROUSEL;
            case "DYSingleProductNotif":
                return SINGLE_PRODUCT;
            default:
                return NO_TYPE;

        }
    }

    private void setNoneStringVals(JSONObject mainObj) {
        String style = mainObj.optString("DYStyle");
        if (!DYStrUtils.isEmpty(style)){
            mType = convertStringToType(style);
        }

        String vibrate = mainObj.optString("DYVibrate");
        if (!DYStrUtils.isEmpty(vibrate)){
            // Boolean.parseBoolean ignores case and yields false for any text other than "true",
            // so e.g. "yes" turns vibration off.
            mVibrate = Boolean.parseBoolean(vibrate);
        }
        String actions = mainObj.optString("DYActions");
        if (!DYStrUtils.isEmpty(actions)){
            // A malformed actions string leaves mActions null and is reported through the error
            // log instead of being thrown.
            try {
                mActions = new JSONArray(actions);
            } catch (Throwable t) {
                DYLogger.sendErrorLogMsg(t, "Cant parse notification actions json");
            }
        }
        String objects = mainObj.optString("DYProducts");
        if (!DYStrUtils.isEmpty(objects)){
            try {
                // On a parse failure mObjects stays null here, so the constructor falls back to
                // reading DYProducts as an array.
                mObjects = new JSONArray(objects);
            }
            catch (Throwable t){
                DYLogger.d("Parsing failure in setNoneStringVals, ");
            }
        }
    }

    public JSONArray getActions() {
        return mActions;
    }

    public String getBigContentText() {
        return mBigContentText;
    }

    public String getBigImageUrl() {
        return mBigImageUrl;
    }

    public String getBigTitleText() {
        return mBigTitleText;
    }

    public String getCustomLayoutName() {
        return mCustomLayoutName;
    }

    public String getDefaultAction() {
        return mDefaultAction;
    }

    public String getIconResourceName() {
        return mIcon;
    }

    public JSONArray getObjects() {
        return mObjects;
    }

    public JSONObject getReportData() {
        return mReportData;
    }

    public String getSound() {
        return mSound;
    }

    public String getSummaryText() {
        return mSummaryText;
    }

    public String getText() {
        return mText;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType() {
        return mType;
    }

    public boolean getVibrate() {
        return mVibrate;
    }
}
