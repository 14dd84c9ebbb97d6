package com.weldevex.dyjshandler;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * The reviver given to NativeJSON.parse: JSON.parse replaces each (key, value) with what the
 * reviver returns, so this hands every value back as it is.
 */
public class NullCallable implements Callable {

    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
        return args[1];
    }
}
