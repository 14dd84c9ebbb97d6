/*
 * Checks preview mode: the dy_start_preview broadcast, three phone flips and the preview gesture
 * each open the implementation helper, which talks to sConnector and to the stub server. starts()
 * counts the startDevMode messages the connector received, and tests compare it with a count taken
 * beforehand to show that preview started exactly once. Tests then inspect the helper's list rows,
 * header, toasts and simulation panel on the shown activity. Most tests end with disconnect(),
 * which sends devModeDisconnected and waits until DYUIUtils drops the helper, so the next test
 * does not begin with a helper already open.
 */
package com.weldevex.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldevex.engine.DYPageContext;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.ui.implhelper.DYRowData;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class DYPreviewModeTest extends DYScreensTestBase {

    static int starts() {
        int n = 0;
        // Iterates over an array copied from mReceived rather than over the collection itself, and
        // adds one for each message holding a startDevMode action.
        for (String m : sConnector.mReceived.toArray(new String[0])) {
            n += m.contains("\"action\":\"startDevMode\"") ? 1 : 0;
        }
        return n;
    }

    static boolean hasRow(ListAdapter rows, String type, boolean valid) {
        // A null adapter counts as having no rows; only DYRowData rows with the same type and
        // verified flag match, so header or string rows are skipped.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof DYRowData && type.equals(((DYRowData) row).getType()) && ((DYRowData) row).getIsVerified() == valid) {
                return true;
            }
        }
        return false;
    }

    /** The dy_start_preview broadcast, then the helper's panel on the activity. */
    Activity openHelper() throws Exception {
        Activity a = showActivity();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("dy_start_preview"));
        // The helper is open once its list view is attached to the activity.
        assertTrue(await(() -> a.findViewById(R.id.list_layout) != null));
        return a;
    }

    static void disconnect() throws Exception {
        sConnector.sendResponse("devModeDisconnected");
        // The next test relies on mImplHelper being null before it starts.
        assertTrue(await(() -> DYUIUtils.getInstance().mImplHelper == null));
    }

    @Test
    public void theBroadcastOpensTheHelperThenSimulationUntilDisconnect() throws Exception {
        Activity a = showActivity();
        // The count is taken before the broadcast, so the wait only needs to see it rise.
        int before = starts();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("dy_start_preview"));
        assertTrue(await(() -> starts() > before && a.findViewById(R.id.list_layout) != null));

        ListView table = a.findViewById(R.id.list_layout);
        sApi.trackPageView("ProductScreen", new DYPageContext("en_US", DYPageContext.PRODUCT, arr("SK-NO-SUCH")));
        // The page view names a SKU the server does not know, so its row is expected with the
        // verified flag false.
        assertTrue("the stand-in's verdict is listed", await(() -> hasRow(table.getAdapter(), "Page View Event", false)));
        // the header's context data, without a trailing separator (issue 19, find 70)
        TextView ctxData = a.findViewById(R.id.dy_page_context_data);
        // Waits until the SKU shows, then requires the text to equal it exactly, so nothing may
        // follow it.
        assertTrue(await(() -> ctxData.getText().toString().startsWith("SK-NO-SUCH")));
        assertEquals("SK-NO-SUCH", ctxData.getText().toString());
        a.findViewById(R.id.audience_button).performClick();
        // After the audience button is pressed, the list holds plain strings (audience names)
        // instead of DYRowData rows.
        assertTrue(await(() -> table.getAdapter().getCount() > 0 && table.getAdapter().getItem(0) instanceof String));

        // A devModeUpdated message for hp_hero_banner is expected to raise a toast naming the
        // variation.
        sConnector.sendDevModeUpdated("smartObject", "hp_hero_banner", 1);
        assertTrue(await(() -> "Previewing variation Sneaker image".equals(ShadowToast.getTextOfLatestToast())));
        sConnector.sendResponse("simulationModeStarted");
        // The simulation panel must exist and be attached to a parent view, not merely created.
        assertTrue(await(() -> DYUIUtils.getInstance().mSimulationPanel != null
                && DYUIUtils.getInstance().mSimulationPanel.mPanel != null
                && DYUIUtils.getInstance().mSimulationPanel.mPanel.getParent() != null));

        sConnector.sendResponse("devModeDisconnected");
        // A single disconnect removes both the helper's list and the simulation panel.
        assertTrue(await(() -> a.findViewById(R.id.list_layout) == null && DYUIUtils.getInstance().mSimulationPanel == null));
    }

    @Test
    public void threeFlipsConnectToTheConnector() throws Exception {
        // A rotation-vector sensor is added so the SDK has a sensor whose events it can receive.
        SensorManager sm = (SensorManager) sContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sm).addSensor(rotation);
        showActivity();
        leaveAndComeBack();
        int before = starts();
        // An x component of 0.7071, which is sin 45°, describes a 90° turn about the x axis; the
        // negated value is a 90° turn the other way.
        float[] portrait = {0.7071f, 0, 0};
        float[] upsideDown = {-0.7071f, 0, 0};
        flip(sm, rotation, portrait);
        // Each of the three rounds sends the negated reading, waits 600 ms, sends it again, then
        // turns back; only the number of starts is checked, not how the SDK counts flips.
        for (int i = 0; i < 3; i++) {
            flip(sm, rotation, upsideDown);
            Thread.sleep(600);
            flip(sm, rotation, upsideDown);
            flip(sm, rotation, portrait);
        }
        // The three rounds together must start dev mode exactly once.
        assertTrue(await(() -> starts() == before + 1));
        disconnect();
        // The count is unchanged after disconnect, so the flips caused no later start.
        assertEquals(before + 1, starts());
    }

    static void flip(SensorManager sm, Sensor rotation, float[] values) throws InterruptedException {
        // Every reading is followed by a 50 ms pause so the events stay apart in time.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(values).build());
        Thread.sleep(50);
    }

    // issue 19, finds 19 and 21 (implementation helper and preview gesture)
    @Test
    public void theHelperSendsEventPropertiesAsUtf8() throws Exception {
        Activity a = openHelper();
        // The note mixes non-ASCII letters and the euro sign, so any encoding other than UTF-8
        // would change the text the server received.
        sApi.trackEvent("Wishlist", new org.json.JSONObject().put("note", "Grüße 5 €"));
        String[] note = new String[1];
        assertTrue(await(() -> {
            for (org.json.JSONObject b : bodies("/implementationHelper/validate_events")) {
                for (int i = 0; i < b.getJSONArray("events").length(); i++) {
                    org.json.JSONObject e = b.getJSONArray("events").getJSONObject(i);
                    // Scans every validate_events body and keeps the note of the last Wishlist
                    // event found; other events leave the earlier value in place.
                    note[0] = "Wishlist".equals(e.optString("eventName")) ? e.getJSONObject("eventProps").getString("note") : note[0];
                }
            }
            return note[0] != null;
        }));
        assertEquals("Grüße 5 €", note[0]);
        disconnect();
    }

    @Test
    public void afterComingBackOneBroadcastStartsPreviewOnce() throws Exception {
        showActivity();
        Activity a = leaveAndComeBack();
        int before = starts();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("dy_start_preview"));
        assertTrue(await(() -> starts() > before));
        // The 1.5 s pause gives a second start time to appear before the count is required to be
        // exactly one higher.
        Thread.sleep(1500);
        assertEquals(before + 1, starts());
        disconnect();
    }

    // ---- issue 19: DYUIUtils ----

    @Test
    public void thePreviewGestureShowsTheTopStrip() throws Exception {
        showActivity();
        int before = starts();
        // The gesture message goes straight to the dispatcher, as a recognized gesture would.
        com.weldevex.engine.DYEngine.getDispatcher().onEvent(new com.weldevex.eventsdispatcher.DYEventMsgHolder(
                com.weldevex.eventsdispatcher.DYEvents.DY_GESTURE_RECOGNIZED, new com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg(
                        com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg.DYGesture.PREVIEW_EXP_GESTURE)));
        // The gesture's toast is expected to carry a custom view and no text.
        assertTrue(await(() -> ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null
                && "".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(await(() -> starts() > before && DYUIUtils.getInstance().mImplHelper != null));
        disconnect();
    }

    // issue 19, find 54
    @Test
    public void aPreviewWhoseVariationHasNoNameShowsTheVariationName() throws Exception {
        Activity a = openHelper();
        // Here variationName sits next to a variation that holds only a varId, and the toast must
        // still use variationName.
        sConnector.send(new JSONObject().put("response", "devModeUpdated").put("varToPreview", new JSONObject()
                .put("objectType", "smartObject").put("objectName", "hp_hero_banner").put("variationName", "Sneaker image")
                .put("variation", new JSONObject().put("varId", "24010102"))));
        // Waits for any preview toast first, so the exact comparison below fails on wrong text
        // rather than on timing.
        assertTrue(await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Previewing variation")));
        assertEquals("Previewing variation Sneaker image", ShadowToast.getTextOfLatestToast());
        disconnect();
    }

    // ---- issue 19: implementation helper ----

    // issue 19, find 62
    @Test
    public void backFromARowsDetailRemovesTheDetail() throws Exception {
        Activity a = openHelper();
        ListView table = a.findViewById(R.id.list_layout);
        sApi.trackPageView("ProductScreen", new DYPageContext("en_US", DYPageContext.PRODUCT, arr("SK-NO-SUCH")));
        // Waits until rows are drawn, because performItemClick needs a child view.
        assertTrue(await(() -> table.getChildCount() > 0));
        ViewGroup tab = a.findViewById(R.id.dy_impl_visible_tab);
        // Counts the tab's children before the click; the row's detail is expected to be added at
        // that index.
        int children = tab.getChildCount();
        table.performItemClick(table.getChildAt(0), 0, 0);
        View detail = tab.getChildAt(children);
        detail.findViewById(R.id.dy_back_button).performClick();
        // Runs the main looper for one second so any posted hide or removal takes effect before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(await(() -> detail.getVisibility() == View.GONE));
        // The detail must be removed from the tab, not just hidden.
        assertEquals(children, tab.getChildCount());
        disconnect();
    }

    // issue 19, find 50
    @Test
    public void aFailedAudienceReplyKeepsTheNames() throws Exception {
        Activity a = openHelper();
        ListView table = a.findViewById(R.id.list_layout);
        a.findViewById(R.id.audience_button).performClick();
        assertTrue(await(() -> table.getAdapter().getCount() > 0 && table.getAdapter().getItem(0) instanceof String));
        // The names listed after a good reply, and the number of audience requests so far, are
        // kept for comparison.
        int names = table.getAdapter().getCount();
        int asked = sServer.received("/implementationHelper/audience_names").size();
        // without its audiences the stand-in answers 500, and the SDK reads an empty reply
        Object audiences = sServer.mSection.remove("audiences");
        try {
            a.findViewById(R.id.audience_button).performClick();
            assertTrue(await(() -> sServer.received("/implementationHelper/audience_names").size() > asked));
            // Waits, then runs the main looper, so any list change caused by the failed reply is
            // applied before the count is checked.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            sServer.mSection.put("audiences", audiences);
        }
        // The failed reply must leave the earlier names in the list.
        assertEquals(names, table.getAdapter().getCount());
        disconnect();
    }
}
