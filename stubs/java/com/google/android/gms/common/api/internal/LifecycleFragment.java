// Stand-in for Google Play services' LifecycleFragment (com.google.android.gms.common.api.internal):
// keeps callbacks by tag for one activity and tells them when the activity stops.
// a(tag, class) = getCallbackOrNull, a(tag, callback) = addCallback.
package com.google.android.gms.common.api.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;

public final class LifecycleFragment implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;
    private final HashMap<String, LifecycleCallback> mCallbacks = new HashMap<>();

    LifecycleFragment(Activity activity) {
        mActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public synchronized <T extends LifecycleCallback> T a(String tag, Class<T> callbackClass) {
        return callbackClass.cast(mCallbacks.get(tag));
    }

    /**
     * A second callback under the same tag replaces the first in this stub; Play services throws
     * IllegalArgumentException instead.
     */
    public synchronized void a(String tag, LifecycleCallback callback) {
        mCallbacks.put(tag, callback);
    }

    /**
     * Only the stop event reaches callbacks in this stub; Play services also forwards the other
     * lifecycle events.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (activity != mActivity) {
            return;
        }
        HashMap<String, LifecycleCallback> callbacks;
        synchronized (this) {
            callbacks = new HashMap<>(mCallbacks);
        }
        for (LifecycleCallback callback : callbacks.values()) {
            callback.onStop();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == mActivity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
