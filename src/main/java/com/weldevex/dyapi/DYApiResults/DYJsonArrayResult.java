/*
 * Callback that receives one JSONArray result through onEnd.
 */
package com.weldevex.dyapi.DYApiResults;

import org.json.JSONArray;

public interface DYJsonArrayResult {
    void onEnd(JSONArray result);
}
