/*
 * Checks the pause, resume and clear behaviour of a single-worker PausableExecutorService. Each
 * test schedules DYRunnable tasks that log their names into a shared list and count down a latch.
 * It then waits on the latch and compares the log, so both what ran and in which order are
 * asserted.
 */
package com.weldevex.dyutils.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PausableExecutorServiceTest {

    /**
     * Filled by tasks on the executor's worker thread and read by the test thread, hence the
     * synchronized wrapper.
     */
    private final List<String> mRan = Collections.synchronizedList(new ArrayList<String>());

    private DYRunnable task(final String name, final CountDownLatch done) {
        return new DYRunnable(name) {
            @Override
            public void onRun() {
                mRan.add(name);
                done.countDown();
            }
        };
    }

    @Test
    public void holdsTasksWhilePausedThenRunsThemInOrderOnResume() throws Exception {
        // Built as DYEngine builds its executors: one worker, starting paused.
        PausableExecutorService executor = new PausableExecutorService(1, new DYThreadFactory("test"), true);
        CountDownLatch done = new CountDownLatch(3);
        for (String name : new String[]{"a", "b", "c"}) {
            executor.schedule(task(name, done));
        }
        // A fixed wait that gives a running worker time to pick the tasks up; the list still being
        // empty afterwards shows they were held.
        Thread.sleep(200);
        assertTrue(mRan.isEmpty());

        executor.resume();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a", "b", "c"), mRan);
    }

    @Test
    public void clearDropsTasksWaitingWhilePaused() throws Exception {
        // The dispatcher's pauseAndClear: pause, then clear; later tasks run after resume.
        PausableExecutorService executor = new PausableExecutorService(1, new DYThreadFactory("test"), false);
        executor.pause();
        executor.schedule(task("dropped", new CountDownLatch(1)));
        executor.clear();
        CountDownLatch done = new CountDownLatch(1);
        executor.schedule(task("kept", done));
        executor.resume();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Extra wait so that the dropped task, had it survived clear, would have had time to log
        // its name before the check.
        Thread.sleep(100);
        assertEquals(Collections.singletonList("kept"), mRan);
    }
}
