/*
 * Checks how DYUserDataHandler keeps the user, session and section ids from init replies, how
 * clearSessionID affects them, and two details of DYInnerUserData. setUp builds a handler and
 * feeds it a first init reply, so every test starts with user-1, ses-1 and section 8765432.
 */
package com.weldevex.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.android.volley.NetworkResponse;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYServerResponseEventMsg;
import com.weldevex.http.DYHttpResponse;

import java.lang.ref.WeakReference;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DYUserDataHandlerTest {
    DYUserDataHandler mHandler;

    @Before
    public void setUp() {
        DYEngine.sContext = new WeakReference<>(RuntimeEnvironment.getApplication());
        mHandler = new DYUserDataHandler("secret-1", null);
        mHandler.onEvent(initReply("{\"userID\":\"user-1\",\"sessionID\":\"ses-1\",\"sectionID\":\"8765432\"}"));
    }

    /**
     * Wraps raw JSON as a 200 response whose request was a DYInitEventMsg, delivered as a
     * DY_ON_SERVER_RESPONSE event.
     */
    static DYEventMsgHolder initReply(String json) {
        DYHttpResponse response = new DYHttpResponse(new NetworkResponse(200, json.getBytes(), Collections.emptyMap(), false),
                new DYInitEventMsg(null), 0);
        return new DYEventMsgHolder(DYEvents.DY_ON_SERVER_RESPONSE, new DYServerResponseEventMsg(response));
    }

    @Test
    public void initReplyKeepsTheIdsItDoesNotName() {
        // The second reply names only sessionID; the section and user ids from setUp are expected
        // to stay.
        mHandler.onEvent(initReply("{\"sessionID\":\"ses-2\"}"));
        assertEquals("ses-2", DYUserDataHandler.getInnerUserData().getSessionID());
        assertEquals("8765432", DYUserDataHandler.getInnerUserData().getSectionID());
        assertEquals("user-1", DYUserDataHandler.getInnerUserData().getUserID());
        // The id is read back through the preferences helper, so the user id is also expected to
        // be kept in storage, not only in memory.
        assertEquals("user-1", new DYPreferencesHelper().getUserId());
    }

    @Test
    public void clearSessionIDClearsOnlyTheSession() {
        DYUserDataHandler.clearSessionID();
        assertNull(DYUserDataHandler.getInnerUserData().getSessionID());
        assertEquals("8765432", DYUserDataHandler.getInnerUserData().getSectionID());
    }

    @Test
    public void reportedPlatformModelIsTheDeviceModel() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Acme One");
        // The manufacturer differs from the model, so a platformModel equal to the model alone
        // shows it is not prefixed.
        assertEquals("Acme One", new DYInnerUserData("secret-1", null).toJson().getString("platformModel"));
    }

    @Test
    public void userDataIsNotEqualToNull() {
        // equals(null) must return false rather than throw.
        assertFalse(DYUserDataHandler.getInnerUserData().equals(null));
    }
}
