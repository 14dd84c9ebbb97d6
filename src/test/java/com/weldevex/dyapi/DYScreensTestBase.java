package com.weldevex.dyapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.engine.DYEngine;
import com.weldevex.ui.DYUIUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Screens for the SDK to show things on. Robolectric makes a new Application for each test while
 * the SDK stays bound to the first one, so the SDK's lifecycle listener is added to the new one,
 * as one Application per process would have it.
 */
public abstract class DYScreensTestBase extends DYServerTestBase {
    static Application sFollowed;
    ActivityController<Activity> mController;

    Activity showActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != sContext && app != sFollowed) {
            app.registerActivityLifecycleCallbacks(new DYActivityCallBackListener(DYEngine.sDispatcher));
            sFollowed = app;
        }
        mController = Robolectric.buildActivity(Activity.class).setup();
        Activity a = mController.get();
        assertTrue("SDK saw the activity", await(() -> DYUIUtils.getInstance().mLatestActivity != null
                && DYUIUtils.getInstance().mLatestActivity.get() == a && DYEngine.mGestureHandler.mRegistered));
        return a;
    }

    /**
     * The app goes to the background, the SDK hears ALL_ACTIVITIES_REMOVED 4 s later and lets go of
     * the sensors and receivers, then the app comes back and the SDK takes them again.
     */
    Activity leaveAndComeBack() throws Exception {
        mController.pause().stop().destroy();
        assertTrue(await(() -> !DYEngine.mGestureHandler.mRegistered));
        return showActivity();
    }
}
