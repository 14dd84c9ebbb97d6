package com.weldevex.stubserver;

/*
 * Stand-in for the vendor's implementation-helper service (validate_events, audience_names):
 * each event is checked against the rules in section.json's "validation", and audience ids are
 * named from the section's audiences.
 */

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYStubImplHelper {

    static JSONArray validate(DYStubServer s, JSONObject b) throws JSONException {
        JSONObject rules = s.mSection.getJSONObject("validation");
        JSONArray events = b.optJSONArray("events");
        JSONArray rows = new JSONArray();
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            JSONArray errors = new JSONArray();
            JSONObject original = new JSONObject().put("time", e.optString("time")).put("timestamp", e.optString("timestamp"));
            String type;
            if ("pageViews".equals(e.optString("action"))) {
                type = "Page View Event";
                JSONObject ctx = e.optJSONObject("ctx");
                original.put("eventName", e.optString("uniqueID")).putOpt("ctx", ctx);
                String ctxType = ctx != null ? ctx.optString("type") : "";
                JSONArray data = ctx != null ? ctx.optJSONArray("data") : null;
                if (ctx == null) {
                    errors.put("Page context is missing");
                } else if (!rules.getJSONArray("contextTypes").toString().contains("\"" + ctxType + "\"")) {
                    errors.put("Unknown context type " + ctxType);
                } else if (rules.getJSONArray("contextNeedsData").toString().contains("\"" + ctxType + "\"")
                        && (data == null || data.length() == 0)) {
                    errors.put("Context type " + ctxType + " needs data");
                }
                for (int d = 0; "PRODUCT".equals(ctxType) && data != null && d < data.length(); d++) {
                    if (s.product(data.getString(d)) == null) {
                        errors.put("SKU " + data.getString(d) + " is not in the product feed");
                    }
                }
            } else {
                type = "Custom Event";
                String name = e.optString("eventName");
                JSONObject props = e.optJSONObject("eventProps");
                original.put("eventName", name).put("eventProps", props != null ? props : new JSONObject());
                JSONArray required = rules.getJSONObject("eventProps").optJSONArray(name);
                if (name.isEmpty()) {
                    errors.put("Event name is empty");
                }
                for (int r = 0; required != null && r < required.length(); r++) {
                    if (props == null || !props.has(required.getString(r))) {
                        errors.put("Missing property " + required.getString(r));
                    }
                }
                if (props != null && props.has("productId") && s.product(props.getString("productId")) == null) {
                    errors.put("SKU " + props.getString("productId") + " is not in the product feed");
                }
            }
            JSONObject row = new JSONObject().put("show", true).put("type", type)
                    .put("valid", errors.length() == 0).put("originalEvent", original);
            rows.put(errors.length() == 0 ? row : row.put("validationErrors", errors));
        }
        return rows;
    }

    static JSONArray audienceNames(DYStubServer s, JSONObject b) throws JSONException {
        JSONArray ids = b.optJSONArray("audience");
        JSONArray audiences = s.mSection.getJSONArray("audiences");
        JSONArray names = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            for (int a = 0; a < audiences.length(); a++) {
                if (audiences.getJSONObject(a).getString("id").equals(ids.getString(i))) {
                    names.put(audiences.getJSONObject(a).getString("name"));
                }
            }
        }
        return names;
    }
}
