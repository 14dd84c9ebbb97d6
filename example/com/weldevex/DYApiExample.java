/*
 * Drives the DYApi SDK against a local DYStubServer under Robolectric, using one DYApi instance
 * from start onward. start writes settings pointing at the server and calls setContextAndSecret,
 * and the remaining sections then call the API's jobs in a fixed order. Each section prints return
 * values or callback results, waits with waitFor until the server has logged the requests it
 * expects, and then calls received. received prints only the requests logged since its previous
 * call by advancing mSeen, and brief strips envelope fields from their bodies. consent leaves the
 * user opted in again before push runs, and unknownSecret, which calls setContextAndSecret with
 * another secret, comes after every other job.
 */
package com.weldevex;

import static com.weldevex.dyapi.DYServerTestBase.arr;
import static com.weldevex.dyapi.DYServerTestBase.recs;
import static com.weldevex.dyapi.DYServerTestBase.track;
import static com.weldevex.dyapi.DYServerTestBase.value;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYServerTestBase;
import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYJsonObjectResult;
import com.weldevex.dyapi.DYApiResults.DYObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dyapi.enums.DYRcomFilterField;
import com.weldevex.dyapi.enums.DYRcomFilterType;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYCustomSettings;
import com.weldevex.engine.DYEngine;
import com.weldevex.engine.DYPageContext;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubserver.DYStubConnector;
import com.weldevex.stubserver.DYStubServer;
import com.weldevex.stubserver.DYStubServer.DYStubRequest;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for each DYApi job that the vendor's server serves, against the stand-in server
 * (stubs/server): prints what each job returned and what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class DYApiExample {
    /** Fields of the user data and event envelope, left out of the printed request bodies. */
    static final List<String> ENVELOPE = Arrays.asList("audience", "secret", "localeIdentifier", "deviceName",
            "platformModel", "deviceIdentifier", "language", "bundleIdentifier", "platformOS", "manufacturer",
            "osName", "osVersion", "pageViewCounter", "pageViewUniqueID", "hostingAppName", "hostingAppVersion",
            "resolutionWidth", "resolutionHeight", "sdkVersion", "timestamp", "createdBefore", "pageViewsCounter",
            "time", "exps", "expSes", "sessionID", "sectionID", "email", "mAffinities", "pushID", "userID");
    /**
     * A home page context with no data, reused by tracking, recommendations, affinitiesAndActivity
     * and consent.
     */
    static final DYPageContext HOME = new DYPageContext("en_US", DYPageContext.HOMEPAGE, null);

    /**
     * Started in start and stopped at the end of run.
     */
    DYStubServer mServer;
    /**
     * The DYApi returned by setContextAndSecret in start. Every later section uses it, including
     * unknownSecret, which does not replace it.
     */
    DYApi mApi;
    /**
     * Count of logged requests already printed. received prints from this index and then moves it
     * to the end, and unknownSecret sets it directly to skip earlier requests.
     */
    int mSeen;

    @Test
    public void run() throws Exception {
        // start must come first because it creates mServer and mApi, which every later section
        // uses.
        start();
        tracking();
        smartContent();
        recommendations();
        affinitiesAndActivity();
        consent();
        push();
        identityListenerSettingsLogs();
        unknownSecret();
        mServer.stop();
    }

    /** Starts the stand-in, points the SDK's settings at it and waits for the SDK to be ready. */
    void start() throws Exception {
        mServer = DYStubServer.start();
        // The connector's port is printed, and the connector is handed to stubSettings along with
        // the server.
        DYStubConnector connector = DYStubConnector.start(mServer);
        // A one-second send interval, so that the waitFor polls see batched events soon.
        mServer.mSettings.put("sendMsgsIntervalSec", "1");
        Context app = RuntimeEnvironment.getApplication();
        DYEngine.sContext = new WeakReference<>(app);
        DYFileWriter.serializeToFile(DYServerTestBase.stubSettings(mServer, connector), DYFilePaths.getBackupSettingsFilePath());
        print("stand-in server at ", mServer.getBaseUrl(), ", mobile connector at ws://127.0.0.1:", connector.getPort());

        // Filled by onEnd with the experiments state, then printed through value.
        AtomicReference<DYExperimentsState> ready = new AtomicReference<>();
        mApi = DYApi.setContextAndSecret(app, DYStubServer.SECRET, new DYSetSecretResult() {
            @Override
            public void onEnd(DYExperimentsState state) {
                ready.set(state);
            }
        });
        print("setContextAndSecret -> ", value(ready), ", user ", mApi.getDYId());
        // mSeen is still 0, so this prints every request logged since the server started.
        received();
    }

    void tracking() throws Exception {
        AtomicReference<String> done = new AtomicReference<>();
        DYPageContext product = new DYPageContext("en_US", DYPageContext.PRODUCT, arr("SN-1001"));
        // track(done) gives a callback that stores into done. done is cleared between calls so
        // each print shows only its own call's callback.
        print("trackPageView(ProductScreen) -> ", mApi.trackPageView("ProductScreen", product, track(done)), ", callback ", value(done));
        done.set(null);
        print("trackPageView(HomeScreen) -> ", mApi.trackPageView("HomeScreen", HOME, track(done)), ", callback ", value(done));
        done.set(null);
        JSONObject cart = new JSONObject().put("productId", "SN-1101").put("value", 69.0).put("currency", "EUR").put("quantity", 1);
        print("trackEvent(Add to Cart) -> ", mApi.trackEvent("Add to Cart", cart, track(done)), ", callback ", value(done));
        done.set(null);
        // An empty event name shows what trackEvent returns for it and what its callback receives.
        print("trackEvent(\"\") (empty name) -> ", mApi.trackEvent("", cart, track(done)), ", callback '", value(done), "'");
        // No callback is passed here, so only the return value prints.
        print("trackEvent(Purchase) -> ", mApi.trackEvent("Purchase", new JSONObject().put("value", 89.9).put("currency", "EUR")
                .put("cart", arr(new JSONObject().put("productId", "SN-1001").put("quantity", 1)))));
        DYUserData user = new DYUserData();
        user.setEmail("ada@example.com");
        user.setFirstName("Ada");
        user.setExternalUserID("crm-42");
        print("identifyUser(ada@example.com, crm-42) -> ", mApi.identifyUser(user));
        // Waits for identifyUser's enrichUserData request and at least four user events from the
        // calls above before printing the log.
        waitFor(() -> !mServer.received("/services/customer/enrichUserData").isEmpty() && mServer.userEvents(null).size() >= 4);
        received();
    }

    void smartContent() throws Exception {
        print("getSmartVariable(promo_banner_text) -> ", mApi.getSmartVariable("promo_banner_text", "default text"));
        print("getSmartVariable(no_such_variable) -> ", mApi.getSmartVariable("no_such_variable", "default text"));
        AtomicReference<Object> async = new AtomicReference<>();
        // The cast selects the DYObjectResult overload for the method reference.
        mApi.getSmartVariable("home_layout", (DYObjectResult) async::set);
        print("getSmartVariable(home_layout, callback) -> ", value(async));
        print("getSmartObjectData(hp_hero_banner) -> ", mApi.getSmartObjectData("hp_hero_banner"));
        print("getSmartObjectData(pdp_trust_badge) -> ", mApi.getSmartObjectData("pdp_trust_badge"));
        print("getUserAudiences() -> ", mApi.getUserAudiences());
        print("getSmartVariable(checkout_button_color) -> ", mApi.getSmartVariable("checkout_button_color", "#000000"));
        AtomicReference<String> set = new AtomicReference<>();
        // save is false. The callback records name=params, so vip_tier with ["gold"] is stored as
        // vip_tier=["gold"].
        mApi.setEvaluator("vip_tier", arr("gold"), false, new DYEvaluatorSet() {
            @Override
            public void onEvaluatorSet(String name, JSONArray params, boolean save) {
                set.set(name + "=" + params);
            }
        });
        print("setEvaluator(vip_tier, [gold]) -> ", value(set));
        // getUserAudiences and checkout_button_color are asked again after setEvaluator so their
        // answers can be compared with those from before it.
        print("getUserAudiences() -> ", mApi.getUserAudiences());
        print("getSmartVariable(checkout_button_color) -> ", mApi.getSmartVariable("checkout_button_color", "#000000"));
        waitFor(() -> mServer.received("/services/customer/dynVar").size() >= 4);
        received();
    }

    void recommendations() throws Exception {
        AtomicReference<JSONArray> slots = new AtomicReference<>();
        print("sendRecommendationsRequest(hp_recs) -> ", mApi.sendRecommendationsRequest("hp_recs", HOME, recs(slots)));
        print("  slots ", skus(value(slots)));
        ArrayList<DYRcomFilter> filter = new ArrayList<>(Collections.singletonList(
                new DYRcomFilter(DYRcomFilterField.DY_FILTER_GROUP_ID, DYRcomFilterType.DY_FILTER_EXCLUDE, arr("SK-6000", "JK-3000"))));
        // slots is cleared so the print cannot show the previous request's slots.
        slots.set(null);
        print("sendRecommendationsRequest(hp_recs, exclude groups SK-6000 JK-3000) -> ", mApi.sendRecommendationsRequest("hp_recs", HOME, filter, recs(slots)));
        print("  slots ", skus(value(slots)));
        slots.set(null);
        DYPageContext product = new DYPageContext("en_US", DYPageContext.PRODUCT, arr("SN-1001"));
        DYRcomFilter notSku = new DYRcomFilter(DYRcomFilterField.DY_FILTER_SKU, DYRcomFilterType.DY_FILTER_EXCLUDE, arr("SN-1101"));
        // Page 0 with size 2 are the two int arguments after the SKU filter.
        print("sendRecommendationsRequest(pdp_similar of SN-1001, exclude SN-1101, page 0 of 2) -> ",
                mApi.sendRecommendationsRequest("pdp_similar", product, notSku, 0, 2, recs(slots)));
        print("  slots ", skus(value(slots)));
        // A null page context. Only the return value prints, and slots is not read afterwards.
        print("sendRecommendationsRequest(hp_recs, null page context) -> ", mApi.sendRecommendationsRequest("hp_recs", null, recs(slots)));
        // The impression call itself is the wait condition, so it may run more than once. The line
        // after prints a fixed true.
        waitFor(() -> mApi.trackRecomItemRealImpression("hp_recs", new String[] {"SN-1101", "TS-4001"}));
        print("trackRecomItemRealImpression(hp_recs, SN-1101 TS-4001) -> true");
        print("trackRecomItemClick(hp_recs, SN-1101) -> ", mApi.trackRecomItemClick("hp_recs", "SN-1101"));
        // An unknown widget id shows what trackRecomItemClick returns for it.
        print("trackRecomItemClick(no_such_widget, SN-1101) -> ", mApi.trackRecomItemClick("no_such_widget", "SN-1101"));
        // Waits until the rcomEvent log text contains PCLICK before printing.
        waitFor(() -> mServer.received("/services/customer/rcomEvent").toString().contains("PCLICK"));
        received();
    }

    void affinitiesAndActivity() throws Exception {
        // Polls until the user data handler holds affinities, so the following hp_recs request
        // runs after they are stored.
        print("setRecommendationAffinities({category:{Boots:1}}) -> ", mApi.setRecommendationAffinities(new JSONObject("{\"category\":{\"Boots\":1.0}}")));
        waitFor(() -> DYUserDataHandler.getInnerUserData().getUserAffinities() != null);
        AtomicReference<JSONArray> slots = new AtomicReference<>();
        mApi.sendRecommendationsRequest("hp_recs", HOME, recs(slots));
        print("  next hp_recs slots ", skus(value(slots)));
        AtomicReference<JSONObject> profile = new AtomicReference<>();
        // true asks for the normalized profile and false for the raw one. profile is cleared in
        // between so the second print cannot repeat the first.
        mApi.getUserAffinityProfile(true, (DYJsonObjectResult) profile::set);
        print("getUserAffinityProfile(normalized) -> ", value(profile));
        profile.set(null);
        mApi.getUserAffinityProfile(false, (DYJsonObjectResult) profile::set);
        print("getUserAffinityProfile(raw) -> ", value(profile));
        AtomicReference<JSONObject> activity = new AtomicReference<>();
        print("getProductActivityData([SN-1001, SN-1101], [30m, 7d], category) -> ",
                mApi.getProductActivityData(arr("SN-1001", "SN-1101"), arr("30m", "7d"), "category", false, activity::set));
        print("  ", value(activity));
        // An empty product list with null windows and field. activity still holds the previous
        // result, so only the return value prints.
        print("getProductActivityData([]) -> ", mApi.getProductActivityData(new JSONArray(), null, null, false, activity::set));
        received();
    }

    void consent() throws Exception {
        print("consentOptOut() -> ", mApi.consentOptOut());
        // The first wait needs one consent request (the opt-out) and the later wait needs two,
        // counting the opt-in.
        waitFor(() -> mServer.received("/services/customer/consent").size() >= 1);
        // These three run while opted out and print their return values. The check after opt-in
        // shows whether 'While opted out' reached the server.
        print("  trackEvent(While opted out) -> ", mApi.trackEvent("While opted out", null));
        print("  trackPageView(OptedOutScreen) -> ", mApi.trackPageView("OptedOutScreen", HOME));
        print("  setRecommendationAffinities -> ", mApi.setRecommendationAffinities(new JSONObject()));
        print("consentOptIn() -> ", mApi.consentOptIn());
        waitFor(() -> mServer.received("/services/customer/consent").size() >= 2);
        print("  trackEvent(After opt in) -> ", mApi.trackEvent("After opt in", null));
        waitFor(() -> mServer.userEvents(null).toString().contains("After opt in"));
        print("  the stand-in got 'While opted out': ", mServer.userEvents(null).toString().contains("While opted out"),
                ", 'After opt in': ", mServer.userEvents(null).toString().contains("After opt in"));
        received();
    }

    void push() throws Exception {
        print("subscribeToPushNotifications() before an id (nothing to send) -> ", mApi.subscribeToPushNotifications());
        print("setPushNotificationId(fcm-token-1) -> ", mApi.setPushNotificationId("fcm-token-1"));
        waitFor(() -> mServer.userEvents(null).toString().contains("message-optin-v1"));
        print("unSubscribeFromPushNotifications() -> ", mApi.unSubscribeFromPushNotifications());
        waitFor(() -> mServer.userEvents(null).toString().contains("message-optout-v1"));
        print("subscribeToPushNotifications() -> ", mApi.subscribeToPushNotifications());
        print("setPushNotificationId(null) -> ", mApi.setPushNotificationId(null));
        // split on message-optin-v1 yields more than two parts only when the log text holds at
        // least two opt-ins. For example, two occurrences inside the text give three parts.
        waitFor(() -> mServer.userEvents(null).toString().split("message-optin-v1").length > 2);
        received();
    }

    void identityListenerSettingsLogs() throws Exception {
        AtomicReference<String> id = new AtomicReference<>();
        // The cast selects the DYStringParamHandler overload.
        mApi.getDYId((DYStringParamHandler) id::set);
        print("getDYId() -> ", mApi.getDYId(), ", getDYId(callback) -> ", value(id));
        AtomicReference<DYExperimentsState> state = new AtomicReference<>();
        mApi.setListener(new DYListenerItf() {
            public void experimentsReadyWithState(DYExperimentsState s) {
                state.set(s);
            }

            public void onSmartObjectLoadResult(String smartObjectID, String data, View view) {
            }

            public void onSmartActionReturned(String smartActionID, JSONObject data) {
            }
        });
        print("setListener -> experimentsReadyWithState(", value(state), ")");
        DYCustomSettings custom = new DYCustomSettings();
        custom.setDYNotificationChannelName("Shop offers", "Deals picked for you");
        // The channel name is read back from the NotificationManager by
        // DYNotificationHandler.CHANNEL_ID. The rest host is printed alongside it for comparison
        // with the one start wrote.
        DYApi.setCustomSettings(custom);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        print("setCustomSettings(channel 'Shop offers') -> channel ", nm.getNotificationChannel(DYNotificationHandler.CHANNEL_ID).getName(),
                ", rest host still ", DYSettingsHandler.getSettings().getRestHost());
        // Each switch is followed by a read of DYLogger.isDeveloperLogsOn, so both states print.
        mApi.enableDeveloperLogs(true);
        print("enableDeveloperLogs(true) -> developer logs on: ", DYLogger.isDeveloperLogsOn());
        mApi.enableDeveloperLogs(false);
        print("enableDeveloperLogs(false) -> developer logs on: ", DYLogger.isDeveloperLogsOn());
    }

    /** The harmless mistake of an unknown secret: the stand-in answers with an error. */
    void unknownSecret() throws Exception {
        // mSeen jumps to the current count, so received prints only the requests the new secret
        // triggers.
        mSeen = mServer.mReceived.size();
        // No result callback is given, and the returned DYApi is dropped, so mApi keeps the
        // earlier instance.
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "no-such-secret");
        // Waits for an init request whose body contains the new secret, so the printed requests
        // include it.
        waitFor(() -> mServer.received("/services/customer/init").stream().anyMatch(r -> r.mBody.contains("no-such-secret")));
        print("setContextAndSecret(no-such-secret) -> the SDK switched sections and sent init; the stand-in answered:");
        received();
    }

    // ------------------------------------------------------------------ helpers

    static void print(Object... parts) {
        System.out.println("[api] " + DYStrUtils.buildStr(parts));
    }

    static boolean waitFor(Callable<Boolean> cond) throws Exception {
        // Returns whatever DYServerTestBase.await returns, and every caller here ignores that
        // value.
        return DYServerTestBase.await(cond);
    }

    /** Prints the requests the stand-in received since the last call, without the envelope fields. */
    void received() throws Exception {
        // A 300 ms pause lets requests still in flight be logged before the list is read.
        Thread.sleep(300);
        List<DYStubRequest> all = mServer.received(null);
        // With mSeen 5 and 8 logged requests, requests 5 to 7 print and mSeen becomes 8.
        for (DYStubRequest r : all.subList(mSeen, all.size())) {
            JSONObject body = r.json();
            // For init requests the secret is read from body before brief removes it, since the
            // arguments are evaluated left to right. Only init also prints the server's response.
            boolean init = r.mPath.endsWith("/init");
            print("    stand-in got ", r.mMethod, " ", r.mPath, r.mQuery != null ? "?" + r.mQuery : "",
                    init ? " secret " + body.optString("secret") : "", body != null ? " " + brief(body) : "",
                    " -> ", r.mStatus, init ? " " + r.mResponse : "");
        }
        mSeen = all.size();
    }

    static JSONObject brief(JSONObject body) throws Exception {
        // Removing through the iterator changes the JSONObject itself, so body is trimmed in place
        // and then returned.
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            if (ENVELOPE.contains(it.next())) {
                it.remove();
            }
        }
        // Recurses into each object of an events array, so envelope fields inside batched events
        // are removed too. Other nested values stay whole.
        JSONArray events = body.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++) {
            brief(events.getJSONObject(i));
        }
        return body;
    }

    static String skus(JSONArray slots) {
        List<String> res = new ArrayList<>();
        // Null slots give []. Each slot's item prints as its sku, followed by the name when the
        // item has one.
        for (int i = 0; slots != null && i < slots.length(); i++) {
            JSONObject item = slots.optJSONObject(i).optJSONObject("item");
            res.add(item.optString("sku") + (item.has("name") ? " " + item.optString("name") : ""));
        }
        return res.toString();
    }
}
