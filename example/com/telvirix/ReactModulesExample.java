/*
 * Acts as the React Native host for the app's native modules under Robolectric. run builds
 * MainActivity, resumes the ReactApplicationContext with it, and indexes the modules from
 * ReactModulesPackage by their JS names. It then drives the modules section by section, in a fixed
 * order. Every module call goes through call, which finds the @ReactMethod methods by reflection,
 * hands one JsSide recorder to each Callback or Promise parameter, and pumps the main looper until
 * the expected number of answers arrive. The sections share the activity, the context and the
 * module map. App state that one section sets, such as notifications being off or the keyguard
 * being secure, is not reset afterwards.
 */
package com.telvirix;

import static com.telvirix.JsSide.array;
import static com.telvirix.JsSide.map;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.dorsalin.sdk.Dorsalin;
import com.dorsalin.sdk.models.CampaignClickInfo;
import com.dorsalin.sdk.models.NotificationData;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.hm.mena.MainActivity;
import com.weldevex.dyapi.DYServerTestBase;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.engine.DYEngine;
import com.weldevex.settings.DYSettings;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.stubserver.DYStubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Does React Native's part for the app's native modules: starts the app's launcher activity, takes
 * the modules from the app's package, calls each @ReactMethod by name with the arguments JS would
 * pass and prints what each callback or promise received.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactModulesExample {
    /**
     * The Robolectric application. Its shadow records the activity starts the modules make, which
     * share and receiverAndCampaign read back with getNextStartedActivity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every module gets this context, and onHostResume sets the current activity it reports. run
     * resumes it before any call, and analyticsAndKeyguard briefly resumes it with null.
     */
    private final ReactApplicationContext context = new ReactApplicationContext(app);
    /**
     * Keyed by each module's getName, the JS-side name that call looks up. A later module with the
     * same name would replace an earlier one in the map.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    /**
     * Set once in run. KeyguardManage starts its screens from this activity, so the keyguard
     * checks read shadowOf(activity) rather than the application shadow.
     */
    private Activity activity;

    @Test
    public void run() throws Exception {
        // setup drives the activity through create, start and resume, so it is live before the
        // context is resumed with it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context.onHostResume(activity);
        // createNativeModules is called once, so each module instance lives for the whole run and
        // any state a module keeps carries from one section to the next.
        for (NativeModule module : new ReactModulesPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        System.out.println("== React Native host: current activity " + activity.getClass().getName()
                + ", modules " + modules.keySet());
        dorsalin();
        share();
        analyticsAndKeyguard();
        receiverAndCampaign();
        // dyReactWithSdk calls loadBanner once before setSecret has run, so its first answer is
        // given without the SDK settings written later.
        dyReactWithSdk();
    }

    private void dorsalin() {
        System.out.println("== RNDorsalin (the Dorsalin SDK stand-in keeps what it is given)");
        // Each updateCustomer waits for one answer. The second call with different details is
        // followed by a direct read of Dorsalin.INSTANCE, which shows what the module passed on.
        call(1, "RNDorsalin", "updateCustomer", map("email", "sara@example.com", "first_name", "Sara",
                "last_name", "Haddad", "mobile", "+971500000001"));
        call(1, "RNDorsalin", "updateCustomer", map("email", "omar@example.com", "first_name", "Omar",
                "last_name", "Aziz", "mobile", "+971500000002"));
        System.out.println("   customer now " + Dorsalin.INSTANCE.getCustomerIds() + " "
                + Dorsalin.INSTANCE.getCustomerProperties());
        // Leaves out mobile, the one key the first two maps had, so the answer shows how
        // updateCustomer handles a missing key.
        call(1, "RNDorsalin", "updateCustomer", map("email", "no-mobile@example.com", "first_name", "No",
                "last_name", "Mobile"));
        call(1, "RNDorsalin", "trackEvent", "view_item", map("product_id", "SN-1001", "price", 89.9));
        call(1, "RNDorsalin", "trackEvent", "add_to_cart", map("product_id", "JK-3001", "quantity", 2));
        call(1, "RNDorsalin", "enablePush");
        call(1, "RNDorsalin", "disablePush");
        // Reads every event the singleton recorded, including any recorded by calls other than the
        // two trackEvent calls.
        for (Dorsalin.Event event : Dorsalin.INSTANCE.getEvents()) {
            System.out.println("   tracked " + event.getEventType() + " " + event.getProperties().getProperties());
        }
        // getCookieId is asked before and after signOut so that the two answers can be compared.
        call(1, "RNDorsalin", "getCookieId");
        call(1, "RNDorsalin", "signOut");
        call(1, "RNDorsalin", "getCookieId");
        call(1, "RNDorsalin", "getPushToken");
        call(1, "RNDorsalin", "isPushEnabled");
        // Turns the app's notifications off through the NotificationManager shadow, so the second
        // isPushEnabled is asked with notifications disabled. The setting is not restored.
        shadowOf(app.getSystemService(android.app.NotificationManager.class)).setNotificationsEnabled(false);
        call(1, "RNDorsalin", "isPushEnabled");
    }

    private void share() throws Exception {
        System.out.println("== RNShare.open (the chooser, then the app the user picks)");
        // Serves the second share's image over HTTP. The request count printed before stop shows
        // whether open fetched it.
        DYStubServer server = DYStubServer.start();
        // a picture the app saved, then a product image on the web (served by the stand-in)
        String[][] shares = {{"Trail Runner 2", "Trail Runner 2 for 89.90", "com.whatsapp", picture("Trail Runner 2", Color.BLUE)},
                {"Rain Shell Jacket", "Rain Shell Jacket for 129.00", "com.google.android.gm", server.getBaseUrl() + "/img/JK-3001.png"}};
        // Each row holds title, message, chosen package and picture URL. share[2] is not passed to
        // open and is only used in the broadcast that plays the user's choice.
        for (String[] share : shares) {
            // Expects no answer yet (0), because the callback only fires after the chooser
            // broadcast below. The returned JsSide is therefore kept and read later.
            JsSide js = call(0, "RNShare", "open", share[0], share[1], share[3]);
            // The chooser may start only after the image is fetched, so this polls until the
            // application shadow holds a started activity instead of reading it at once.
            DYServerTestBase.await(() -> shadowOf(app).peekNextStartedActivity() != null);
            Intent chooser = shadowOf(app).getNextStartedActivity();
            // The chooser wraps the share intent in EXTRA_INTENT, and EXTRA_STREAM on that inner
            // intent is the Uri the module attached.
            Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The saved copy is looked up in the Pictures external files dir by the stream's last
            // path segment. File.length gives 0 when no file has that name.
            System.out.println("   chooser \"" + chooser.getStringExtra(Intent.EXTRA_TITLE) + "\" over " + sent.getType()
                    + " subject=" + sent.getStringExtra(Intent.EXTRA_SUBJECT) + " text=" + sent.getStringExtra(Intent.EXTRA_TEXT)
                    + " stream=" + stream + " (the saved copy, " + new File(app.getExternalFilesDir(
                    android.os.Environment.DIRECTORY_PICTURES), stream.getLastPathSegment()).length() + " bytes)");
            // Plays the system's report of the user's pick: a broadcast carrying the chosen
            // component, with share[2] as its package and share[2] + ".Share" as its class.
            app.sendBroadcast(new Intent("com.hm.share.SHARE_ACTION")
                    .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName(share[2], share[2] + ".Share")));
            // Broadcasts are delivered on the main looper under Robolectric, so idle must run
            // before answers(js) can see the callback.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("   the user picked " + share[2] + ": callback got " + answers(js));
        }
        System.out.println("   the stand-in served " + server.received("/img/JK-3001.png"));
        server.stop();
        // A picture URL of a single space shows what open does with a value that is no usable URL.
        // call prints any exception the module throws.
        call(0, "RNShare", "open", "Blank", "no picture", " ");
    }

    private void analyticsAndKeyguard() {
        System.out.println("== DYReact.logEvent (the analytics stand-in records the Bundle)");
        // Quantity 2.9 is a fraction and items is an array of maps. The Bundle printed below
        // therefore shows how logEvent converts non-integer numbers and nested arrays.
        call(0, "DYReact", "logEvent", "purchase", map("Quantity", 2.9, "price", 218.9, "currency", "AED",
                "items", array(map("item_id", "SN-1001", "Quantity", 1), map("item_id", "JK-3001", "Quantity", 1))));
        call(0, "DYReact", "logEvent", "view_item", map("item_id", "BT-2001", "price", 149.0));
        // The (Object) cast keeps null as one argument. Without it, the varargs array itself would
        // be null and call would fail on args[given++].
        call(0, "DYReact", "logEvent", "view_item", (Object) null);
        // Read after all three logEvent calls, so the list shows each event the module recorded,
        // including the one with null parameters if it was recorded.
        for (Pair<String, Bundle> event : MainActivity.sFirebaseAnalytics.events) {
            System.out.println("   recorded " + event.first + " " + event.second);
        }
        System.out.println("== DYReact.KeyguardManage (confirm screen, else security settings, else a toast)");
        // The keyguard shadow starts as not secure, so this first call takes the security settings
        // branch. Its start-for-result is read back from the activity shadow.
        call(0, "DYReact", "KeyguardManage");
        System.out.println("   no screen lock: started " + shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Marks the device secure, so the next call takes the confirm-credentials branch instead.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        call(0, "DYReact", "KeyguardManage");
        System.out.println("   screen lock set: started " + shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Clears the current activity so KeyguardManage has nothing to start a screen from and
        // falls back to a toast. The resume right after restores the activity for later sections.
        context.onHostResume(null);
        call(0, "DYReact", "KeyguardManage");
        System.out.println("   no activity: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        context.onHostResume(activity);
    }

    private void receiverAndCampaign() {
        System.out.println("== MyReceiver (a Dorsalin notification click)");
        // Two identical clicks, each followed by getNextStartedActivity. That call consumes the
        // recorded start, so each pass prints its own start, or null if none was made.
        for (int i = 0; i < 2; i++) {
            new MyReceiver().onReceive(app, new Intent().putExtra("NotificationData", new NotificationData()));
            System.out.println("   started " + shadowOf(app).getNextStartedActivity());
        }
        try {
            // A null intent raises a NullPointerException, which is caught so its message prints
            // and the run goes on.
            new MyReceiver().onReceive(app, null);
        } catch (NullPointerException e) {
            System.out.println("   null intent: " + e.getMessage());
        }
        System.out.println("== CampaignClickInfo (a campaign link)");
        // The first link carries five utm parameters plus xnpe_cmp, and the second only two, so
        // isValid can be compared between a full and a partial link.
        for (String url : new String[] {
                "https://shop.example/sale?utm_source=newsletter&utm_campaign=autumn%20sale&utm_medium=email&utm_content=hero&utm_term=jackets&xnpe_cmp=EiQKBmNhbXAx",
                "https://shop.example/sale?utm_source=newsletter&utm_campaign=autumn%20sale"}) {
            CampaignClickInfo click = new CampaignClickInfo(Uri.parse(url));
            System.out.println("   " + click + " isValid=" + click.isValid());
        }
    }

    private void dyReactWithSdk() throws Exception {
        System.out.println("== DYReact against the vendor-server stand-in");
        call(1, "DYReact", "loadBanner", "hp_hero_banner");
        DYStubServer server = DYStubServer.start();
        // Shortens the send interval the server hands out to one second, so the 2.5 s sleep later
        // spans at least two send cycles.
        server.mSettings.put("sendMsgsIntervalSec", "1");
        // The host points the SDK's settings backup at the stand-in before JS calls setSecret.
        DYEngine.sContext = new WeakReference<>((Context) app);
        DYSettings settings = DYServerTestBase.stubSettings(server, null);
        DYFileWriter.serializeToFile(settings, DYFilePaths.getBackupSettingsFilePath());

        // Waits for one answer. Every DYReact call after this runs with the backup settings
        // written above.
        call(1, "DYReact", "setSecret", DYStubServer.SECRET);
        call(1, "DYReact", "pageView", "HomeScreen", map("lng", "en_US", "type", "HOMEPAGE", "data", array()));
        call(1, "DYReact", "pageView", "ProductScreen", map("lng", "en_US", "type", "PRODUCT", "data", array("SN-1001")));
        // A null page context, passed as a single argument through the cast.
        call(1, "DYReact", "pageView", "NoContext", (Object) null);
        call(1, "DYReact", "trackEvent", "Add to Cart", map("dyType", "add-to-cart-v1", "productId", "SN-1001",
                "value", 89.9, "currency", "EUR", "quantity", 1));
        call(1, "DYReact", "trackEvent", "Purchase", map("dyType", "purchase-v1", "value", 218.9, "currency", "EUR",
                "cart", array(map("productId", "SN-1001", "quantity", 1, "itemPrice", 89.9))));
        // An empty event name with an empty map shows what trackEvent answers for blank input.
        call(1, "DYReact", "trackEvent", "", map());
        // With 0 expected answers, the do-while in call idles once and stops, so the print shows
        // only an answer posted by then.
        call(0, "DYReact", "identifyUser", map("email", "sara@example.com", "firstName", "Sara"));
        call(1, "DYReact", "identifyUser", (Object) null);
        call(1, "DYReact", "getSmartVariable", "promo_banner_text", "Welcome");
        call(1, "DYReact", "getSmartVariable", "home_layout", "grid");
        call(1, "DYReact", "getSmartVariable", "no_such_variable", "fallback");
        call(1, "DYReact", "loadBanner", "hp_hero_banner");
        call(1, "DYReact", "loadBanner", "no_such_banner");
        call(1, "DYReact", "loadBannerArray", array("hp_hero_banner", "pdp_trust_badge", "no_such_banner"));
        call(1, "DYReact", "sendRecommendationRequest", "hp_recs", map("lng", "en_US", "type", "HOMEPAGE", "data", array()));
        call(1, "DYReact", "sendRecommendationRequest", "pdp_similar", map("lng", "en_US", "type", "PRODUCT", "data", array("SN-1001")));
        // These two expect no answer, so call prints "(no answer)" unless the method answers right
        // away.
        call(0, "DYReact", "trackRecomItemRealImpression", "hp_recs", array("SN-1001", "BT-2001"));
        call(0, "DYReact", "trackRecomItemClick", "hp_recs", "SN-1001");
        // The third argument is the save flag: true for vip_tier, false for favourite_sizes.
        call(1, "DYReact", "setEvaluator", "vip_tier", array("gold"), true);
        call(1, "DYReact", "setEvaluator", "favourite_sizes", array("42", "43"), false);
        // Two and a half seconds spans at least two of the one-second send cycles set above, so
        // queued events can reach the server before its log is read.
        Thread.sleep(2500);
        // A TreeMap sorts the paths, so the counts print in a fixed order.
        Map<String, Integer> paths = new java.util.TreeMap<>();
        // received(null) returns every logged request, and merge counts repeats. For example,
        // three requests to one path print as path=3.
        for (DYStubServer.DYStubRequest request : server.received(null)) {
            paths.merge(request.mPath, 1, Integer::sum);
        }
        System.out.println("   the stand-in received " + paths);
        // eventName falls back to uniqueID for events that have no name.
        for (org.json.JSONObject event : server.userEvents(null)) {
            System.out.println("   event " + event.optString("action") + " " + event.optString("eventName", event.optString("uniqueID"))
                    + " " + event.opt("eventProps") + " audience=" + event.opt("audience"));
        }
        call(0, "DYReact", "setUseEuropeanServer", true);
        System.out.println("   server type " + DYEngine.mCustomSettings.getServerType() + ", rest host now "
                + DYSettingsHandler.getSettings().getRestHost());
        // Pointed back at the stand-in, so that nothing goes to the vendor's host.
        DYEngine.mSettingsHandler.updateRestHost(server.getHost());
        // Loopback plus the port from the written settings, so both the REST and mobile connector
        // hosts point at this machine before the server stops.
        DYEngine.mSettingsHandler.updateMobileConnectorHost("127.0.0.1", settings.getMobileConnectorPort());
        server.stop();
    }

    /** A picture in the app's cache dir, as a file: URL JS would hand over. */
    private String picture(String name, int color) throws Exception {
        // Spaces become underscores, so "Trail Runner 2" becomes Trail_Runner_2.png. A later call
        // with the same name overwrites the file.
        File file = new File(app.getCacheDir(), name.replace(' ', '_') + ".png");
        // A 40x40 bitmap filled with one color is enough for a non-empty PNG. Since PNG is
        // lossless, the quality value 100 is ignored.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returned as a file: URI string, the form share passes as the picture argument.
        return Uri.fromFile(file).toString();
    }

    /**
     * JS's NativeModules.module.method(args, callback): the callback or promise parameters get a
     * recorder; waits up to 20 s (running the main looper) for that many answers, then prints them.
     */
    private JsSide call(int answers, String module, String method, Object... args) {
        // An unknown module name yields null here, and the getMethods call below then throws a
        // NullPointerException out of call.
        NativeModule target = modules.get(module);
        JsSide js = new JsSide();
        // Built before the invoke from the arguments JS sent. deepToString also expands nested
        // arrays.
        String shown = module + "." + method + Arrays.deepToString(args);
        // Every public @ReactMethod overload with this name is invoked with the same arguments and
        // the same JsSide, so answers from overloads add up.
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            int given = 0;
            for (Class<?> type : m.getParameterTypes()) {
                // Callback and Promise parameters all get the same JsSide, and the other
                // parameters take args in order. Extra args are ignored. Too few args throw
                // ArrayIndexOutOfBoundsException here, before the try, so it leaves call.
                values.add(type == Callback.class || type == Promise.class ? js : args[given++]);
            }
            try {
                // Arguments are passed without conversion, so a type mismatch surfaces as
                // IllegalArgumentException, which the RuntimeException catch prints.
                m.invoke(target, values.toArray());
                long end = System.currentTimeMillis() + 20000;
                // The do-while idles at least once even when answers is 0. sleep always returns
                // true and only adds a 20 ms pause. The loop stops once enough answers arrived or
                // 20000 ms have passed.
                do {
                    shadowOf(Looper.getMainLooper()).idle();
                } while (js.received.size() < answers && System.currentTimeMillis() < end && sleep());
                // One more idle after the wait lets answers posted during the last pass land
                // before the print.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println(shown + " -> " + (js.received.isEmpty() ? "(no answer)" : answers(js)));
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps what the module itself threw, so the cause is
                // printed rather than the wrapper.
                System.out.println(shown + " -> threw " + e.getCause());
            } catch (RuntimeException | IllegalAccessException e) {
                System.out.println(shown + " -> threw " + e);
            }
        }
        // Returned so callers such as share can read answers that arrive after call has printed.
        return js;
    }

    /** Each answer's arguments, strings in quotes. */
    private static String answers(JsSide js) {
        // Answers are joined in arrival order. For example, an answer ("ok") followed by (1, null)
        // prints as ("ok") then (1, null).
        StringBuilder text = new StringBuilder();
        for (List<Object> answer : js.received) {
            text.append(text.length() == 0 ? "(" : " then (");
            for (int i = 0; i < answer.size(); i++) {
                Object value = answer.get(i);
                text.append(i == 0 ? "" : ", ").append(value instanceof String ? "\"" + value + "\"" : value);
            }
            text.append(")");
        }
        return text.toString();
    }

    /**
     * Always returns true so it can sit in the loop condition. On interrupt it restores the
     * interrupted flag and returns early, and the deadline still ends the loop.
     */
    private static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }
}
