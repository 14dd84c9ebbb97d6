/*
 * Posts Runnables to the main thread's message queue through one static Handler bound to the main
 * Looper: at once, after a delay in milliseconds, or ahead of every message already queued.
 */
package com.weldevex.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main (UI) thread.
 */
public class DYUiThreadExecutor {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        sMainHandler.postDelayed(runnable, delayMillis);
    }

    public static void postAtFrontOfQueue(Runnable runnable) {
        sMainHandler.postAtFrontOfQueue(runnable);
    }
}
