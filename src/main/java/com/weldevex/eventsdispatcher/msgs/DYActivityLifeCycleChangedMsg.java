/*
 * Carries one activity lifecycle change to the dispatcher: the new state, the activity, the map of
 * tracked activities and whether page views are sent automatically. The activity is held through a
 * weak reference and the map has weak keys, so the message does not keep activities alive.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.app.Activity;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.settings.DYSettingsHandler;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class DYActivityLifeCycleChangedMsg implements DYEventBaseMsgItf {
    public DYActivityCallBackListener.DYActivityLifeCycle mState;
    public WeakReference<Activity> mActivity;
    public WeakHashMap<Activity, Boolean> mActivitiesList;
    public boolean mAutoSendPageViews;


    public DYActivityLifeCycleChangedMsg(DYActivityCallBackListener.DYActivityLifeCycle state, WeakReference<Activity> activity, WeakHashMap<Activity,Boolean> activitiesList) {
        mActivitiesList = activitiesList;
        mState = state;
        mActivity = activity;
        // The flag is read from settings when the message is built, not when it is handled.
        mAutoSendPageViews = DYSettingsHandler.getSettings().getAutoSendPageViews();

    }

    /**
     * Only sets the flag; state, activity and map stay null for messages built this way.
     */
    public DYActivityLifeCycleChangedMsg(boolean autoSendPageView) {
        mAutoSendPageViews = autoSendPageView;
    }

    public DYActivityCallBackListener.DYActivityLifeCycle getState()
    {
        return mState;
    }

    public WeakReference<Activity> getActivity()
    {
        return mActivity;
    }

    public WeakHashMap<Activity,Boolean> getActivitiesList()
    {
        return mActivitiesList;
    }

    public boolean getAutoSendPageViews()
    {
        return mAutoSendPageViews;
    }
}
