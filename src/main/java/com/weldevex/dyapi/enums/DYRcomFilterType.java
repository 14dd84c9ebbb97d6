/*
 * Filter types for recommendation filters; each carries the lowercase string sent as the filter's
 * type.
 */
package com.weldevex.dyapi.enums;

public enum DYRcomFilterType {
    /**
     * Filter type - include.
     */
    DY_FILTER_INCLUDE("include"),
    /**
     * Filter type - exclude.
     */
    DY_FILTER_EXCLUDE("exclude");
    /**
     * Public and final, so reading it directly gives the same value as getDescription().
     */
    public final String mDescription;
    private DYRcomFilterType(String description) {
        this.mDescription = description;
    }
    public String getDescription() {
        return mDescription;
    }
}
