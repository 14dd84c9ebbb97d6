package com.weldevex.engine;

import org.json.JSONArray;

public interface DYRecommendationListenerItf {

    /**
     * slots is null when no answer can be given (experiments read from the local cache only).
     */
    void onRecommendationResult(JSONArray slots, String widgetId);
}
