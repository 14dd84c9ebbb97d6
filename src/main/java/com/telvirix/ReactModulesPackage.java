/*
 * Hands React Native the app's three native modules, DYReact, RNShare and RNDorsalin, each built
 * with the given context; each call makes a new list and new module instances.
 */
package com.telvirix;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the app's native modules with React Native.
 */
public class ReactModulesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new DYReact(reactContext));
        modules.add(new RNShare(reactContext));
        modules.add(new RNDorsalin(reactContext));
        return modules;
    }
}
