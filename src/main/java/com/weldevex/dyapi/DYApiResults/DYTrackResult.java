package com.weldevex.dyapi.DYApiResults;

import com.weldevex.dyutils.threads.DYRunnable;

/**
 * Result returned by the trackEvent and trackPageView APIs.
 */
public abstract class DYTrackResult extends DYCompletionHandler {

    /**
     * Called with the event name or the page uniqueID, on a pool thread.
     */
    public abstract void onEnd(String name);

    public void sendResult(final String name) {
        final DYTrackResult self = this;
        sCompletionHandlerExecutor.execute(new DYRunnable("DYTrackResult") {
            @Override
            public void onRun() {
                self.onEnd(name);
            }
        });
    }
}
