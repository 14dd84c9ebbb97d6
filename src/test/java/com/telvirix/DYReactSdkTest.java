/*
 * Drives the DYReact native module the way JavaScript would, passing JsSide maps, arrays and
 * callbacks, while a DYStubServer records every request. The first test to run starts the server,
 * seeds the engine's context and backup settings file, and calls setSecret once. Every test then
 * waits for that single answer, so the SDK is up before any job runs. Answers arrive through the
 * main looper, which the two helpers pump while polling for up to 20 seconds: one for a count of
 * callback answers, the other for a server request whose body holds some text. Tests share the
 * static server and SDK state, so the test that changes the REST host puts it back.
 */
package com.telvirix;

import static com.telvirix.JsSide.array;
import static com.telvirix.JsSide.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeArray;
import com.weldevex.dyapi.DYServerTestBase;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.engine.DYCustomSettings;
import com.weldevex.engine.DYEngine;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.stubserver.DYStubServer;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DYReact's jobs that reach the SDK, started by JS's setSecret against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DYReactSdkTest {
    /**
     * Static so the server, and the SDK started against it, outlive each test instance, since
     * JUnit makes a new instance per test.
     */
    private static DYStubServer sServer;
    /**
     * Callback for the one setSecret call. It is static so that every later test can read its
     * single answer.
     */
    private static final JsSide sSecret = new JsSide();
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    /**
     * Found through ReactModulesPackage by its registered name, as React Native looks modules up.
     */
    private final DYReact module = (DYReact) JsSide.module(context, "DYReact");
    private final JsSide js = new JsSide();

    @Before
    public void startSdk() throws Exception {
        // A null server marks the first test in this class; later tests reuse the running server
        // and SDK without calling setSecret again.
        if (sServer == null) {
            sServer = DYStubServer.start();
            // Puts 1 into the server's sendMsgsIntervalSec setting, a one-second interval that the
            // 20-second polls below rely on.
            sServer.mSettings.put("sendMsgsIntervalSec", "1");
            // The engine reads its Context through this weak reference, so it has to be set before
            // setSecret starts the SDK.
            DYEngine.sContext = new WeakReference<>((Context) RuntimeEnvironment.getApplication());
            // Writes DYServerTestBase's settings for this server to the backup-settings path
            // before the SDK starts.
            DYFileWriter.serializeToFile(DYServerTestBase.stubSettings(sServer, null), DYFilePaths.getBackupSettingsFilePath());
            module.setSecret(DYStubServer.SECRET, sSecret);
        }
        // Blocks until setSecret has answered once. On later tests the answer is already recorded
        // and the loop ends at once.
        assertEquals(1, await(sSecret, 1).size());
    }

    /** Waits up to 20 s, running the main looper, for count answers. */
    private static List<List<Object>> await(JsSide js, int count) throws Exception {
        // Idles the main looper before each 20 ms sleep, since answers posted there are only
        // delivered when it runs. When the deadline passes short of count, the list comes back
        // anyway and the caller's assertion fails.
        for (long end = System.currentTimeMillis() + 20000; js.received.size() < count
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return js.received;
    }

    /** Waits for a request on the path whose body contains the text. */
    private static boolean received(String path, String text) throws Exception {
        // Polls every 50 ms. Each pass first runs pending main-thread work, which can be what
        // sends the request, and then scans every request recorded on the path.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (DYStubServer.DYStubRequest request : sServer.received(path)) {
                if (request.mBody.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void setSecretAnswersWithTheReadyState() {
        // The first argument of setSecret's single answer is the state as an Integer; either 2 or
        // 3 is accepted.
        int state = (Integer) sSecret.received.get(0).get(0);
        assertTrue(state == 2 || state == 3);
    }

    @Test
    public void pageViewEchoesThePageAndANullContextGivesOnlyError() throws Exception {
        JsSide noContext = new JsSide();
        // A null page context gets exactly one answer, ERROR, and never the page name.
        module.pageView("Cart", null, noContext);
        module.pageView("HomeScreen", map("lng", "en_US", "type", "HOMEPAGE", "data", array()), js);
        assertEquals(asList(asList("HomeScreen")), await(js, 1));
        assertEquals(asList(asList("ERROR")), noContext.received);
    }

    @Test
    public void trackEventEchoesTheNameAndTheServerGetsIt() throws Exception {
        module.trackEvent("Add to Cart", map("productId", "SN-1001", "value", 89.9, "currency", "EUR", "quantity", 1), js);
        assertEquals(asList(asList("Add to Cart")), await(js, 1));
        assertTrue(received("/services/customer/event", "\"eventName\":\"Add to Cart\""));
    }

    @Test
    public void identifyUserAnswersOnlyWhenThereIsNoData() throws Exception {
        // A null map answers with a message. The non-null map that follows gives no callback
        // answer, so received holds one entry; instead it shows up as an enrichUserData request.
        module.identifyUser(null, js);
        module.identifyUser(map("email", "sara@example.com"), js);
        assertEquals(asList(asList("No user data supplied")), js.received);
        assertTrue(received("/services/customer/enrichUserData", "sara@example.com"));
    }

    @Test
    public void getSmartVariableGivesTheVariationOrTheDefault() throws Exception {
        module.getSmartVariable("promo_banner_text", "Welcome", js);
        module.getSmartVariable("no_such_variable", "fallback", js);
        // Index 1 of each answer is the value. promo_banner_text must give one of its two
        // variations, and an unknown name gets back its name and the default.
        assertTrue(asList("Free shipping on orders over 50", "Sneaker week: 20% off").contains(js.received.get(0).get(1)));
        assertEquals(asList("no_such_variable", "fallback"), js.received.get(1));
    }

    @Test
    public void loadBannerAndLoadBannerArrayGiveTheSmartObjectsOrError() throws Exception {
        module.loadBanner("pdp_trust_badge", js);
        module.loadBannerArray(array("pdp_trust_badge", "no_such_banner"), js);
        JsSide notStrings = new JsSide();
        module.loadBannerArray(array(7), notStrings);
        // Expected JSON as JSONObject.toString writes it, with the slash of the closing tag
        // escaped by a backslash.
        String badge = "{\"selectedVar\":\"<div style='color:#1b5e20'>Kostenlose Retoure innerhalb von 30 Tagen<\\/div>\"}";
        // loadBanner resolves a promise with the smart object's JSON. loadBannerArray answers
        // once, with one JSON array string in request order, and gives an empty object for the
        // unknown banner.
        assertEquals(asList("resolve", badge), js.received.get(0));
        assertEquals(asList("[" + badge + ",{}]"), js.received.get(1));
        // A non-string element makes loadBannerArray answer ERROR instead of an array.
        assertEquals(asList(asList("ERROR")), notStrings.received);
    }

    @Test
    public void recommendedItemsComeBackAndTheirImpressionsAndClicksReachTheServer() throws Exception {
        module.sendRecommendationRequest("pdp_similar", map("lng", "en_US", "type", "PRODUCT", "data", array("SN-1001")), js);
        // The callback's first argument is a WritableNativeArray of slots, and the sku is read
        // below from its string form.
        WritableNativeArray slots = (WritableNativeArray) await(js, 1).get(0).get(0);
        assertTrue(slots.toString(), slots.toString().contains("sku="));
        assertTrue(received("/v2/recommend", "pdp_similar"));
        // Takes the text between sku= and the next comma in the first slot's string form; a slot
        // printed with sku=SN-1001, gives SN-1001. This depends on how the slot map prints.
        String sku = slots.toArrayList().get(0).toString().replaceAll(".*sku=([^,]*),.*", "$1");
        module.trackRecomItemRealImpression("pdp_similar", array(sku));
        module.trackRecomItemClick("pdp_similar", sku);
        // The impression and the click each reach rcomEvent, typed PRIMP and PCLICK, and one of
        // those bodies carries the sku.
        assertTrue(received("/services/customer/rcomEvent", "\"PRIMP\""));
        assertTrue(received("/services/customer/rcomEvent", "\"PCLICK\""));
        assertTrue(received("/services/customer/rcomEvent", sku));
    }

    @Test
    public void setEvaluatorAnswersWithTheValues() throws Exception {
        module.setEvaluator("vip_tier", array("gold"), true, js);
        // The answer echoes the evaluator name, its values array and the save flag, in that order.
        List<Object> answer = await(js, 1).get(0);
        assertEquals("vip_tier", answer.get(0));
        assertEquals("[gold]", answer.get(1).toString());
        assertEquals(true, answer.get(2));
    }

    @Test
    public void setUseEuropeanServerSwitchesTheRestHost() {
        // Switching to the EU server sets both the custom server type and the REST host in the
        // shared settings.
        module.setUseEuropeanServer(true);
        assertEquals(DYCustomSettings.USE_EU_SERVER, DYEngine.mCustomSettings.getServerType());
        assertEquals("rest-eu.weldevex.com", DYSettingsHandler.getSettings().getRestHost());
        // Restores the stub's host, because every test that runs after this one uses the same
        // settings.
        DYEngine.mSettingsHandler.updateRestHost(sServer.getHost());
    }
}
