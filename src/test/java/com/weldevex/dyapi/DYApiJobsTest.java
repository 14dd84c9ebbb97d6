/*
 * Exercises each public DYApi job against DYStubServer, using the shared sApi, sServer and helpers
 * inherited from DYServerTestBase. Most tests start a job and wait either for its callback value
 * or until the server has recorded a matching request body, then check both the answer and what
 * was sent. Server and SDK state persist across tests. For that reason, checks look at the latest
 * body or any matching body rather than a fixed count.
 */
package com.weldevex.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYJsonObjectResult;
import com.weldevex.dyapi.DYApiResults.DYObjectResult;
import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dyapi.enums.DYRcomFilterField;
import com.weldevex.dyapi.enums.DYRcomFilterType;
import com.weldevex.engine.DYCustomSettings;
import com.weldevex.engine.DYPageContext;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubserver.DYStubServer;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import android.view.View;

import com.android.volley.NetworkDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** One short test per DYApi job, through DYApi against the stand-in server. */
public class DYApiJobsTest extends DYServerTestBase {
    /**
     * Homepage context with no data, used by the recommendation tests.
     */
    static final DYPageContext HOME = new DYPageContext("en_US", DYPageContext.HOMEPAGE, null);

    @Test
    public void setContextAndSecretGetsUserAndScripts() throws Exception {
        List<JSONObject> inits = bodies("/services/customer/init");
        // Earlier setups may also have called init, so only the last body is checked for the
        // secret.
        assertEquals(DYStubServer.SECRET, inits.get(inits.size() - 1).getString("secret"));
        // The stub server maps devices to user ids, and the SDK's DY id must be one of those
        // values.
        assertTrue(sServer.mUserByDevice.containsValue(sApi.getDYId()));
        // The status recorded on the script download shows that the stub served it.
        assertEquals(200, sServer.received("/scripts/8765432/dynamic.bin").get(0).mStatus);
    }

    @Test
    public void trackPageViewReportsPageAndCallsBack() throws Exception {
        AtomicReference<String> done = new AtomicReference<>();
        DYPageContext ctx = new DYPageContext("en_US", DYPageContext.PRODUCT, arr("SN-1001"));
        assertTrue(sApi.trackPageView("ProductScreen", ctx, track(done)));
        assertEquals("ProductScreen", value(done));
        assertEquals("SN-1001", awaitEvent("ProductScreen", "SN-1001").getJSONObject("ctx").getJSONArray("data").get(0));
        // An empty page name is refused at once with false; the same holds for an empty event name
        // below.
        assertFalse(sApi.trackPageView("", ctx));
    }

    @Test
    public void trackEventReportsEventAndCallsBack() throws Exception {
        AtomicReference<String> done = new AtomicReference<>();
        JSONObject props = new JSONObject().put("productId", "SN-1101").put("value", 69.0).put("currency", "EUR").put("quantity", 1);
        assertTrue(sApi.trackEvent("Add to Cart", props, track(done)));
        assertEquals("Add to Cart", value(done));
        assertEquals("SN-1101", awaitEvent("Add to Cart", "SN-1101").getJSONObject("eventProps").getString("productId"));
        assertFalse(sApi.trackEvent("", props));
    }

    @Test
    public void identifyUserEnrichesTheUser() throws Exception {
        DYUserData user = new DYUserData();
        user.setEmail("ada@example.com");
        user.setExternalUserID("crm-42");
        assertTrue(sApi.identifyUser(user));
        assertTrue(await(() -> !bodies("/services/customer/enrichUserData").isEmpty()));
        JSONObject body = bodies("/services/customer/enrichUserData").get(0);
        // The external user id goes out as customerUserIdentifier, and the email goes under
        // properties.
        assertEquals("crm-42", body.getString("customerUserIdentifier"));
        assertEquals("ada@example.com", body.getJSONObject("properties").getString("email"));
    }

    @Test
    public void getSmartVariableGivesTheUsersVariation() throws Exception {
        Object v = sApi.getSmartVariable("promo_banner_text", "none");
        // The variation depends on the user's bucket, so either value passes. An unknown name
        // returns the default given.
        assertTrue(String.valueOf(v), v.equals("Free shipping on orders over 50") || v.equals("Sneaker week: 20% off"));
        assertEquals("fallback", sApi.getSmartVariable("no_such_variable", "fallback"));
        AtomicReference<Object> async = new AtomicReference<>();
        sApi.getSmartVariable("promo_banner_text", (DYObjectResult) async::set);
        // The callback form must give the same variation as the direct call, and the stub must see
        // a dynVar report carrying that value.
        assertEquals(v, value(async));
        assertTrue(await(() -> bodies("/services/customer/dynVar").stream()
                .anyMatch(b -> b.optString("name").equals("promo_banner_text") && b.optString("value").equals(v))));
    }

    @Test
    public void getSmartObjectDataGivesTheVariation() throws Exception {
        JSONObject so = sApi.getSmartObjectData("hp_hero_banner");
        String html = so.getString("selectedVar");
        assertTrue(html, html.contains("Autumn collection") || html.contains("DY_MOBILE_IMAGE_TEMPLATE"));
        // An unknown smart object gives an empty JSONObject, not null.
        assertEquals(0, sApi.getSmartObjectData("no_such_object").length());
    }

    @Test
    public void setEvaluatorPutsUserInAudience() throws Exception {
        // aud_android must be present before the evaluator is set. Setting vip_tier to gold must
        // add aud_vip and switch the checkout color variable to its gold value.
        assertTrue(contains(sApi.getUserAudiences(), "aud_android"));
        AtomicReference<String> set = new AtomicReference<>();
        assertTrue(sApi.setEvaluator("vip_tier", arr("gold"), false, new DYEvaluatorSet() {
            @Override
            public void onEvaluatorSet(String name, JSONArray params, boolean save) {
                set.set(name);
            }
        }));
        assertEquals("vip_tier", value(set));
        assertTrue(contains(sApi.getUserAudiences(), "aud_vip"));
        assertEquals("#D4AF37", sApi.getSmartVariable("checkout_button_color", "#000000"));
    }

    @Test
    public void recommendationsWithFilterThenImpressionAndClick() throws Exception {
        AtomicReference<JSONArray> all = new AtomicReference<>();
        assertTrue(sApi.sendRecommendationsRequest("hp_recs", HOME, recs(all)));
        // hp_recs gives 4 slots from the stub, and the first slot's sku is then excluded through
        // an SKU filter.
        assertEquals(4, value(all).length());
        String first = all.get().getJSONObject(0).getJSONObject("item").getString("sku");
        AtomicReference<JSONArray> filtered = new AtomicReference<>();
        ArrayList<DYRcomFilter> filters = new ArrayList<>(Collections.singletonList(
                new DYRcomFilter(DYRcomFilterField.DY_FILTER_SKU, DYRcomFilterType.DY_FILTER_EXCLUDE, arr(first))));
        assertTrue(sApi.sendRecommendationsRequest("hp_recs", HOME, filters, recs(filtered)));
        assertFalse(value(filtered).toString().contains(first));
        // A null page context is refused at once with false.
        assertFalse(sApi.sendRecommendationsRequest("hp_recs", null, recs(filtered)));
        AtomicReference<JSONArray> noFilter = new AtomicReference<>();
        // The single-filter overload accepts a null filter and -1 for both ints, giving the same 4
        // slots as no filter.
        assertTrue(sApi.sendRecommendationsRequest("hp_recs", HOME, (DYRcomFilter) null, -1, -1, recs(noFilter)));
        assertEquals(4, value(noFilter).length());
        AtomicReference<JSONArray> oneFilter = new AtomicReference<>();
        assertTrue(sApi.sendRecommendationsRequest("hp_recs", HOME, filters.get(0), -1, -1, recs(oneFilter)));
        assertFalse(value(oneFilter).toString().contains(first));

        // await retries the impression call until it returns true. A click on an unknown widget id
        // returns false.
        assertTrue(await(() -> sApi.trackRecomItemRealImpression("hp_recs", new String[] {first})));
        assertTrue(sApi.trackRecomItemClick("hp_recs", first));
        assertFalse(sApi.trackRecomItemClick("no_such_widget", first));
        assertTrue(await(() -> bodies("/services/customer/rcomEvent").toString().contains("\"PCLICK\"")
                && bodies("/services/customer/rcomEvent").toString().contains("\"PRIMP\"")));
    }

    @Test
    public void affinitiesReachTheNextRecommendation() throws Exception {
        assertTrue(sApi.setRecommendationAffinities(new JSONObject("{\"category\":{\"Boots\":1.0}}")));
        // Setting affinities returns before they land in the inner user data, so the test waits
        // for them before the next request. That request must then put BT-2001 first and carry the
        // Boots affinity in its body.
        assertTrue(await(() -> DYUserDataHandler.getInnerUserData().getUserAffinities() != null));
        AtomicReference<JSONArray> slots = new AtomicReference<>();
        sApi.sendRecommendationsRequest("hp_recs", HOME, recs(slots));
        assertEquals("BT-2001", value(slots).getJSONObject(0).getJSONObject("item").getString("sku"));
        List<JSONObject> sent = bodies("/v2/recommend");
        assertTrue(sent.get(sent.size() - 1).toString().contains("\"Boots\":1"));
    }

    @Test
    public void getUserAffinityProfileFromViewedProducts() throws Exception {
        sApi.trackPageView("ChelseaBoot", new DYPageContext("en_US", DYPageContext.PRODUCT, arr("BT-2101")));
        assertNotNull(awaitEvent("ChelseaBoot", "BT-2101"));
        AtomicReference<JSONObject> profile = new AtomicReference<>();
        // The dispatcher-thread count before and after must match, showing that the profile
        // request starts no new queue threads.
        long queueThreads = volleyThreads();
        sApi.getUserAffinityProfile(true, (DYJsonObjectResult) profile::set);
        assertTrue(value(profile).getJSONObject("affinities").getJSONObject("category").getDouble("Boots") > 0);
        assertEquals(queueThreads, volleyThreads());
    }

    /** Live request-queue dispatcher threads: the profile request goes through the SDK's shared queue. */
    static long volleyThreads() {
        // Counts the live threads in the JVM that are Volley NetworkDispatcher instances.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void getProductActivityDataCountsActivity() throws Exception {
        sApi.trackEvent("Add to Cart", new JSONObject().put("productId", "TS-4001"));
        assertNotNull(awaitEvent("Add to Cart", "TS-4001"));
        AtomicReference<JSONObject> res = new AtomicReference<>();
        // TS-4001 had an Add to Cart tracked just above, so its 24h addToCart count must be at
        // least 1. An empty sku array is refused with false.
        assertTrue(sApi.getProductActivityData(arr("TS-4001"), arr("24h"), "category", true, res::set));
        JSONObject sku = value(res).getJSONObject("data").getJSONObject("TS-4001");
        assertTrue(sku.getJSONObject("24h").getInt("addToCart") >= 1);
        assertEquals("Merino Tee", sku.getJSONObject("product").getString("name"));
        assertFalse(sApi.getProductActivityData(new JSONArray(), null, null, false, res::set));
    }

    @Test
    public void pushIdAndSubscriptionAreReported() throws Exception {
        // Setting the push id reports an opt-in with dyType message-optin-v1, and unsubscribing
        // reports message-optout-v1.
        assertTrue(sApi.setPushNotificationId("fcm-token-1"));
        assertTrue(awaitPush("message-optin-v1"));
        assertTrue(sApi.unSubscribeFromPushNotifications());
        assertTrue(awaitPush("message-optout-v1"));
        // Resubscribing is checked only for its return value.
        assertTrue(sApi.subscribeToPushNotifications());
    }

    @Test
    public void getDYIdBothForms() throws Exception {
        AtomicReference<String> id = new AtomicReference<>();
        // The cast picks the callback overload, and its value must equal the id from the direct
        // call.
        sApi.getDYId((DYStringParamHandler) id::set);
        assertEquals(sApi.getDYId(), value(id));
    }

    @Test
    public void setListenerHearsReadyState() throws Exception {
        AtomicReference<DYExperimentsState> state = new AtomicReference<>();
        // A listener set after startup still gets the experiments state; any DY_READY state
        // passes.
        sApi.setListener(new DYListenerItf() {
            public void experimentsReadyWithState(DYExperimentsState s) {
                state.set(s);
            }

            public void onSmartObjectLoadResult(String id, String data, View view) {
            }

            public void onSmartActionReturned(String id, JSONObject data) {
            }
        });
        assertTrue(value(state).name().startsWith("DY_READY"));
    }

    @Test
    public void setCustomSettingsRenamesChannelKeepsHost() throws Exception {
        DYCustomSettings cs = new DYCustomSettings();
        cs.setDYNotificationChannelName("Shop offers", "Deals for you");
        // the SDK made its channels at start; Robolectric drops them between tests
        DYNotificationHandler.registerNotificationChannel("Personalized Notification", null, sContext);
        // Renaming applies to the existing channel under CHANNEL_ID, while the REST host must stay
        // the stub's.
        DYApi.setCustomSettings(cs);
        NotificationManager nm = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Shop offers", nm.getNotificationChannel(DYNotificationHandler.CHANNEL_ID).getName());
        assertEquals(sServer.getHost(), DYSettingsHandler.getSettings().getRestHost());
    }

    @Test
    public void enableDeveloperLogsShowsApiCalls() throws Exception {
        // With developer logs on, API calls are logged under the DYLogger tag. Logging is switched
        // off again at the end so later tests run without it.
        sApi.enableDeveloperLogs(true);
        sApi.getUserAudiences();
        assertTrue(await(() -> ShadowLog.getLogsForTag("DYLogger").stream()
                .anyMatch(l -> l.msg.contains("DYDeveloper logs: DYApi getUserAudiences called"))));
        sApi.enableDeveloperLogs(false);
    }

    static boolean contains(JSONArray a, String v) {
        // Looks for the quoted value anywhere in the array's JSON text. A null array gives false,
        // and a value inside a nested element also matches.
        return a != null && a.toString().contains("\"" + v + "\"");
    }

    static boolean awaitPush(String dyType) throws Exception {
        // Opt-in and opt-out both arrive as the Push Notification Opt In event and are told apart
        // by eventProps.dyType.
        return await(() -> events().stream().anyMatch(e -> e.optString("eventName").equals("Push Notification Opt In")
                && e.optJSONObject("eventProps").optString("dyType").equals(dyType)));
    }
}
