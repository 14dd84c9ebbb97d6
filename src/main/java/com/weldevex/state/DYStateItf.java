package com.weldevex.state;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Read access to the SDK state; implemented by DYState.
 */
public interface DYStateItf {
    HashMap<String, String> getDataUrls();
    JSONObject getEvaluators();
    String getFileModification(String fileName);
    JSONObject getInitData();
    DYInitState getInitState();
    int getOptConsent();
    DYRecommendationHolder getRecommendationWidget(String name);
    HashMap<String, String> getScriptUrls();
}
