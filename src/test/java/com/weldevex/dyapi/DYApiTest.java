/*
 * Builds the engine with no server, puts it into the opted-out state through the dispatcher, and
 * checks that trackEvent refuses the event but still calls the result callback with the event's
 * name. Because experiments never become ready here, the consent message is fed straight to the
 * dispatcher instead of going through consentOptOut.
 */
package com.weldevex.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.state.DYOptConsent;
import com.weldevex.state.DYStateHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DYApiTest {

    @Test
    public void optedOutUsersTrackEventIsRefusedAndTheResultGetsTheName() throws Exception {
        // No server answers: the engine is built, but experiments never become ready.
        DYApi api = DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "8765309");
        // The engine counts as initialized even though no server answers.
        assertTrue(DYEngine.mInitialized);

        // What DYApi.consentOptOut queues once experiments are ready.
        DYEngine.getDispatcher().onEvent(new DYEventMsgHolder(DYEvents.DY_OPT_CONSENT, new DYOptConsentMsg(DYOptConsent.OPT_OUT)));
        // Polls at most 100 times at 50 ms, about 5 s, and does not assert; if the state never
        // changes, the trackEvent check below is what fails.
        for (int i = 0; i < 100 && DYStateHandler.getState().getOptConsent() != DYOptConsent.OPT_OUT; i++) {
            Thread.sleep(50);
        }

        // The callback may run on another thread, so the name travels through an AtomicReference
        // and the latch marks when it has been set.
        final AtomicReference<String> name = new AtomicReference<>();
        final CountDownLatch ended = new CountDownLatch(1);
        boolean accepted = api.trackEvent("Add to Cart", null, new DYTrackResult() {
            @Override
            public void onEnd(String eventName) {
                name.set(eventName);
                ended.countDown();
            }
        });

        // The refusal shows in the return value, and the callback still runs within 5 s with the
        // name it was given.
        assertFalse(accepted);
        assertTrue(ended.await(5, TimeUnit.SECONDS));
        assertEquals("Add to Cart", name.get());
    }
}
