package com.weldevex.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.engine.DYPageContext;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DYSmartScreensTest extends DYScreensTestBase {
    final List<String> mHeard = Collections.synchronizedList(new ArrayList<>());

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

    final DYLoadSmartObjectResult mResult = new DYLoadSmartObjectResult() {
        public void onEnd(String id, String data, View view) {
            mHeard.add("result " + id + " " + (data != null));
        }
    };

    static int clicks() {
        int n = 0;
        for (JSONObject b : bodies("/services/customer/logVar")) {
            for (int i = 0; b.optJSONArray("events") != null && i < b.optJSONArray("events").length(); i++) {
                JSONObject e = b.optJSONArray("events").optJSONObject(i);
                n += "c".equals(e.optString("type")) && "2101".equals(e.optString("exp")) ? 1 : 0;
            }
        }
        return n;
    }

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
        sApi.loadSmartObject(web, "hp_hero_banner", null, mResult);
        sApi.loadSmartObject(image, "hp_hero_banner", fallback, mResult);
        sApi.loadSmartObject(missing, "no_such_banner", fallback);

        assertTrue(await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && image.getDrawable() != null
                && missing.getDrawable() != null && mHeard.size() >= 5));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Autumn collection") || html.contains("hero-sneakers"));
        assertTrue(mHeard.toString(), mHeard.contains("result hp_hero_banner true") && mHeard.contains("listener hp_hero_banner true"));
        assertTrue(fetched("/img/fallback-banner.png"));

        int before = clicks();
        image.performClick();
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(await(() -> clicks() >= before + 2));
    }

    @Test
    public void smartActionsShowTheirOverlaysAndClose() throws Exception {
        Activity a = showActivity();
        sApi.setListener(mListener);
        sApi.trackPageView("HomeScreen", new DYPageContext("en_US", DYPageContext.HOMEPAGE, null));
        assertTrue(await(() -> webViewShowing(a.findViewById(android.R.id.content), "Welcome back!")));
        assertTrue(await(() -> mHeard.contains("action welcome_overlay")));

        sApi.trackEvent("Add to Cart", new JSONObject().put("productId", "SN-1001").put("value", 89.9)
                .put("currency", "EUR").put("quantity", 1));
        assertTrue(await(() -> a.findViewById(R.id.dy_overlay_title) != null));
        assertEquals("Added to your cart", ((TextView) a.findViewById(R.id.dy_overlay_title)).getText().toString());
        a.findViewById(R.id.dy_overlay_button2).performClick();
        assertTrue(await(() -> a.findViewById(R.id.dy_overlay_title) == null));

        sApi.trackPageView("CartScreen", new DYPageContext("en_US", DYPageContext.CART, arr("SN-1001")));
        assertTrue(await(() -> a.findViewById(R.id.dy_tv_overlay_bar) != null));
        ImageView close = a.findViewById(R.id.dy_overlay_close);
        assertNotNull(close.getDrawable());
        close.performClick();
        assertTrue(await(() -> a.findViewById(R.id.dy_tv_overlay_bar) == null));
    }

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
}
