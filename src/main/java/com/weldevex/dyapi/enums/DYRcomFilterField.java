package com.weldevex.dyapi.enums;

/**
 * Field a recommendation filter applies to.
 */
public enum DYRcomFilterField {
    /**
     * Filter field - sku.
     */
    DY_FILTER_SKU("sku"),
    /**
     * Filter field - group_id.
     */
    DY_FILTER_GROUP_ID("group_id");
    /**
     * The description is the exact field name that createJSON writes under "field".
     */
    public final String mDescription;
    private DYRcomFilterField(String description) {
        this.mDescription = description;
    }
    public String getDescription() {
        return mDescription;
    }
}
