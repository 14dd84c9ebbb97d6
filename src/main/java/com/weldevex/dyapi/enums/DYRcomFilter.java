package com.weldevex.dyapi.enums;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYRcomFilter {
    public DYRcomFilterField mField;
    public DYRcomFilterType mType;
    public JSONArray       mValue;

    /**
     * Initialize a RcomFilter object with field, type, and an array of values
     */
    public DYRcomFilter(DYRcomFilterField field, DYRcomFilterType type, JSONArray values) {
        mField = field;
        mType = type;
        mValue = values;
    }

    /**
     * Creates a JSONObject of the filter
     * @return A JSONObject containing the filter
     */
    public JSONObject createJSON() {
        JSONObject json = new JSONObject();
        // putOpt skips null values, so a null mValue omits "value"; a null mField or mType throws
        // NullPointerException, which this catch does not handle.
        try {
            json.putOpt("field", mField.getDescription());
            json.putOpt("type", mType.getDescription());
            json.putOpt("value", mValue);
        } catch (JSONException e) {
            // Do nothing
        }
        // After a JSONException, the partly filled object is still returned.
        return json;
    }

    }
