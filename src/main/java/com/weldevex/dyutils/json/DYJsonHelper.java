package com.weldevex.dyutils.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class DYJsonHelper {

    /**
     * Returns the text parsed as a JSON object, or null when it is not one (e.g. an array or HTML).
     */
    public static JSONObject validJsonObject(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns a new object with the members of both; on a shared key the second object's value wins.
     */
    public static JSONObject mergeJsonObjects(JSONObject first, JSONObject second) {
        JSONObject merged = new JSONObject();
        copyMembers(first, merged);
        copyMembers(second, merged);
        return merged;
    }

    private static void copyMembers(JSONObject from, JSONObject to) {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                to.put(key, from.opt(key));
            } catch (JSONException ignored) {
            }
        }
    }
}
