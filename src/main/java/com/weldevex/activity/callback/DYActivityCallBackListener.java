/*
 * Tracks which activities are alive and turns Android activity lifecycle callbacks into
 * DY_ACTIVITY_LIFE_CYCLE_CHANGED events on the dispatcher. Each callback queues a task on one
 * serial executor, so the map and the timer are only changed from that thread. The map always
 * starts with a placeholder entry, so a size of 1 means no real activity is held. When the size
 * drops to 1, a one-shot timer starts. If the map is still at 1 when the timer fires, the
 * placeholder is removed and ALL_ACTIVITIES_REMOVED is dispatched.
 */
package com.weldevex.activity.callback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.timer.DYTimer;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;

import java.lang.ref.WeakReference;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DYActivityCallBackListener implements Application.ActivityLifecycleCallbacks {
    /**
     * ACTIVITY_DY only marks the internal re-adding of the placeholder and is never dispatched;
     * ALL_ACTIVITIES_REMOVED is produced only by the timer task.
     */
    public enum DYActivityLifeCycle {
        ACTIVITY_CREATED,
        ACTIVITY_STARTED,
        ACTIVITY_RESUMED,
        ACTIVITY_PAUSED,
        ACTIVITY_STOPPED,
        ACTIVITY_SAVE_INSTANCE_STATE,
        ACTIVITY_DESTROYED,
        ACTIVITY_DY,
        ALL_ACTIVITIES_REMOVED
    }

    // Placeholder entry that keeps the list non-empty while real activities come and go
    public final Activity mPlaceholderActivity = new Activity();
    public final DYEventsDispatcher mDispatcher;
    public ExecutorService mSerialExecutor;

    /**
     * Weak keys let an activity that has been garbage collected drop out even without a stop or
     * destroy callback. Values are always false; only the key set and its size matter.
     */
    public WeakHashMap<Activity, Boolean> mActivityList = new WeakHashMap<>();
    public View mView;

    /**
     * Replaced with a new instance each time the map shrinks to one entry; cancelled whenever the
     * map holds more than one.
     */
    public DYTimer mTimer;

    public DYActivityCallBackListener(DYEventsDispatcher dispatcher) {
        mDispatcher = dispatcher;
        // A single thread runs lifecycle updates and timer checks one at a time, in the order they
        // were queued.
        mSerialExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory("DYActivityCallBackListener"));
        // Seeding the placeholder means the first real activity raises the size to 2, which
        // cancels any pending timer.
        mActivityList.put(mPlaceholderActivity, false);
    }

    private void addActivityToList(Activity activity, DYActivityLifeCycle lifeCycle) {
        mActivityList.put(activity, false);
        listChanged(lifeCycle, activity);
    }

    private void configTimer() {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                DYRunnable dyRunnable = new DYRunnable("removeDYActivity") {
                    @Override
                    public void onRun() {
                        DYLogger.d("mActivityList.size() = ", mActivityList.size());
                        // Checked again on the executor because an activity may have been added
                        // after the timer fired but before this task ran.
                        if (mActivityList.size() == 1) {
                            // Removing the placeholder drops the size to 0, so listChanged only
                            // cancels the timer and then dispatches ALL_ACTIVITIES_REMOVED.
                            removeActivityFromList(mPlaceholderActivity, DYActivityLifeCycle.ALL_ACTIVITIES_REMOVED);
                        }
                    }
                };
                mSerialExecutor.execute(dyRunnable);
            }
        };

        mTimer = new DYTimer("removeDYActivityTimer", timerTask);
    }

    private void listChanged(DYActivityLifeCycle activityLifeCycle, Activity activity) {
        // Example: the map is {placeholder, A} and A pauses, so the size falls to 1 and a fresh
        // timer starts. If A resumes first, the size is back to 2 and the timer is cancelled.
        if  (mActivityList.size() == 1) {
            DYLogger.d("creating timer");
            if (mTimer != null) {
                mTimer.cancelTimer();
            }
            configTimer();
            mTimer.startOneTimeWithDelay(4);
        } else if (mTimer != null) {
            DYLogger.d("canceling timer");
            mTimer.cancelTimer();
        }

        if (activity != null) {
            DYLogger.d("Activity has been changed: ", activityLifeCycle.toString(), " : ", activity.getClass().getSimpleName());
        }

        // Putting the placeholder back is internal bookkeeping, so no event is sent for it. It
        // still runs the timer logic above.
        if (activityLifeCycle != DYActivityLifeCycle.ACTIVITY_DY)
            updateDispatcher(activityLifeCycle, activity);
    }

    private void removeActivityFromList(Activity activity, DYActivityLifeCycle lifeCycle) {
        mActivityList.remove(activity);
        listChanged(lifeCycle, activity);
    }

    private void updateActivities(final DYActivityLifeCycle state, final Activity activity) {
        DYRunnable dyRunnable = new DYRunnable("ActivityLifeCycle") {
            @Override
            public void onRun() {

                if (activity != null) {
                    DYLogger.v("activity callback: ", activity.getClass());
                }

                switch (state) {
                    case ACTIVITY_CREATED:
                    case ACTIVITY_RESUMED:
                    case ACTIVITY_STARTED:
                        // The placeholder goes back in first, since the timer may have removed it.
                        // If it is already present, put leaves the size unchanged. The real
                        // activity is added next, which raises the size to at least 2 and cancels
                        // the timer.
                        addActivityToList(mPlaceholderActivity, DYActivityLifeCycle.ACTIVITY_DY);
                        addActivityToList(activity, state);
                        break;

                    case ACTIVITY_DESTROYED:
                    case ACTIVITY_STOPPED:
                    case ACTIVITY_PAUSED:
                        // Removing an activity that is not in the map changes nothing in the map,
                        // but listChanged still runs and the event is still dispatched.
                        removeActivityFromList(activity, state);
                        break;

                    case ACTIVITY_SAVE_INSTANCE_STATE:
                    default:
                        break;
                }
            }
        };

        mSerialExecutor.execute(dyRunnable);
    }

    private void updateDispatcher(DYActivityLifeCycle type, Activity activity) {
        WeakReference<Activity> weakReference = new WeakReference<>(activity);
        // The activity is wrapped in a WeakReference, so the message does not keep it alive.
        DYActivityLifeCycleChangedMsg dyActivityLifeCycleMsg = new DYActivityLifeCycleChangedMsg(type, weakReference, mActivityList);
        mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ACTIVITY_LIFE_CYCLE_CHANGED, dyActivityLifeCycleMsg));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_CREATED, activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_DESTROYED, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_PAUSED, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_RESUMED, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_STARTED, activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        updateActivities(DYActivityLifeCycle.ACTIVITY_STOPPED, activity);
    }
}
