package com.weldevex.engine;

import org.json.JSONObject;

public interface DYProductActivityDataListener {

    /**
     * results is null when the request failed.
     */
    void onProductActivityDataResults(JSONObject results);
}
