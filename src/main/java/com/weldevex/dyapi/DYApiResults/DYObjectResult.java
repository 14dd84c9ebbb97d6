/*
 * Callback that receives an untyped Object result through onEnd.
 */
package com.weldevex.dyapi.DYApiResults;

public interface DYObjectResult {
    void onEnd(Object result);
}
