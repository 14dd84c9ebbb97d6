package com.weldevex.stubserver;

/*
 * Stand-in for the vendor's recommendation service (/v2/recommend, /userAffinities) and its
 * product activity endpoint: answers computed from the catalog, the section's widgets and the
 * page views and events the stand-in server has received.
 */

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYStubRecommender {

    static JSONObject recommend(DYStubServer s, JSONObject b) throws JSONException {
        JSONObject req = b.getJSONArray("data").getJSONObject(0);
        String wId = req.getString("wId");
        JSONObject w = s.mSection.getJSONObject("widgets").optJSONObject(wId);
        JSONArray response = new JSONArray();
        if (w == null) {
            return new JSONObject().put("response", response);
        }
        // candidates with a score, by the widget's strategy
        final Map<JSONObject, Double> score = new LinkedHashMap<>();
        String strategy = w.getString("strategy");
        JSONObject ctx = b.optJSONObject("ctx");
        JSONArray ctxData = ctx != null ? ctx.optJSONArray("data") : null;
        JSONObject ctxProduct = ctxData != null && ctxData.length() > 0 ? s.product(ctxData.optString(0)) : null;
        if (strategy.equals("viewed")) {
            List<String> viewed = viewedSkus(s, b.optString("uid"));
            for (int i = 0; i < viewed.size(); i++) {
                if (s.product(viewed.get(i)) != null) {
                    score.put(s.product(viewed.get(i)), (double) (viewed.size() - i));
                }
            }
        } else {
            for (int i = 0; i < s.mCatalog.length(); i++) {
                JSONObject p = s.mCatalog.getJSONObject(i);
                boolean similar = ctxProduct != null && leaf(p).equals(leaf(ctxProduct))
                        && !p.getString("group_id").equals(ctxProduct.getString("group_id"));
                if (strategy.equals("popular") || similar) {
                    score.put(p, p.getDouble("popularity"));
                }
            }
        }
        // the user's affinities lift what they like
        JSONObject aff = req.optJSONObject("affinities");
        for (JSONObject p : score.keySet()) {
            score.put(p, score.get(p) + 100 * affinity(aff, p));
        }
        List<JSONObject> items = new ArrayList<>(score.keySet());
        applyRules(items, req.optJSONArray("rules"));
        applyRules(items, req.optJSONArray("filtering"));
        Collections.sort(items, (x, y) -> Double.compare(score.get(y), score.get(x)));
        if (req.has("page") && req.has("pageSize")) {
            int from = Math.min(items.size(), req.getInt("page") * req.getInt("pageSize"));
            items = items.subList(from, Math.min(items.size(), from + req.getInt("pageSize")));
        }
        items = items.subList(0, Math.min(items.size(), req.optInt("maxProducts", 10)));

        JSONArray slots = new JSONArray();
        for (JSONObject p : items) {
            JSONObject item = b.optBoolean("skusOnly") ? new JSONObject().put("sku", p.getString("sku"))
                    : new JSONObject(p.toString()).put("url", "https://shop.example/p/" + p.getString("sku"))
                            .put("image_url", s.getBaseUrl() + "/img/" + p.getString("sku") + ".png");
            slots.put(new JSONObject().put("strId", w.getString("strId")).put("item", item));
        }
        response.put(new JSONObject().put("wId", wId).put("fId", req.optInt("fId", w.getInt("feedId")))
                .put("expData", new JSONObject().put("expId", w.getString("expId")).put("varId", w.getString("varId")))
                .put("slots", slots));
        return new JSONObject().put("response", response);
    }

    /** include keeps and exclude drops the items whose field holds one of the values. */
    private static void applyRules(List<JSONObject> items, JSONArray rules) throws JSONException {
        for (int r = 0; rules != null && r < rules.length(); r++) {
            JSONObject rule = rules.getJSONObject(r);
            boolean include = "include".equals(rule.optString("type"));
            JSONArray values = rule.optJSONArray("value");
            for (Iterator<JSONObject> it = items.iterator(); it.hasNext(); ) {
                Object v = it.next().opt(rule.getString("field"));
                boolean match = false;
                for (int i = 0; values != null && i < values.length(); i++) {
                    match |= String.valueOf(values.get(i)).equals(String.valueOf(v))
                            || (v instanceof JSONArray && v.toString().contains("\"" + values.get(i) + "\""));
                }
                if (match != include) {
                    it.remove();
                }
            }
        }
    }

    private static String leaf(JSONObject p) throws JSONException {
        JSONArray c = p.getJSONArray("categories");
        return c.getString(c.length() - 1);
    }

    private static double affinity(JSONObject aff, JSONObject p) {
        double a = 0;
        if (aff != null) {
            JSONObject cat = aff.optJSONObject("category");
            JSONArray c = p.optJSONArray("categories");
            for (int i = 0; cat != null && i < c.length(); i++) {
                a = Math.max(a, cat.optDouble(c.optString(i), 0));
            }
            JSONObject brand = aff.optJSONObject("brand");
            a = Math.max(a, brand != null ? brand.optDouble(p.optString("brand"), 0) : 0);
        }
        return a;
    }

    /** The products a user viewed, most recent first. */
    private static List<String> viewedSkus(DYStubServer s, String uid) {
        List<String> res = new ArrayList<>();
        for (JSONObject e : s.userEvents(uid)) {
            for (String sku : skus(e, 1)) {
                res.remove(sku);
                res.add(0, sku);
            }
        }
        return res;
    }

    /**
     * The skus an event is about with the asked weight: 1 for a product page view, 3 for
     * "Add to Cart", 5 for "Purchase".
     */
    private static List<String> skus(JSONObject e, int weight) {
        List<String> res = new ArrayList<>();
        JSONObject ctx = e.optJSONObject("ctx");
        JSONObject props = e.optJSONObject("eventProps");
        if (weight == 1 && ctx != null && "PRODUCT".equals(ctx.optString("type"))) {
            JSONArray d = ctx.optJSONArray("data");
            for (int i = 0; d != null && i < d.length(); i++) {
                res.add(d.optString(i));
            }
        }
        if (weight == 3 && "Add to Cart".equals(e.optString("eventName")) && props != null) {
            res.add(props.optString("productId"));
        }
        if (weight == 5 && "Purchase".equals(e.optString("eventName")) && props != null) {
            JSONArray cart = props.optJSONArray("cart");
            for (int i = 0; cart != null && i < cart.length(); i++) {
                res.add(cart.optJSONObject(i) != null ? cart.optJSONObject(i).optString("productId") : cart.optString(i));
            }
        }
        return res;
    }

    static JSONObject affinities(DYStubServer s, String uid, boolean normalized) throws JSONException {
        JSONObject category = new JSONObject();
        JSONObject brand = new JSONObject();
        int count = 0;
        for (JSONObject e : s.userEvents(uid)) {
            for (int weight : new int[] {1, 3, 5}) {
                for (String sku : skus(e, weight)) {
                    JSONObject p = s.product(sku);
                    if (p != null) {
                        count++;
                        JSONArray c = p.getJSONArray("categories");
                        for (int i = 0; i < c.length(); i++) {
                            category.put(c.getString(i), category.optDouble(c.getString(i), 0) + weight);
                        }
                        brand.put(p.getString("brand"), brand.optDouble(p.getString("brand"), 0) + weight);
                    }
                }
            }
        }
        if (normalized) {
            normalize(category);
            normalize(brand);
        }
        return new JSONObject().put("uid", uid).put("normalized", normalized).put("basedOn", count)
                .put("affinities", new JSONObject().put("category", category).put("brand", brand));
    }

    private static void normalize(JSONObject scores) throws JSONException {
        double max = 0;
        for (Iterator<String> it = scores.keys(); it.hasNext(); ) {
            max = Math.max(max, scores.getDouble(it.next()));
        }
        for (Iterator<String> it = scores.keys(); it.hasNext(); ) {
            String k = it.next();
            scores.put(k, Math.round(scores.getDouble(k) / max * 100) / 100.0);
        }
    }

    /**
     * Per sku: its views, adds to cart and purchases by all users in each asked time window
     * ("30m", "24h", "7d"), the product itself when asked, and the asking user's affinity in the
     * attribute named by "interest" ("category" or "brand").
     */
    static JSONObject productActivity(DYStubServer s, JSONObject b) throws JSONException {
        JSONArray skus = b.getJSONArray("skus");
        JSONArray windows = b.optJSONArray("timeframe");
        List<JSONObject> events = s.userEvents(null);
        JSONObject aff = affinities(s, b.optString("uid"), true).getJSONObject("affinities");
        String interest = b.optString("interest");
        long now = System.currentTimeMillis();
        JSONObject data = new JSONObject();
        for (int i = 0; i < skus.length(); i++) {
            String sku = skus.getString(i);
            JSONObject activity = new JSONObject();
            for (int w = 0; windows != null && w < windows.length(); w++) {
                String win = windows.getString(w);
                long unit = win.endsWith("d") ? 86400000L : win.endsWith("h") ? 3600000L : 60000L;
                long since = now - Long.parseLong(win.substring(0, win.length() - 1)) * unit;
                int[] n = new int[6];
                for (JSONObject e : events) {
                    if (Long.parseLong(e.optString("timestamp", "0")) >= since) {
                        for (int weight : new int[] {1, 3, 5}) {
                            n[weight] += skus(e, weight).contains(sku) ? 1 : 0;
                        }
                    }
                }
                activity.put(win, new JSONObject().put("views", n[1]).put("addToCart", n[3]).put("purchases", n[5]));
            }
            JSONObject p = s.product(sku);
            if (b.optBoolean("productData") && p != null) {
                activity.put("product", p);
            }
            JSONObject attr = aff.optJSONObject(interest);
            if (attr != null && p != null) {
                activity.put("interest", interest.equals("brand") ? attr.optDouble(p.getString("brand"), 0)
                        : affinity(new JSONObject().put("category", attr), p));
            }
            data.put(sku, activity);
        }
        return new JSONObject().put("sec", b.optString("sec")).put("uid", b.optString("uid")).put("data", data);
    }
}
