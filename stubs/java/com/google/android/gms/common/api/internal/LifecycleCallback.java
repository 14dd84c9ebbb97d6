// Stand-in for Google Play services' com.google.android.gms.common.api.internal.LifecycleCallback
// (its obfuscated member a = getFragment): a callback told when its activity stops.
package com.google.android.gms.common.api.internal;

import android.app.Activity;

import j.r.a.d.g.m.p.i_2;

import java.util.WeakHashMap;

public class LifecycleCallback {
    private static final WeakHashMap<Activity, LifecycleFragment> sFragments = new WeakHashMap<>();

    /** The activity's one fragment, made on first use. */
    public static LifecycleFragment a(i_2 activity) {
        synchronized (sFragments) {
            LifecycleFragment fragment = sFragments.get(activity.a);
            if (fragment == null) {
                fragment = new LifecycleFragment(activity.a);
                sFragments.put(activity.a, fragment);
            }
            return fragment;
        }
    }

    public void onStop() {
    }
}
