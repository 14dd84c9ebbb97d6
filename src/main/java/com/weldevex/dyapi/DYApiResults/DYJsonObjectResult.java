/*
 * Callback that receives one JSONObject result through onEnd.
 */
package com.weldevex.dyapi.DYApiResults;

import org.json.JSONObject;

public interface DYJsonObjectResult {
    void onEnd(JSONObject result);
}
