/*
 * Feeds DYStateHandler a recommendation reply whose widget entry lacks a wId and expects no widget
 * to be stored for it.
 */
package com.weldevex.state;

import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYServerResponseEventMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DYStateHandlerTest {

    @Test
    public void aRecommendationWidgetWithoutWIdIsNotKept() {
        DYEngine.sContext = new WeakReference<>(RuntimeEnvironment.getApplication());
        // The instance is discarded; it is built only for what its constructor sets up.
        new DYUserDataHandler("secret-1", null);
        DYStateHandler handler = new DYStateHandler();
        DYGetRecommendationMsg msg = new DYGetRecommendationMsg("hp_recs", null, null, false, null, -1, -1, null);
        // One widget with fId 7 and empty slots, and no wId field.
        byte[] body = "{\"response\":[{\"fId\":\"7\",\"slots\":[]}]}".getBytes();
        DYHttpResponse response = new DYHttpResponse(new NetworkResponse(200, body, Collections.emptyMap(), false), msg, 0);
        handler.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_SERVER_RESPONSE, new DYServerResponseEventMsg(response)));
        // The test looks up the widget that had no wId under the empty key; null means it was not
        // kept.
        assertNull(DYStateHandler.sState.getRecommendationWidget(""));
    }
}
