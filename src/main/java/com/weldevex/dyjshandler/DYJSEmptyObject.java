/*
 * Rhino scriptable object with the class name emptyObj and no properties or functions of its own.
 */
package com.weldevex.dyjshandler;

import org.mozilla.javascript.ScriptableObject;

public class DYJSEmptyObject extends ScriptableObject{

    public static final long serialVersionUID = 1L;

    @Override
    public String getClassName() {
        return "emptyObj";
    }
}
