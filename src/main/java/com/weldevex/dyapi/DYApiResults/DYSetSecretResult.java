package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.state.DYExperimentsState;

/**
 * Result returned by setSecret API.
 *
 */
public abstract class DYSetSecretResult extends DYCompletionHandler {

    /**
     * Call-back method for getting the result of the setSecret API call.
     *
     * The results are returned asynchronously.
     *
     */
    public abstract void onEnd(DYExperimentsState experimentsState);

    /**
     * onEnd runs later on a pool thread, not the caller's thread, so it may not have run when
     * sendResult returns.
     */
    public void sendResult(final DYExperimentsState experimentsState) {
        final DYSetSecretResult self = this;
        sCompletionHandlerExecutor.execute(new DYRunnable("DYSetSecretResult") {
            @Override
            public void onRun() {
                self.onEnd(experimentsState);
            }
        });
    }
}
