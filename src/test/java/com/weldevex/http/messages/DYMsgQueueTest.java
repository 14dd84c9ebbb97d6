package com.weldevex.http.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldevex.eventsdispatcher.msgs.DYEventsMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertEquals(Collections.singletonList(init), new ArrayList<>(queue.getFromQueue(1)));
        assertEquals(Arrays.asList(event, pageView), new ArrayList<>(queue.getFromQueue(2)));
        assertEquals(Collections.singletonList(error), new ArrayList<>(queue.getFromQueue(10)));
        assertEquals(0, queue.size());
    }
}
