// Stand-in for React Native's com.facebook.react.bridge.ReadableMap: a JS object handed to native
// code (numbers as Double, objects as HashMap, arrays as ArrayList).
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    HashMap<String, Object> toHashMap();
}
