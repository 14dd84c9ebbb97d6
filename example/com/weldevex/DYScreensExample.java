/*
 * Drives the SDK through one Robolectric run with this process as its host application, printing
 * what each step did. start brings up a DYStubServer and its DYStubConnector and writes the SDK's
 * backup settings to point at them, then starts the SDK with its secret. run builds one activity
 * and walks push notifications, smart objects, smart actions, preview mode, the flip gesture and
 * device state in that fixed order. Each step acts through public APIs or simulated system input,
 * then polls with waitFor until the asynchronous result appears in views, posted notifications,
 * the server's received requests or the SDK's singletons. The steps share mApi, mServer,
 * mConnector and mHeard.
 */
package com.weldevex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYServerTestBase;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYDeviceStateTest;
import com.weldevex.dyapi.R;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dypush.DYFirebaseMessagingService;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;
import com.weldevex.engine.DYPageContext;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.stubserver.DYStubConnector;
import com.weldevex.stubserver.DYStubServer;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

/**
 * The SDK's screens and notifications, with this process as the host app: push notifications of
 * each style, smart objects and smart actions on an activity, preview mode against the stand-in's
 * mobile connector, and location, battery, network and lifecycle changes. Prints what each job did.
 * Robolectric's Geocoder has no backend; the test's shadow places every location in Berlin.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DYDeviceStateTest.DYBerlinGeocoder.class)
public class DYScreensExample {

    Application mApp;
    DYStubServer mServer;
    DYStubConnector mConnector;
    DYApi mApi;
    Sensor mRotation;
    /**
     * Filled by SDK callbacks (the listener set in start and the DYLoadSmartObjectResult in
     * smartObjects), which can run on other threads, so the list is synchronized. Readers copy it
     * with toArray before iterating because callbacks may still be adding to it.
     */
    final List<String> mHeard = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Every printed line gets the "[screens]" prefix, and the parts are joined by
     * DYStrUtils.buildStr.
     */
    static void print(Object... parts) {
        System.out.println("[screens] " + DYStrUtils.buildStr(parts));
    }

    /**
     * Returns DYServerTestBase.await's boolean. start and run print it directly, so a false there
     * shows the condition never held. Most other callers ignore it and carry on either way.
     */
    static boolean waitFor(Callable<Boolean> cond) throws Exception {
        return DYServerTestBase.await(cond);
    }

    @Test
    public void run() throws Exception {
        // start runs before the activity exists, so the SDK is started and its listener set before
        // any lifecycle callbacks fire. The wait below then checks that DYUIUtils.mLatestActivity
        // points at this resumed activity.
        start();
        // setup() takes the activity through create, start and resume, and the steps below attach
        // overlays and helpers to it.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        print("activity resumed, the SDK follows it: ", waitFor(() -> DYUIUtils.getInstance().mLatestActivity != null
                && DYUIUtils.getInstance().mLatestActivity.get() == activity));
        // The order matters. flipGesture counts startDevMode messages on top of those previewMode
        // caused. deviceState goes last because it destroys this activity.
        pushNotifications();
        smartObjects(activity);
        smartActions(activity);
        previewMode(activity);
        flipGesture();
        deviceState(controller);
        // The connector was started from mServer, so it is stopped first.
        mConnector.stop();
        mServer.stop();
    }

    /** The host's part: the stand-in, the SDK's settings pointing at it, the permissions it asks for. */
    void start() throws Exception {
        mServer = DYStubServer.start();
        mConnector = DYStubConnector.start(mServer);
        // The value is put into the server's settings before the SDK starts, so the settings the
        // SDK fetches carry a one-second sendMsgsIntervalSec from the start.
        mServer.mSettings.put("sendMsgsIntervalSec", "1");
        mApp = RuntimeEnvironment.getApplication();
        // Set by hand because the next line writes the backup settings file before
        // setContextAndSecret has run.
        DYEngine.sContext = new WeakReference<Context>(mApp);
        // The SDK starts from these backup settings, which name mServer and mConnector as its
        // endpoints.
        DYFileWriter.serializeToFile(DYServerTestBase.stubSettings(mServer, mConnector), DYFilePaths.getBackupSettingsFilePath());
        // Location and network-state permissions, the enabled GPS provider and the rotation-vector
        // sensor are what deviceState and flipGesture rely on later.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        mRotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE)).addSensor(mRotation);
        // onEnd adds the experiments state; the print waits until the list is non-empty and shows
        // the first state, or "no answer" if none came.
        final List<DYExperimentsState> ready = new ArrayList<>();
        mApi = DYApi.setContextAndSecret(mApp, DYStubServer.SECRET, new DYSetSecretResult() {
            @Override
            public void onEnd(DYExperimentsState state) {
                ready.add(state);
            }
        });
        print("SDK started against ", mServer.getBaseUrl(), ": ", waitFor(() -> !ready.isEmpty()) ? ready.get(0) : "no answer");
        // experimentsReadyWithState does nothing; the other two callbacks only append a line to
        // mHeard, which smartObjects and smartActions print.
        mApi.setListener(new DYListenerItf() {
            public void experimentsReadyWithState(DYExperimentsState state) {
            }

            public void onSmartObjectLoadResult(String id, String data, View view) {
                mHeard.add("listener: smart object " + id + " loaded into a " + view.getClass().getSimpleName());
            }

            public void onSmartActionReturned(String id, JSONObject data) {
                mHeard.add("listener: smart action " + id + " " + data);
            }
        });
    }

    // ------------------------------------------------------------------ push

    void pushNotifications() throws Exception {
        print("== push notifications");
        // Robolectric creates and starts the messaging service, so onMessageReceived and
        // onNewToken can be called on it directly.
        DYFirebaseMessagingService service = Robolectric.setupService(DYFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Image URLs point at the local server's /img/ path, so each download appears in
        // mServer.received.
        String img = mServer.getBaseUrl() + "/img/";
        // Each row holds the style, the title, and extra JSON members spliced into
        // notificationData. In the carousel, "Runner" and "Trail" have images, only "Trail" has
        // its own DYOpenAction, and "Socks" has neither.
        String[][] messages = {
                {"DYSimpleNotif", "Sneaker week", "\"DYActions\":[{\"DYActionName\":\"Shop now\",\"DYOpenAction\":\"shop://sneakers\"},"
                        + "{\"DYActionName\":\"Later\",\"DYOpenAction\":\"shop://later\"}],\"DYSound\":\"default\",\"DYVibrate\":true"},
                {"DYBigTextNotif", "Your order shipped", "\"DYBigTitleText\":\"Order 1042\",\"DYBigContentText\":\"Two parcels, arriving Thursday.\""},
                {"DYImageNotif", "New jackets", "\"DYMedia\":\"" + img + "jackets.png\""},
                {"DYSingleProductNotif", "Back in stock", "\"DYMedia\":\"" + img + "SN-1001.png\""},
                {"DYCarouselNotif", "Picked for you", "\"DYProducts\":[{\"DYTitle\":\"Runner\",\"DYMessageText\":\"89.90 EUR\",\"DYMedia\":\""
                        + img + "runner.png\"},{\"DYTitle\":\"Trail\",\"DYMessageText\":\"119.00 EUR\",\"DYMedia\":\"" + img
                        + "trail.png\",\"DYOpenAction\":\"shop://p/SN-1002\"},{\"DYTitle\":\"Socks\",\"DYMessageText\":\"9.90 EUR\"}]"}};
        // A baseline count of impression events, so only the reports caused by these five messages
        // are counted.
        int impressions = events("/services/customer/logVar", "imp").size();
        Notification simple = null;
        for (String[] m : messages) {
            Map<String, String> data = new HashMap<>();
            // Wraps m[2] in braces to make an object, then adds DYStyle, DYTitle, a DYMessageText
            // of the title plus " - tap to see" and the default DYOpenAction. For example, the
            // first row becomes a DYSimpleNotif titled "Sneaker week" with two action buttons.
            data.put("notificationData", new JSONObject("{" + m[2] + "}").put("DYStyle", m[0]).put("DYTitle", m[1])
                    .put("DYMessageText", m[1] + " - tap to see").put("DYOpenAction", "shop://home").toString());
            // The tracking JSON names the push style, so each impression and click report can be
            // matched to its message.
            data.put("tracking", "{\"events\":[{\"exp\":\"2401\",\"ver\":\"1\",\"vars\":[\"240101\"],\"push\":\"" + m[0] + "\"}]}");
            service.onMessageReceived(new RemoteMessage(data));
            // Blocks until a notification with this title is posted, or returns null when await
            // gives up; describe prints null as "not shown".
            Notification n = notification(nm, m[1]);
            print(m[0], ": ", describe(n));
            // Keeps the first notification, the DYSimpleNotif, whose content intent is reused for
            // the click report below.
            simple = simple == null ? n : simple;
        }
        // One impression per message is expected, so this waits for the count to reach the
        // baseline plus five.
        waitFor(() -> events("/services/customer/logVar", "imp").size() >= impressions + messages.length);
        print("impression reports the stand-in received: ", events("/services/customer/logVar", "imp").size() - impressions);

        Notification carousel = notification(nm, "Picked for you");
        // Inflates the carousel's RemoteViews into a real view, so its title can be read and its
        // buttons clicked.
        View shown = carousel.bigContentView.apply(mApp, null);
        print("carousel shows: ", ((TextView) shown.findViewById(R.id.dy_carousel_title)).getText());
        // Clicking next re-posts the notification with item 1. From item 0, "Runner", one step
        // forward gives "Trail", which the wait below looks for.
        shown.findViewById(R.id.dy_carousel_next).performClick();
        waitFor(() -> "Trail".equals(carouselTitle(nm, "Picked for you")));
        print("after next: ", carouselTitle(nm, "Picked for you"));

        // Reads the extras of the Intent saved in the simple notification's content PendingIntent,
        // as a tapped notification would deliver them, and reports the click.
        DYApi.trackNotificationClick(shadowOf(simple.contentIntent).getSavedIntent().getExtras(), mApp);
        waitFor(() -> !events("/services/customer/logVar", "c").isEmpty());
        print("click report the stand-in received: ", events("/services/customer/logVar", "c"));

        // A new token should become the user data's push id; the wait polls DYUserDataHandler
        // until it does.
        service.onNewToken("fcm-token-0042");
        waitFor(() -> "fcm-token-0042".equals(DYUserDataHandler.getInnerUserData().getPushNotifId()));
        print("onNewToken: the user data's pushID is ", DYUserDataHandler.getInnerUserData().getPushNotifId());
    }

    /**
     * Rescans all posted notifications on each poll. When several share the title, the last one in
     * the list wins, and the result is null if none appears.
     */
    static Notification notification(NotificationManager nm, String title) throws Exception {
        final Notification[] found = new Notification[1];
        waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    String carouselTitle(NotificationManager nm, String title) throws Exception {
        // Re-inflates the latest posted big view on each call, because navigation replaces the
        // notification under the same id.
        View v = notification(nm, title).bigContentView.apply(mApp, null);
        return ((TextView) v.findViewById(R.id.dy_carousel_title)).getText().toString();
    }

    /**
     * Summarizes the fields each style sets. The small icon is shown as "the app icon" when its
     * resource id equals R.drawable.ic_launcher.
     */
    static String describe(Notification n) {
        if (n == null) {
            return "not shown";
        }
        return "shown, channel " + n.getChannelId() + ", style " + n.extras.getString(Notification.EXTRA_TEMPLATE)
                + ", text \"" + n.extras.get(Notification.EXTRA_TEXT) + "\", big text \"" + n.extras.get(Notification.EXTRA_BIG_TEXT)
                + "\", picture " + (n.extras.get(Notification.EXTRA_PICTURE) != null) + ", buttons "
                + (n.actions != null ? n.actions.length : 0) + ", custom view " + (n.bigContentView != null)
                + ", small icon " + (n.getSmallIcon().getResId() == R.drawable.ic_launcher ? "the app icon" : n.getSmallIcon());
    }

    /** The events of a type the stand-in received on a path. */
    List<JSONObject> events(String path, String type) {
        // Requests without a JSON body or without an "events" array add nothing. Matching events
        // keep the order of the requests and of the events within each request.
        List<JSONObject> res = new ArrayList<>();
        for (DYStubServer.DYStubRequest r : mServer.received(path)) {
            JSONArray ev = r.json() != null ? r.json().optJSONArray("events") : null;
            for (int i = 0; ev != null && i < ev.length(); i++) {
                if (type.equals(ev.optJSONObject(i).optString("type"))) {
                    res.add(ev.optJSONObject(i));
                }
            }
        }
        return res;
    }

    // ------------------------------------------------------------------ smart objects and actions

    void smartObjects(Activity activity) throws Exception {
        print("== smart objects");
        // Three targets: a WebView with no fallback, an ImageView with a fallback, and an
        // ImageView asking for an id the server does not know, which should fall back to the image
        // URL.
        WebView web = new WebView(activity);
        ImageView image = new ImageView(activity);
        ImageView missing = new ImageView(activity);
        DYLoadSmartObjectResult result = new DYLoadSmartObjectResult() {
            @Override
            public void onEnd(String id, String data, View view) {
                mHeard.add("callback: " + id + " -> " + data);
            }
        };
        String fallback = mServer.getBaseUrl() + "/img/fallback-banner.png";
        mApi.loadSmartObject(web, "hp_hero_banner", null, result);
        mApi.loadSmartObject(image, "hp_hero_banner", fallback, result);
        mApi.loadSmartObject(missing, "no_such_banner", fallback, result);
        // Waits until all three targets are filled. The print then counts how many times the
        // fallback image was fetched from the server.
        waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null && image.getDrawable() != null && missing.getDrawable() != null);
        print("WebView shows: ", shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data : null);
        print("ImageView shows an image: ", image.getDrawable() != null, "; unknown object's ImageView shows the fallback: ",
                missing.getDrawable() != null, " (fetched ", mServer.received("/img/fallback-banner.png").size(), " time(s))");
        // Baseline click count, so the two taps below are counted as a difference.
        int clicks = events("/services/customer/logVar", "c").size();
        image.performClick();
        // A down and an up at the same point, 50 ms apart, make one tap on the WebView. Together
        // with the ImageView click, that is the two clicks the wait expects.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        waitFor(() -> events("/services/customer/logVar", "c").size() >= clicks + 2);
        print("taps tracked as clicks: ", events("/services/customer/logVar", "c").size() - clicks);
        for (String h : mHeard.toArray(new String[0])) {
            print(h);
        }
        // Cleared so that smartActions prints only the callbacks its own steps cause.
        mHeard.clear();
    }

    void smartActions(Activity activity) throws Exception {
        print("== smart actions");
        // The activity's content root is searched for the HTML overlay the HomeScreen page view
        // should add.
        View content = activity.findViewById(android.R.id.content);
        mApi.trackPageView("HomeScreen", new DYPageContext("en_US", DYPageContext.HOMEPAGE, null));
        waitFor(() -> webViewText(content) != null);
        print("HomeScreen overlay (html): ", webViewText(content));
        // The Add to Cart event should bring up the message overlay, whose title, subtitle and two
        // buttons are printed below.
        mApi.trackEvent("Add to Cart", new JSONObject().put("productId", "SN-1001").put("value", 89.9).put("currency", "EUR").put("quantity", 1));
        waitFor(() -> activity.findViewById(R.id.dy_overlay_title) != null);
        print("Add to Cart overlay (DYMessageOverlay): ", text(activity, R.id.dy_overlay_title), " / ", text(activity, R.id.dy_overlay_subtitle),
                " / [", text(activity, R.id.dy_overlay_button1), "] [", text(activity, R.id.dy_overlay_button2), "]");
        // Button 2 is the dismiss button ("No thanks" in the print); the wait checks that the
        // overlay's title view leaves the hierarchy.
        activity.findViewById(R.id.dy_overlay_button2).performClick();
        waitFor(() -> activity.findViewById(R.id.dy_overlay_title) == null);
        print("after \"No thanks\" the overlay is gone: ", activity.findViewById(R.id.dy_overlay_title) == null);
        // The CartScreen page view, with the product in its context data, should show the bar
        // overlay, which its close icon then removes.
        mApi.trackPageView("CartScreen", new DYPageContext("en_US", DYPageContext.CART, new JSONArray().put("SN-1001")));
        waitFor(() -> activity.findViewById(R.id.dy_tv_overlay_bar) != null);
        print("CartScreen bar (DYMessageBarOverlay): ", text(activity, R.id.dy_tv_overlay_bar));
        activity.findViewById(R.id.dy_overlay_close).performClick();
        waitFor(() -> activity.findViewById(R.id.dy_tv_overlay_bar) == null);
        print("after its close icon the bar is gone: ", activity.findViewById(R.id.dy_tv_overlay_bar) == null);
        for (String h : mHeard.toArray(new String[0])) {
            print(h);
        }
    }

    static String text(Activity a, int id) {
        // Returns null instead of throwing when the view is not in the activity, so callers can
        // print missing parts of an overlay.
        return a.findViewById(id) != null ? ((TextView) a.findViewById(id)).getText().toString() : null;
    }

    static String webViewText(View v) {
        // A WebView counts only if its last loaded data contains "<h2>"; otherwise the search goes
        // on through its siblings.
        if (v instanceof WebView) {
            return shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null
                    && shadowOf((WebView) v).getLastLoadDataWithBaseURL().data.contains("<h2>")
                    ? shadowOf((WebView) v).getLastLoadDataWithBaseURL().data : null;
        }
        // Searches depth-first, returning the first match. Views that are not ViewGroups end the
        // loop at once and give null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String s = webViewText(((ViewGroup) v).getChildAt(i));
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ preview mode

    int starts() {
        // Counts the connector's received messages whose text contains the startDevMode action. It
        // works on a copy because the connector may append while it counts.
        int n = 0;
        for (String m : mConnector.mReceived.toArray(new String[0])) {
            n += m.contains("\"action\":\"startDevMode\"") ? 1 : 0;
        }
        return n;
    }

    void previewMode(Activity activity) throws Exception {
        print("== preview mode");
        // The local broadcast that starts preview. The wait needs exactly one startDevMode and the
        // implementation helper's list_layout on the activity.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("dy_start_preview"));
        waitFor(() -> starts() == 1 && activity.findViewById(R.id.list_layout) != null);
        print("dy_start_preview: connector got startDevMode ", starts(), " time(s); implementation helper shown: ",
                activity.findViewById(R.id.list_layout) != null);
        ListView table = activity.findViewById(R.id.list_layout);
        // Two product page views and one Purchase event. The wait needs at least three table rows,
        // one of them a "Custom Event".
        mApi.trackPageView("ProductScreen", new DYPageContext("en_US", DYPageContext.PRODUCT, new JSONArray().put("SN-1001")));
        mApi.trackPageView("ProductScreen", new DYPageContext("en_US", DYPageContext.PRODUCT, new JSONArray().put("SK-9999")));
        mApi.trackEvent("Purchase", new JSONObject().put("value", 89.9));
        waitFor(() -> table.getAdapter().getCount() >= 3 && String.valueOf(rowsOf(table)).contains("Custom Event"));
        // The pause and the main-looper idle let any late row or header updates land before the
        // table and header are printed.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        print(((TextView) activity.findViewById(R.id.activity_log_button)).getText(), ":");
        for (Object row : rowsOf(table)) {
            print("  ", row);
        }
        print("header: page ", text(activity, R.id.dy_page_name), ", context ", text(activity, R.id.dy_page_context_type),
                " ", text(activity, R.id.dy_page_context_data));
        activity.findViewById(R.id.audience_button).performClick();
        // The audience view fills the table with String rows, so the wait checks that row 0 is a
        // String.
        waitFor(() -> table.getAdapter().getCount() > 0 && table.getAdapter().getItem(0) instanceof String);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        print(((TextView) activity.findViewById(R.id.audience_button)).getText(), ": ", rowsOf(table));

        // The connector's devModeUpdated for the smart object should show a toast starting
        // "Previewing".
        mConnector.sendDevModeUpdated("smartObject", "hp_hero_banner", 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Previewing"));
        print("devModeUpdated: toast \"", ShadowToast.getTextOfLatestToast(), "\"");
        mConnector.sendResponse("simulationModeStarted");
        waitFor(() -> DYUIUtils.getInstance().mSimulationPanel != null && DYUIUtils.getInstance().mSimulationPanel.mPanel != null);
        print("simulationModeStarted: panel \"", DYUIUtils.getInstance().mSimulationPanel.mPanel.getText(), "\" on the activity: ",
                DYUIUtils.getInstance().mSimulationPanel.mPanel.getParent() != null);
        // devModeDisconnected should remove both the implementation helper and the simulation
        // panel, which the wait checks through the activity and DYUIUtils.
        mConnector.sendResponse("devModeDisconnected");
        waitFor(() -> activity.findViewById(R.id.list_layout) == null && DYUIUtils.getInstance().mSimulationPanel == null);
        print("devModeDisconnected: helper removed ", activity.findViewById(R.id.list_layout) == null, ", simulation panel removed ",
                DYUIUtils.getInstance().mSimulationPanel == null);
    }

    static List<Object> rowsOf(ListView table) {
        List<Object> rows = new ArrayList<>();
        // Reads the adapter's items in order, so a print shows the rows as the table lists them.
        for (int i = 0; i < table.getAdapter().getCount(); i++) {
            rows.add(table.getAdapter().getItem(i));
        }
        return rows;
    }

    void flipGesture() throws Exception {
        print("== flip gesture");
        SensorManager sm = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        // Baseline count, because previewMode already caused one startDevMode.
        int before = starts();
        // The two vectors differ only in the sign of their first component. The first call sets
        // the portrait starting orientation.
        float[] portrait = {0.7071f, 0, 0};
        float[] upsideDown = {-0.7071f, 0, 0};
        rotate(sm, portrait);
        // Three rounds: upside down, 600 ms, upside down again, then back to portrait. With the 50
        // ms pause in each rotate, the device stays upside down about 650 ms per round.
        for (int i = 0; i < 3; i++) {
            rotate(sm, upsideDown);
            Thread.sleep(600);
            rotate(sm, upsideDown);
            rotate(sm, portrait);
        }
        // Waits for at least one more startDevMode and the helper; the print shows how many more
        // came.
        waitFor(() -> starts() > before && DYUIUtils.getInstance().mImplHelper != null);
        print("three flips: connector got startDevMode ", starts() - before, " more time(s); helper shown: ",
                DYUIUtils.getInstance().mImplHelper != null);
        // Disconnects preview again so deviceState starts with no helper shown.
        mConnector.sendResponse("devModeDisconnected");
        waitFor(() -> DYUIUtils.getInstance().mImplHelper == null);
    }

    void rotate(SensorManager sm, float[] values) throws InterruptedException {
        // Delivers one rotation-vector event to every listener registered on the shadow
        // SensorManager, then pauses 50 ms so events arrive spaced out.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mRotation).setValues(values).build());
        Thread.sleep(50);
    }

    // ------------------------------------------------------------------ device state and lifecycle

    void deviceState(ActivityController<Activity> controller) throws Exception {
        print("== location, battery, network, lifecycle");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.5170);
        location.setLongitude(13.3889);
        location.setTime(System.currentTimeMillis());
        // Feeds one GPS fix through the shadow LocationManager. The wait needs both the user data
        // address (resolved through the shadow Geocoder) and the scripts' deviceLocation
        // condition.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        waitFor(() -> DYUserDataHandler.getInnerUserData().getAddress() != null && conditions().has("deviceLocation"));
        print("location: user data address ", DYUserDataHandler.getInnerUserData().getAddress(), "; scripts' deviceLocation ",
                conditions().opt("deviceLocation"));
        // Wi-Fi is made the active network, and a connectivity broadcast is sent after the battery
        // level so the SDK reads both.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sent sticky, so a receiver registered later still gets level 37.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> conditions().optInt("batteryPercent") == 37 && conditions().optInt("currentNetwork") == 2);
        print("battery and network: scripts' batteryPercent ", conditions().opt("batteryPercent"), ", currentNetwork ",
                conditions().opt("currentNetwork"), " (2 = wifi)");

        // Pausing, stopping and destroying the only activity should make the SDK unregister its
        // gesture handler. The print also shows whether smart actions still keep an activity
        // reference.
        controller.pause().stop().destroy();
        waitFor(() -> !DYEngine.mGestureHandler.mRegistered);
        print("all activities gone: gesture handler listening ", DYEngine.mGestureHandler.mRegistered,
                ", smart actions have a screen ", DYEngine.mSmartActionHandler.mActivityReference != null);
        // A new activity should re-register the gesture handler and become DYUIUtils' latest
        // activity.
        Activity back = Robolectric.buildActivity(Activity.class).setup().get();
        waitFor(() -> DYEngine.mGestureHandler.mRegistered && DYUIUtils.getInstance().mLatestActivity.get() == back);
        print("app back: gesture handler listening ", DYEngine.mGestureHandler.mRegistered, ", latest activity is the new one ",
                DYUIUtils.getInstance().mLatestActivity.get() == back);
        // A second battery level checks that battery updates still reach the script conditions
        // after the app came back.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 36));
        waitFor(() -> conditions().optInt("batteryPercent") == 36);
        print("battery after coming back: ", conditions().opt("batteryPercent"));
    }

    static JSONObject conditions() {
        // Returns DYJSHandler's live mUserConditions object itself, not a copy; the lock covers
        // only fetching the reference.
        synchronized (DYJSHandler.getInstance().mUserConditions) {
            return DYJSHandler.getInstance().mUserConditions;
        }
    }
}
