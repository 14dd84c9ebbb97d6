/*
 * Base class for tasks that logs a start line, runs the subclass's onRun, and logs an end line
 * with the elapsed milliseconds. Any Throwable from onRun is reported instead of propagated, so
 * the executing thread never sees it.
 */
package com.weldevex.dyutils.threads;

import com.weldevex.dylogger.DYLogger;

/**
 * Easy to trace runnable to be used by the thread executor
 */
public abstract class DYRunnable implements Runnable {
    public String mTaskName = null;

    public static final String ACTION_START = "+~Rn(";
    public static final String ACTION_END = "-~Rn(";

    public DYRunnable(String name) {
        mTaskName = name;
    }

    public abstract void onRun();

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();
        try {
            DYLogger.v(ACTION_START, mTaskName, ")");
            onRun();
        } catch (Throwable th) {
            DYLogger.sendErrorLogMsg(th, "onRun task: ", mTaskName, ", err=", th.getMessage());
        } finally {
            // Computed in finally so the duration is logged even after a failure: a start at 1000
            // and an end at 1250 give totalTime=250.
            long totalTime = System.currentTimeMillis() - startTime;
            DYLogger.v(ACTION_END, mTaskName, ")", " totalTime=", totalTime);
        }
    }
}
