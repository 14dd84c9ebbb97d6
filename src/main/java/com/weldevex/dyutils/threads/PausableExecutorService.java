package com.weldevex.dyutils.threads;

import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs scheduled tasks first in first out on its worker threads (callers use one). While paused,
 * tasks wait in the queue; resume lets them run in order, clear drops those still waiting.
 */
public class PausableExecutorService {

    private final ExecutorService mExecutor;
    private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
    private boolean mPaused;

    /**
     * Each scheduled task hands the executor one of these. It runs the oldest waiting task, or
     * nothing while paused (resume then hands out one per waiting task).
     */
    private final Runnable mRunNext = new Runnable() {
        @Override
        public void run() {
            Runnable task;
            synchronized (PausableExecutorService.this) {
                if (mPaused) {
                    return;
                }
                task = mTasks.poll();
            }
            if (task != null) {
                task.run();
            }
        }
    };

    public PausableExecutorService(int threads, ThreadFactory threadFactory, boolean startPaused) {
        mExecutor = Executors.newFixedThreadPool(threads, threadFactory);
        mPaused = startPaused;
    }

    public synchronized void schedule(Runnable task) {
        mTasks.add(task);
        if (!mPaused) {
            mExecutor.execute(mRunNext);
        }
    }

    /**
     * Tasks not yet started wait until resume; a running task finishes.
     */
    public synchronized void pause() {
        mPaused = true;
    }

    public synchronized void resume() {
        mPaused = false;
        for (int i = 0; i < mTasks.size(); i++) {
            mExecutor.execute(mRunNext);
        }
    }

    /**
     * Drops the tasks that have not started yet.
     */
    public synchronized void clear() {
        mTasks.clear();
    }
}
