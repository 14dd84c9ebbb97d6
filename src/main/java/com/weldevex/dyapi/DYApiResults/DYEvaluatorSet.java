/*
 * Callback for the setEvaluator API. sendResult captures the name, params and save flag and queues
 * onEvaluatorSet on the shared sCompletionHandlerExecutor from DYCompletionHandler, so the
 * subclass's override runs there, not on the caller's thread.
 */
package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;

import org.json.JSONArray;

/**
 * Result returned by the setEvaluator API.
 */
public abstract class DYEvaluatorSet extends DYCompletionHandler {

    public abstract void onEvaluatorSet(String name, JSONArray params, boolean saveBetweenSessions);

    public void sendResult(final String name, final JSONArray params, final boolean saveBetweenSessions) {
        final DYEvaluatorSet self = this;
        sCompletionHandlerExecutor.execute(new DYRunnable("DYEvaluatorSet") {
            @Override
            public void onRun() {
                self.onEvaluatorSet(name, params, saveBetweenSessions);
            }
        });
    }
}
