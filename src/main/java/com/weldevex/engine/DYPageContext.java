/*
 * Lists the page types a screen can report as int constants, converts them to and from their text
 * names, and wraps a page description as a JSONObject with keys lng, type and data. The type key
 * holds the name, such as "PRODUCT", not the number.
 */
package com.weldevex.engine;

import com.weldevex.dyutils.str.DYStrUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYPageContext {

    /**
     * Null when the first constructor hit a JSONException; the second constructor stores its
     * argument unchecked, so readers must allow null.
     */
    public JSONObject mContext;

    /**
     * Each constant is one more than the last, giving ALL_CONTEXTS 0 to OTHER 8; adding one in the
     * middle shifts every later value.
     */
    public static final int ALL_CONTEXTS = 0;
    public static final int HOMEPAGE = ALL_CONTEXTS + 1;
    public static final int CATEGORY = HOMEPAGE + 1;
    public static final int PRODUCT = CATEGORY + 1;
    public static final int POST = PRODUCT + 1;
    public static final int CART = POST + 1;
    public static final int EMAIL = CART + 1;
    public static final int SEARCH = EMAIL + 1;
    public static final int OTHER = SEARCH + 1;

    public static String getKeyName(int contextType) {
        switch (contextType) {
            case ALL_CONTEXTS:
                return "ALL_CONTEXTS";
            case HOMEPAGE:
                return "HOMEPAGE";
            case CATEGORY:
                return "CATEGORY";
            case PRODUCT:
                return "PRODUCT";
            case POST:
                return "POST";
            case CART:
                return "CART";
            case EMAIL:
                return "EMAIL";
            case SEARCH:
                return "SEARCH";
            case OTHER:
                return "OTHER";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Reverses getKeyName, but any unmatched text, such as "ALL_CONTEXTS", "UNKNOWN" or lowercase
     * "product", gives ALL_CONTEXTS, and a null argument throws NullPointerException from the
     * string switch.
     */
    public static int getTypeFromString(String type) {
        switch (type) {
            case "HOMEPAGE":
                return HOMEPAGE;
            case "CATEGORY":
                return CATEGORY;
            case "PRODUCT":
                return PRODUCT;
            case "POST":
                return POST;
            case "CART":
                return CART;
            case "EMAIL":
                return EMAIL;
            case "SEARCH":
                return SEARCH;
            case "OTHER":
                return OTHER;
            default:
                return ALL_CONTEXTS;
        }
    }

    public DYPageContext(String lng, int type, JSONArray data ){
        super();
        try {
            mContext = new JSONObject();
            mContext.put("lng", lng);
            mContext.put("type",getKeyName(type));
            // Null data becomes an empty array, so the data key is present whenever construction
            // succeeds.
            mContext.put("data", data == null ? new JSONArray() : data);
        } catch (JSONException e) {
            mContext = null ;
        }

    }

    public DYPageContext(JSONObject context) {
        super();
        mContext = context;
    }

    public JSONObject getContext() {
        return mContext;
    }

    @Override
    public String toString() {
        return DYStrUtils.buildStr("DYPageContext: ", mContext);
    }

}
