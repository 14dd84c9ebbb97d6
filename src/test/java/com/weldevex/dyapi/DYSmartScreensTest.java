/*
 * Drives smart objects and smart actions end to end against the test server, inside an activity
 * that showActivity has made the SDK's current one. Views are filled through loadSmartObject.
 * Overlays come either from page views and events that the server's section answers with actions,
 * or from a smart action handed straight to DYMobileBridge after onScreen has made a page of the
 * test's own current. Outcomes are read from the callbacks collected in mHeard, from what the
 * server logged, and by searching the activity's content view for the WebViews, ImageViews and
 * overlay ids the SDK adds. The server, sApi and the SDK are static and shared by every test, so
 * each test counts relative to earlier state or uses its own screen names.
 */
package com.weldevex.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyjshandler.DYJSEngine;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyjshandler.DYMobileBridge;
import com.weldevex.engine.DYEngine;
import com.weldevex.engine.DYPageContext;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DYSmartScreensTest extends DYScreensTestBase {
    /**
     * Entries are "listener", "result" or "action" followed by the id, and for loads whether data
     * arrived, so assertions match exact strings; the list is synchronized because await reads it
     * while callbacks add to it.
     */
    final List<String> mHeard = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set on sApi only by tests that check it; readiness is ignored, and only load results and
     * returned actions are recorded.
     */
    final DYListenerItf mListener = new DYListenerItf() {
        public void experimentsReadyWithState(DYExperimentsState state) {
        }

        public void onSmartObjectLoadResult(String id, String data, View view) {
            mHeard.add("listener " + id + " " + (data != null));
        }

        public void onSmartActionReturned(String id, JSONObject data) {
            mHeard.add("action " + id);
        }
    };

    /**
     * Passed to two of the three loadSmartObject calls, so "result" entries come only from those
     * loads.
     */
    final DYLoadSmartObjectResult mResult = new DYLoadSmartObjectResult() {
        public void onEnd(String id, String data, View view) {
            mHeard.add("result " + id + " " + (data != null));
        }
    };

    /**
     * Recounts across every logVar body the server has received: each entry of a body's "events"
     * array with type "c" and exp "2101" adds one. For example, bodies holding [c/2101, c/other]
     * and [c/2101] give 2. Clicks from earlier tests stay in the log, so callers compare against a
     * count taken beforehand rather than against zero.
     */
    static int clicks() {
        int n = 0;
        for (JSONObject b : bodies("/services/customer/logVar")) {
            // The guard re-reads optJSONArray on each pass, so a body without "events" runs no
            // iterations instead of dereferencing null.
            for (int i = 0; b.optJSONArray("events") != null && i < b.optJSONArray("events").length(); i++) {
                JSONObject e = b.optJSONArray("events").optJSONObject(i);
                n += "c".equals(e.optString("type")) && "2101".equals(e.optString("exp")) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * True once the server has logged any request on the path; used to show the fallback image was
     * downloaded.
     */
    static boolean fetched(String path) {
        return !sServer.received(path).isEmpty();
    }

    @Test
    public void smartObjectsFillAWebViewAndAnImageViewAndTapsAreTracked() throws Exception {
        Activity a = showActivity();
        sApi.setListener(mListener);
        WebView web = new WebView(a);
        ImageView image = new ImageView(a);
        ImageView missing = new ImageView(a);
        String fallback = sServer.getBaseUrl() + "/img/fallback-banner.png";
        // The WebView load has no fallback, the ImageView load has one, and the third asks for an
        // id the section does not hold, with a fallback but no result callback.
        sApi.loadSmartObject(web, "hp_hero_banner", null, mResult);
        sApi.loadSmartObject(image, "hp_hero_banner", fallback, mResult);
        sApi.loadSmartObject(missing, "no_such_banner", fallback);

        // Waits for all three views to be filled and for at least five heard entries; the exact
        // number of entries is not asserted.
        assertTrue(await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && image.getDrawable() != null
                && missing.getDrawable() != null && mHeard.size() >= 5));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Either text passes, so the check holds whichever content the section serves for this
        // object.
        assertTrue(html, html.contains("Autumn collection") || html.contains("hero-sneakers"));
        assertTrue(mHeard.toString(), mHeard.contains("result hp_hero_banner true") && mHeard.contains("listener hp_hero_banner true"));
        assertTrue(fetched("/img/fallback-banner.png"));

        // Taken before any tap, because the server's log still holds clicks from earlier tests.
        int before = clicks();
        image.performClick();
        // A drag is no click; a tap is.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The pointer moves from y 1 to y 300 before lifting, so this down/up pair is a drag and
        // must not be counted.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 1, 300, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 1, 300, 0));
        // Down and up at the same point 50 ms apart: a tap, the second expected click after the
        // image click.
        web.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 1, 1, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(100, 150, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(await(() -> clicks() >= before + 2));
        // Sleeping past the one-second flush interval set in the base settings lets any extra
        // click reach the server, so the exact equality catches a drag that was wrongly counted.
        Thread.sleep(1500);
        assertEquals(before + 2, clicks());
    }

    @Test
    public void smartActionsShowTheirOverlaysAndClose() throws Exception {
        Activity a = showActivity();
        sApi.setListener(mListener);
        // A homepage view is answered with an HTML overlay and a returned action that the listener
        // records.
        sApi.trackPageView("HomeScreen", new DYPageContext("en_US", DYPageContext.HOMEPAGE, null));
        assertTrue(await(() -> webViewShowing(a.findViewById(android.R.id.content), "Welcome back!")));
        assertTrue(await(() -> mHeard.contains("action welcome_overlay")));

        // This event brings a native overlay with a title and buttons instead of a WebView.
        sApi.trackEvent("Add to Cart", new JSONObject().put("productId", "SN-1001").put("value", 89.9)
                .put("currency", "EUR").put("quantity", 1));
        assertTrue(await(() -> a.findViewById(R.id.dy_overlay_title) != null));
        assertEquals("Added to your cart", ((TextView) a.findViewById(R.id.dy_overlay_title)).getText().toString());
        ViewGroup content = a.findViewById(android.R.id.content);
        // Taken while the overlay is the last child of content and its background sits just below
        // it.
        View background = content.getChildAt(content.getChildCount() - 2);
        a.findViewById(R.id.dy_overlay_button2).performClick();
        assertTrue(await(() -> a.findViewById(R.id.dy_overlay_title) == null));
        assertNull("its background goes with it", background.getParent());

        // A cart page view with one product brings a bar overlay; its close image must have a
        // drawable before clicking it removes the bar.
        sApi.trackPageView("CartScreen", new DYPageContext("en_US", DYPageContext.CART, arr("SN-1001")));
        assertTrue(await(() -> a.findViewById(R.id.dy_tv_overlay_bar) != null));
        ImageView close = a.findViewById(R.id.dy_overlay_close);
        assertNotNull(close.getDrawable());
        close.performClick();
        assertTrue(await(() -> a.findViewById(R.id.dy_tv_overlay_bar) == null));
    }

    /**
     * Depth-first search: a WebView matches if the data of its last loadDataWithBaseURL contains
     * text, any other ViewGroup matches if one of its children does, and any other view does not.
     * Content loaded in any other way is not seen.
     */
    static boolean webViewShowing(View v, String text) {
        if (v instanceof WebView) {
            return shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null
                    && shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.contains(text);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (webViewShowing(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A page of each test's own, with no overlays, for the smart actions the scripts would hand over. */
    static void onScreen(String screen) throws Exception {
        sApi.trackPageView(screen, new DYPageContext("en_US", DYPageContext.OTHER, null));
        // Waits until the smart action handler holds this page as current, so that action(), which
        // names the screen, follows the page view instead of racing it.
        assertTrue(await(() -> screen.equals(DYEngine.mSmartActionHandler.mPageName)));
    }

    static void action(String screen, JSONObject selectedVar) throws Exception {
        // Builds the JSON string smartAction takes, with the screen and fixed tag, object and
        // variation ids; varId is put into the caller's selectedVar object itself.
        DYMobileBridge.smartAction(new JSONObject().put("screenId", screen).put("smartTagId", "2299")
                .put("objectName", "sale_overlay").put("selectedVar", selectedVar.put("varId", "229901")).toString());
    }

    static JSONObject html(String variation, int position, int closing, int duration) throws Exception {
        // Position, closing and duration come from the caller; width and height are fixed at 50
        // with a background at opacity 0.5. The landscape test relies on the 50s to expect half
        // the screen each way.
        return new JSONObject().put("renderType", "html").put("variation", variation).put("position", position)
                .put("closing", closing).put("duration", duration).put("width", 50).put("height", 50)
                .put("background", 1).put("opacity", 0.5);
    }

    static ViewGroup last(ViewGroup content) {
        // The child of content added most recently, cast to ViewGroup; tests use it as the newest
        // overlay container.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void overlayLinksOpenOutsideTheAppAndLinksNoAppOpensAreDropped() throws Exception {
        Activity a = showActivity();
        ViewGroup content = a.findViewById(android.R.id.content);
        onScreen("LinkScreen");
        action("LinkScreen", html("<h2>Sale</h2><a href='https://shop.example/sale'>Shop</a>", 1, 0, 0));
        assertTrue(await(() -> webViewShowing(content, "Sale")));
        // The overlay's WebView is the first child of the newest container.
        WebView web = (WebView) last(content).getChildAt(0);
        // Calls the client as WebView would for a tapped link; the URL must come back as the data
        // of a started activity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/sale");
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("https://shop.example/sale", opened != null ? opened.getDataString() : null);

        // With checkActivities(true), Robolectric makes startActivity throw when no activity
        // resolves the intent, so the custom-scheme link and the image link below must be handled
        // without an exception escaping. The finally block restores the default for later tests.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "shopapp://sale?a=1&b=2");
            onScreen("ImageLinkScreen");
            // The marker at the start of the variation, together with the Image URL and Image Link
            // params, makes the overlay an ImageView; its link uses the custom scheme that no app
            // resolves.
            action("ImageLinkScreen", html("<!--DY_MOBILE_IMAGE_TEMPLATE--><img>", 1, 0, 0).put("params", new JSONObject()
                    .put("html", new JSONObject().put("Image URL", new JSONObject().put("value", sServer.getBaseUrl() + "/img/sale.png"))
                            .put("Image Link", new JSONObject().put("value", "shopapp://sale")))));
            assertTrue(await(() -> content.getChildCount() > 0 && last(content).getChildAt(0) instanceof ImageView));
            last(content).getChildAt(0).performClick();
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void overlaysRemovedByTheirTimerLeaveTheNextOnesWorking() throws Exception {
        Activity a = showActivity();
        ViewGroup content = a.findViewById(android.R.id.content);
        onScreen("TimerScreen");
        // Closing 2 with a duration of 1000 makes this overlay remove itself after one second.
        action("TimerScreen", html("<h2>First</h2>", 0, 2, 1000));
        assertTrue(await(() -> webViewShowing(content, "First")));
        View firstBackground = content.getChildAt(content.getChildCount() - 2);
        // Advances the main looper's clock by one second, running the removal timer without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(firstBackground.getParent());

        action("TimerScreen", html("<h2>Second</h2>", 1, 0, 0));
        assertTrue("the next overlay is drawn", await(() -> webViewShowing(content, "Second")));
        ViewGroup second = last(content);
        // A touch down on the container's second child removes the whole container at once,
        // checked without awaiting.
        second.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertNull(second.getParent());

        action("TimerScreen", html("<h2>Third</h2>", 0, 2, 1000));
        assertTrue(await(() -> webViewShowing(content, "Third")));
        View thirdBackground = content.getChildAt(content.getChildCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Takes a bar action from the server's section and copies it through a string round trip,
        // so that setting duration to 0 leaves the section served to later tests unchanged.
        JSONObject bar = sServer.mSection.getJSONArray("experiments").getJSONObject(7).getJSONArray("variations")
                .getJSONObject(0).getJSONObject("selectedVar");
        action("TimerScreen", new JSONObject(bar.toString()).put("duration", 0));
        assertTrue(await(() -> a.findViewById(R.id.dy_tv_overlay_bar) != null));
        a.findViewById(R.id.dy_overlay_close).performClick();
        assertTrue(await(() -> a.findViewById(R.id.dy_tv_overlay_bar) == null));
        // Both timer-closed overlays must have left no background behind, even after further
        // overlays were shown and closed.
        assertNull(firstBackground.getParent());
        assertNull(thirdBackground.getParent());
    }

    @Test
    public void anOverlayFirstShownInLandscapeTakesTheLandscapeSize() throws Exception {
        // Switches the configuration to landscape before the activity is built.
        RuntimeEnvironment.setQualifiers("+land");
        // the app's first resume: the SDK has not measured the screen yet
        DYEngine.mSmartActionHandler.mPoint = null;
        Activity a = showActivity();
        ViewGroup content = a.findViewById(android.R.id.content);
        onScreen("WideScreen");
        action("WideScreen", html("<h2>Wide</h2>", 1, 0, 0));
        assertTrue(await(() -> webViewShowing(content, "Wide")));
        Point screen = new Point();
        // The size is read from the activity's own display, so the expected values follow the
        // landscape dimensions.
        a.getWindowManager().getDefaultDisplay().getSize(screen);
        assertTrue(screen.x > screen.y);
        ViewGroup.LayoutParams params = last(content).getLayoutParams();
        // The width and height of 50 from html() mean half of each dimension; for example, an
        // 800x480 screen gives 400 by 240.
        assertEquals(screen.x / 2, params.width);
        assertEquals(screen.y / 2, params.height);
    }

    @Test
    public void rawSmartObjectDataIsEmptyWhileTheScriptsGiveNoAnswer() throws Exception {
        // The engine is the SDK's shared one; mReady is forced false and restored in the finally
        // block so later tests still get script answers.
        DYJSEngine engine = DYJSHandler.getInstance().mJsEngine;
        // as before the scripts have loaded
        engine.mReady = false;
        try {
            // With the scripts not ready, the result is empty rather than null.
            assertEquals(0, sApi.getSmartObjectData("pdp_trust_badge").length());
        } finally {
            engine.mReady = true;
        }
    }
}
