/*
 * Rhino host object exposed to scripts as Detectors; its static ua function always returns an
 * empty array.
 */
package com.weldevex.dyjshandler;

import org.mozilla.javascript.ObjArray;
import org.mozilla.javascript.ScriptableObject;

public class DYJSDetectors extends ScriptableObject{

    public static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "Detectors";
    }

    /**
     * Returns a zero-length array.
     */
    static public Object[] jsStaticFunction_ua() {
        return new ObjArray[]{};
    }

}
