package com.weldevex.dyjshandler;

public class DYJSConstants {

    /**
     * setTimeout and clearTimeout for the scripts, over the global "gateway" (DYJSTimeoutUtils).
     * Each callback is kept under its handle until DYJSTimeoutUtils calls the global
     * timeoutCallback(handle) when the timer fires.
     */
    public static final String TIME_OUT_FUNCTIONS =
            "var __dyTimeouts = { last: 0, callbacks: {} };\n" +
            "function setTimeout(callback, delay) {\n" +
            "    var handle = ++__dyTimeouts.last;\n" +
            "    __dyTimeouts.callbacks[handle] = callback;\n" +
            "    gateway.JS_setTimeout(Number(delay) || 0, handle);\n" +
            "    return handle;\n" +
            "}\n" +
            "function clearTimeout(handle) {\n" +
            "    if (__dyTimeouts.callbacks[handle]) {\n" +
            "        delete __dyTimeouts.callbacks[handle];\n" +
            "        gateway.JS_clearTimeout(handle);\n" +
            "    }\n" +
            "}\n" +
            "function timeoutCallback(handle) {\n" +
            "    var callback = __dyTimeouts.callbacks[handle];\n" +
            "    delete __dyTimeouts.callbacks[handle];\n" +
            "    if (typeof callback === 'function') {\n" +
            "        callback();\n" +
            "    }\n" +
            "}\n";
}
