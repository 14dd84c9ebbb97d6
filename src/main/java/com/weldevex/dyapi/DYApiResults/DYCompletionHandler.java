/*
 * Gives completion-handler subclasses one shared cached thread pool, so result callbacks run on
 * pool threads instead of the caller's.
 */
package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class DYCompletionHandler {

    /**
     * Static, so every handler shares it; the cached pool makes threads on demand and reuses idle
     * ones.
     */
    public static ExecutorService sCompletionHandlerExecutor = Executors.newCachedThreadPool(new DYThreadFactory("DYCompletionHandler"));

    public void run(Runnable runnable){
        sCompletionHandlerExecutor.execute(runnable);
    }
}
