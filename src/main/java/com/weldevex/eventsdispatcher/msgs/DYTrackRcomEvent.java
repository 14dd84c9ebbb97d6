/*
 * POST message of type MSG_TRACK_RCOM for a recommendation widget event. It carries the context,
 * the widget ID, the recommendation JSON, an event type string and SKUs. Its helper methods read
 * the recommendation's "slots" array and "fId" value to build the reported events, the strategy
 * IDs and the feed ID. Parsing errors are swallowed and give empty or null results instead of
 * throwing.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYTrackRcomEvent extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    /**
     * Event type strings. WIMP and PIMP are the two entry types that getEventsFromWIMP emits.
     */
    public final static String WIMP = "WIMP";
    public final static String PIMP = "PIMP";
    public final static String PCLICK = "PCLICK";

    public final static String PRIMP = "PRIMP";
	
    public String mWidgetId;
    public JSONObject mRecommendations;
    public JSONObject mContext;
    public String mType;
    public String[] mSkus;

    public DYTrackRcomEvent(JSONObject context, String widgetId, JSONObject recommendation, 
                            String type, String[] skus) {
        mRecommendations = recommendation;
        mContext = context;
        mWidgetId = widgetId;
        mType = type;
        mSkus = skus;
    }

    public JSONObject getContext() {
        return mContext;
    }

    /**
     * Groups slot SKUs by strategy ID, then emits two entries per strategy: a WIMP entry {type,
     * strId}, then a PIMP entry whose pId holds that strategy's SKU array. Example: slots a/1,
     * b/2, a/3 give WIMP a, PIMP a [1,3], WIMP b, PIMP b [2]. Strategy order follows the
     * JSONObject key iteration, not slot order.
     */
    public JSONArray getEventsFromWIMP() {
        JSONArray arrToRet = new JSONArray();
        // A slot missing strId, item or sku, or a null mRecommendations, ends the method through
        // the empty catch. Such failures happen in the grouping loop, before anything is added, so
        // the returned array is empty.
        try {
            JSONArray slotsArr = mRecommendations.optJSONArray("slots");

            if (slotsArr != null) {
                JSONObject strIdToSkusMap = new JSONObject();
                for (int i = 0; i < slotsArr.length(); i++) {
                    JSONObject slot = slotsArr.getJSONObject(i);
                    String strId = slot.getString("strId");
                    JSONObject item = slot.getJSONObject("item");
                    String sku = item.getString("sku");
                    // An existing array is appended to in place; the put below matters only for
                    // the first SKU of a strategy, when a new array was created.
                    JSONArray skusArr = strIdToSkusMap.optJSONArray(strId);
                    if (skusArr == null) {
                        skusArr = new JSONArray();
                    }
                    skusArr.put(sku);
                    strIdToSkusMap.put(strId, skusArr);
                }

                Iterator<String> strIdsItr = strIdToSkusMap.keys();

                while (strIdsItr.hasNext()) {
                    String strId = strIdsItr.next();

                    JSONObject jo = new JSONObject();
                    jo.putOpt("type", WIMP);
                    jo.putOpt("strId", strId);
                    arrToRet.put(jo);

                    jo = new JSONObject();
                    jo.putOpt("type", PIMP);
                    jo.putOpt("strId", strId);
                    jo.putOpt("pId", strIdToSkusMap.get(strId));
                    arrToRet.put(jo);
                }
            }
        } catch (Throwable t) {}


        return arrToRet;
    }
	
	/**
	 * Returns the "fId" value, or an empty string when the key is absent or mRecommendations is
	 * null, since the resulting NullPointerException is caught.
	 */
	public String getFeedId() {
		String feedId = "";
		try {
			feedId = mRecommendations.optString("fId");
		}catch (Exception e){}
		return feedId != null ? feedId : "";
	}

	
    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_TRACK_RCOM;
    }

    public JSONObject getRecommendations() {
        return mRecommendations;
    }

    public String[] getSkus(){return mSkus;}

    /**
     * Collects the distinct strId values of all slots; for example, strIds a, b, a give a
     * two-element array in HashSet order. The result is null when "slots" is absent or any slot
     * lacks a strId, because the array is built only after the loop completes.
     */
    public JSONArray getStrategiesIds() {
        JSONArray strats = null;
        try {
            JSONArray recsArr= mRecommendations.optJSONArray("slots");

            if (recsArr != null) {
                HashSet<String> uniqueStrategies = new HashSet<String>();
                for (int i = 0; i < recsArr.length(); i ++) {
                    JSONObject curr = recsArr.getJSONObject(i);
                    String strId = curr.getString("strId");
                    uniqueStrategies.add(strId);
                }

                strats = new JSONArray(uniqueStrategies);
            }
        } catch (Throwable t) {}

        return strats;
    }

    public String getType() {
        return mType;
    }

    public String getWidgetId() {
        return mWidgetId;
    }

}
