/*
 * Fans each accepted event out to every registered listener: onEvent filters by consent, queues
 * one loop on a single-thread pausable executor, and that loop hands the event to each listener's
 * own executor. The listener deque is guarded by its own monitor, shared by register,
 * pauseAndClear and the loop. pauseAndClear also drops every listener, so listeners must register
 * again after it.
 */
package com.weldevex.eventsdispatcher;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.threads.PausableExecutorService;
import com.weldevex.state.DYOptConsent;
import com.weldevex.state.DYStateHandler;
import com.weldevex.state.DYStateItf;

import java.util.ArrayDeque;

public class DYEventsDispatcher {

    /**
     * ArrayDeque is not thread-safe, so each push, clear and iteration takes its monitor;
     * iterating during an unlocked push could throw ConcurrentModificationException.
     */
    public ArrayDeque<DYAbstractEventsDispatcher> mListeners = new ArrayDeque<>();
    /**
     * One worker thread runs the dispatch loops in the order onEvent queued them, which together
     * with each listener's single-thread executor keeps event order per listener.
     */
    public PausableExecutorService mSerialExecutor = new PausableExecutorService(1, new DYThreadFactory("DYEventsDispatcherThread"),true);

    /**
     * Opt-in passes every event; a null state or any other consent value counts as not opted in.
     */
    private boolean shouldSubmit(DYEventMsgHolder msg) {

        // enable all dispatches in case user already opt in
        DYStateItf state = DYStateHandler.getState();
        if((state != null && DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_IN)){
            return true;
        }

        // before opt in, these events are blocked and all others pass
        DYEvents eventType = msg.getEventType();

        if (eventType == DYEvents.DY_TRACK_SMART_ACTION ||
                eventType == DYEvents.DY_REPORT_SCRIPT_DATA_TO_SERVER ||
                eventType == DYEvents.DY_PUSH_NOTIFICATION_ID ||
                eventType == DYEvents.DY_PUSH_NOTIFICATION_SUBSCRIPTION ||
                eventType == DYEvents.DY_SET_AFFINITIES ||
                eventType == DYEvents.DY_SEND_MSGS_TO_SERVER ||
                eventType == DYEvents.DY_TRACK_EVENT_CALLED ||
                eventType == DYEvents.DY_PAGE_VIEW_CALLED ||
                eventType == DYEvents.DY_TRACK_RCOM_EVENT)
        {
            // Blocked events are dropped, not held, so they are not delivered if the user opts in
            // later.
            return false;
        }

        return true;
    }

    public String getName() {
        return "DYEventsDispatcher";
    }

    public void onEvent(final DYEventMsgHolder eventMsg) {

        if (!shouldSubmit(eventMsg)) {
            return;
        }

        DYRunnable dispatcherLoop = new DYRunnable("dispatcherLoop") {
            @Override
            public void onRun() {
                // push() adds at the head of the deque, so listeners are notified in reverse order
                // of registration. The lock keeps register and pauseAndClear out while iterating.
                synchronized (mListeners) {
                    for (final DYAbstractEventsDispatcher listener : mListeners) {
                        DYLogger.v("Notifying ", listener.getName(), " for ", eventMsg.getEventType().toString());
                        DYRunnable dispatcherTask = new DYRunnable("dispatcherTask") {
                            @Override
                            public void onRun() {
                                listener.onEvent(eventMsg);
                            }
                        };

                        // execute returns without waiting, so a slow listener does not delay
                        // delivery to the others.
                        listener.getExecutor().execute(dispatcherTask);
                    }
                }

            }
        };

        mSerialExecutor.schedule(dispatcherLoop);
    }

    public void pauseAndClear() {
        if (mSerialExecutor != null) {
            mSerialExecutor.pause();
            mSerialExecutor.clear();
        }
        if (mListeners != null) {
            synchronized (mListeners) {
                mListeners.clear();
            }
        }
    }

    public void register(DYAbstractEventsDispatcher eventsListener) {
        DYLogger.d("DYTime: ", DYLogger.getTimeSinceStartImMillis(), ",size: ", mListeners.size());
        eventsListener.setEventDispatcher(this);
        synchronized (mListeners) {
            // Registering the same listener twice adds a second entry, so it would receive each
            // event twice.
            mListeners.push(eventsListener);
        }
    }

    public void startWorking() {
        if (mSerialExecutor != null) {
            mSerialExecutor.resume();
        }
    }
}
