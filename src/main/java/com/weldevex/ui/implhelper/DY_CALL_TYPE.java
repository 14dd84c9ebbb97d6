/*
 * Chooses which settings path DYImplHelperNetwork.getData sends its request to.
 */
package com.weldevex.ui.implhelper;

public enum DY_CALL_TYPE {AUDIENCE_CALL, VALIDATE_EVENTS_CALL, IS_AUTHORIZED_CALL}
