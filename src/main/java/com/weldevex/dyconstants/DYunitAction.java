/*
 * Kinds of action that can be recorded against a unit.
 */
package com.weldevex.dyconstants;

public enum  DYunitAction {
    UNIT_IMPRESSION,
    UNIT_REAL_IMPRESSION,
    UNIT_CLICKED,
    UNIT_FRONT_PAGE_CLICKED
}
