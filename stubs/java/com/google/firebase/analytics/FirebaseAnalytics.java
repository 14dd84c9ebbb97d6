// Stand-in for Firebase's com.google.firebase.analytics.FirebaseAnalytics (obfuscated member a =
// the measurement proxy, whose a(origin, name, params, ...) is the inlined logEvent): records the
// events in memory.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    public final Proxy a = new Proxy();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public static final class Proxy {
        /** The logged events: name and parameters, oldest first. */
        public final List<Pair<String, Bundle>> events = new ArrayList<>();

        public synchronized void a(String origin, String name, Bundle params, boolean b1, boolean b2, Long timestamp) {
            events.add(Pair.create(name, params));
        }
    }
}
