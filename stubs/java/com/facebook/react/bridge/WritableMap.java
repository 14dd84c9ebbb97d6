// Stand-in for React Native's com.facebook.react.bridge.WritableMap: a JS object built natively.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putMap(String key, ReadableMap value);

    void putArray(String key, ReadableArray value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putDouble(String key, double value);

    void putString(String key, String value);
}
