/*
 * Pairs a recommendations JSON object with the context JSON it came with, and reads the feed id
 * from the recommendations' "fId" key.
 */
package com.weldevex.state;

import org.json.JSONObject;

public class DYRecommendationHolder {
    public JSONObject mRecommendations;
    public JSONObject mContext;

    public DYRecommendationHolder(JSONObject recommendations, JSONObject context) {
        mContext = context;
        mRecommendations = recommendations;
    }

    public JSONObject getContext()
    {
        return mContext;
    }

    public String getFeedId() {
        return mRecommendations.optString("fId");
    }

    public JSONObject getRecommendations()
    {
        return mRecommendations;
    }
}
