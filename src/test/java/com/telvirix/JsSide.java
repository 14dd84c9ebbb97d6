/*
 * Builds the bridge values a test passes into a module and records what the module sends back, so
 * one object can serve as either a callback or a promise. Every answer is appended to received as
 * a list: callback arguments as given, a resolve as resolve and the value, a reject as reject,
 * code and message. The recording methods and await share the object's monitor, so await can block
 * until another thread's answer arrives.
 */
package com.telvirix;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What JavaScript hands the modules: maps and arrays with the bridge's values, and a callback or
 * promise that records what it receives.
 */
public class JsSide implements Callback, Promise {
    /**
     * Kept in arrival order. await returns this same list, so a caller sees later answers too, and
     * tests may clear it between calls.
     */
    public final List<List<Object>> received = new ArrayList<>();

    /** The package's module with this name, as React Native looks it up. */
    public static NativeModule module(ReactApplicationContext context, String name) {
        // Returns the first of ReactModulesPackage's modules whose getName matches. An unknown
        // name throws, with the name as the message.
        for (NativeModule module : new ReactModulesPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static WritableNativeMap map(Object... keysAndValues) {
        WritableNativeMap map = new WritableNativeMap();
        // Arguments alternate key and value. With an odd count, the read of keysAndValues[i + 1]
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            // Every Number becomes a double, as JavaScript numbers do, so 1 arrives as 1.0. Any
            // type not matched falls through to the String cast, which throws ClassCastException
            // for other objects.
            if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof ReadableMap) {
                map.putMap(key, (ReadableMap) value);
            } else if (value instanceof WritableNativeArray) {
                map.putArray(key, (WritableNativeArray) value);
            } else {
                map.putString(key, (String) value);
            }
        }
        return map;
    }

    public static WritableNativeArray array(Object... values) {
        WritableNativeArray array = new WritableNativeArray();
        for (Object value : values) {
            // Unlike map, booleans and nested arrays are not handled here; they reach the String
            // cast.
            if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof ReadableMap) {
                array.pushMap((ReadableMap) value);
            } else {
                array.pushString((String) value);
            }
        }
        return array;
    }

    @Override
    public synchronized void invoke(Object... args) {
        received.add(Arrays.asList(args));
        // Wakes any thread blocked in await on this object.
        notifyAll();
    }

    @Override
    public synchronized void resolve(Object value) {
        received.add(Arrays.asList("resolve", value));
        notifyAll();
    }

    @Override
    public synchronized void reject(String code, String message) {
        received.add(Arrays.asList("reject", code, message));
        notifyAll();
    }

    /** Waits up to the timeout for at least count answers from another thread. */
    public synchronized List<List<Object>> await(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (received.size() < count && System.currentTimeMillis() < end) {
            // Waits for the remaining time, but at least 1 ms, since wait(0) would wait without
            // limit. The loop rechecks the count after every wake-up, spurious ones included.
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return received;
    }
}
