/*
 * Callback for loadSmartObject. sendResult captures the id, data and target view and queues onEnd
 * on the shared sCompletionHandlerExecutor, so a subclass's onEnd runs on that executor rather
 * than on the caller's thread.
 */
package com.weldevex.dyapi.DYApiResults;

import android.view.View;

import com.weldevex.dyutils.threads.DYRunnable;

/**
 * Result returned by the loadSmartObject API.
 */
public abstract class DYLoadSmartObjectResult extends DYCompletionHandler {

    public abstract void onEnd(String smartObjectID, String data, View view);

    public void sendResult(final String smartObjectID, final String data, final View view) {
        final DYLoadSmartObjectResult self = this;
        sCompletionHandlerExecutor.execute(new DYRunnable("DYLoadSmartObjectResult") {
            @Override
            public void onRun() {
                self.onEnd(smartObjectID, data, view);
            }
        });
    }
}
