/*
 * Covers DYMsgQueue ordering and the handler holding reports back while init is unanswered. The
 * first test fills the queue directly and drains it in batches. The second fills in the static
 * context, settings and user data first. It then drives DYMsgQueueHandler through onEvent against
 * a stub HTTP server and checks what reached the server and what stays queued.
 */
package com.weldevex.http.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYServerTestBase;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYEventsMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.stubserver.DYStubServer;
import com.weldevex.userdata.DYInnerUserData;
import com.weldevex.userdata.DYUserDataHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DYMsgQueueTest {

    @Test
    public void handsInitOutFirstAndTheRestInOrder() {
        DYMsgQueue queue = new DYMsgQueue();
        DYHttpBaseMsg event = new DYEventsMsg(DYHttpBaseMsg.DYHttpMsgType.MSG_CUSTOM_EVENT);
        DYHttpBaseMsg pageView = new DYEventsMsg(DYHttpBaseMsg.DYHttpMsgType.MSG_PAGE_VIEW);
        DYHttpBaseMsg init = new DYInitEventMsg(null);
        DYHttpBaseMsg error = new DYEventsMsg(DYHttpBaseMsg.DYHttpMsgType.MSG_ERROR_LOG);
        queue.addToQueue(event);
        queue.addToQueue(pageView);
        queue.addToQueue(init);
        queue.addToQueue(error);

        // DYMsgQueueHandler sends init alone when it is first, then flushes the rest.
        assertTrue(queue.isInitFirst());
        // Init was queued third, yet it comes out first. Each result is copied into an ArrayList
        // so that List.equals compares elements and order.
        assertEquals(Collections.singletonList(init), new ArrayList<>(queue.getFromQueue(1)));
        // The messages queued before init keep their insertion order.
        assertEquals(Arrays.asList(event, pageView), new ArrayList<>(queue.getFromQueue(2)));
        // Ten are asked for and one is left, so the call returns only what remains, and with it
        // the queue is empty.
        assertEquals(Collections.singletonList(error), new ArrayList<>(queue.getFromQueue(10)));
        assertEquals(0, queue.size());
    }

    @Test
    public void reportsWaitWhileInitIsOut() throws Exception {
        DYStubServer server = DYStubServer.start();
        DYEngine.sContext = new WeakReference<>(RuntimeEnvironment.getApplication());
        // The settings point at the stub server, so any request the handler sends lands there and
        // can be counted.
        DYSettingsHandler.sSettings = DYServerTestBase.stubSettings(server, null);
        DYUserDataHandler.sUserData = new DYInnerUserData("secret-1", "user-1");
        DYUserDataHandler.sUserData.setSectionID("8765432");
        DYMsgQueueHandler handler = new DYMsgQueueHandler();
        handler.setEventDispatcher(new DYEventsDispatcher());

        // The init reply is delivered on the main looper, which this test never runs: init stays out.
        handler.onEvent(new DYEventMsgHolder(DYEvents.DY_INIT_CALLED, new DYInitEventMsg(null)));
        handler.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_EVENT_CALLED, new DYTrackCustomEventMsg("Add to Cart", null, null)));
        Thread.sleep(2500); // two runs of the one-second message timer
        // Over two timer runs only the init call reached the server; the track message is still
        // held in the queue.
        assertEquals(1, server.received("/services/customer/init").size());
        assertEquals(1, handler.mMsgQueue.size());
        server.stop();
    }
}
