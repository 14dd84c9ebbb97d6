package com.weldevex.dyapi.DYApiResults;

/**
 * Called directly, on the thread of the caller, with a string result.
 */
public interface DYStringParamHandler {
    void onEnd(String result);
}
