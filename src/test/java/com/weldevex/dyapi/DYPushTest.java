/*
 * Checks push notifications: FCM-style messages go through DYFirebaseMessagingService or straight
 * into DYNotificationHandler, and the posted notifications are read from the shadow
 * NotificationManager. push builds a payload, shown waits for a notification with a given title,
 * and reports counts logVar bodies on the stub server by report type for experiment 2401. The
 * tests cover each style, click tracking, token delivery, carousel paging and image download, the
 * vibrating channel, action parsing, notification ids, and messages that lack notification data.
 */
package com.weldevex.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.weldevex.dypush.DYFirebaseMessagingService;
import com.weldevex.dypush.dycarousel.DYBasicImageDownloader;
import com.weldevex.dypush.dycarousel.DYCarouselItem;
import com.weldevex.ui.DYNativeNotifHolder;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.userdata.DYUserDataHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DYPushTest extends DYServerTestBase {

    /**
     * Every payload carries this tracking data, and reports() recognizes reports for it by the
     * experiment id 2401.
     */
    static final String TRACKING = "{\"events\":[{\"exp\":\"2401\",\"ver\":\"1\",\"vars\":[\"240101\"]}]}";

    /** The push message FCM would deliver: notificationData and tracking. */
    static RemoteMessage push(String style, String title, String extra) throws Exception {
        // extra is a bare JSON fragment wrapped in braces, so an empty string gives an empty
        // object; DYMessageText is the title plus " text", for example "Simple text".
        JSONObject n = new JSONObject("{" + extra + "}").put("DYStyle", style).put("DYTitle", title)
                .put("DYMessageText", title + " text").put("DYOpenAction", "shop://home");
        Map<String, String> data = new HashMap<>();
        data.put("notificationData", n.toString());
        data.put("tracking", TRACKING);
        return new RemoteMessage(data);
    }

    /**
     * Ignores await's result: it returns null if no notification with that title appears, and when
     * several match, the last one listed wins.
     */
    static Notification shown(NotificationManager nm, String title) throws Exception {
        Notification[] found = new Notification[1];
        await(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                    found[0] = n;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static int reports(String type) {
        int n = 0;
        for (JSONObject b : bodies("/services/customer/logVar")) {
            // A body counts once if it contains both the type and 2401, however many reports it
            // holds.
            n += b.toString().contains("\"type\":\"" + type + "\"") && b.toString().contains("2401") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eachStyleIsRaisedAndReportedAndItsClickIsTracked() throws Exception {
        DYFirebaseMessagingService service = Robolectric.setupService(DYFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // img is a ready-made DYMedia key and value, reused by the three styles that show a
        // picture.
        String img = "\"DYMedia\":\"" + sServer.getBaseUrl() + "/img/push.png\"";
        // The baseline keeps impressions reported by earlier tests from counting here.
        int before = reports("imp");

        // each notification is checked at once
        service.onMessageReceived(push("DYSimpleNotif", "Simple", "\"DYActions\":[{\"DYActionName\":\"Shop\",\"DYOpenAction\":\"shop://sale\"}]"));
        Notification simple = shown(nm, "Simple");
        assertEquals(1, simple.actions.length);
        // The small icon is expected to be the application's launcher icon.
        assertEquals(R.drawable.ic_launcher, simple.getSmallIcon().getResId()); // the application's icon
        service.onMessageReceived(push("DYBigTextNotif", "Big text", "\"DYBigContentText\":\"All the details\""));
        assertEquals("All the details", shown(nm, "Big text").extras.getString(Notification.EXTRA_BIG_TEXT));
        service.onMessageReceived(push("DYImageNotif", "Big picture", img));
        assertNotNull(shown(nm, "Big picture").extras.get(Notification.EXTRA_PICTURE));
        service.onMessageReceived(push("DYSingleProductNotif", "Single product", img));
        assertNotNull(shown(nm, "Single product").extras.get(Notification.EXTRA_PICTURE));
        service.onMessageReceived(push("DYCarouselNotif", "Carousel", "\"DYProducts\":[{\"DYTitle\":\"Sneaker\"," + img
                + "},{\"DYTitle\":\"Sock\",\"DYMedia\":\"" + sServer.getBaseUrl() + "/img/sock.png\"}]"));
        assertNotNull(shown(nm, "Carousel").bigContentView);
        // Five notifications were raised, so at least five impression reports are expected.
        assertTrue(await(() -> reports("imp") >= before + 5));

        // The extras saved in the content intent are passed on as if the user had tapped the
        // notification.
        Bundle extras = shadowOf(simple.contentIntent).getSavedIntent().getExtras();
        DYApi.trackNotificationClick(extras, service);
        // The tap must produce at least one report of type c.
        assertTrue(await(() -> reports("c") >= 1));
    }

    @Test
    public void aNewTokenReachesTheUserData() throws Exception {
        Robolectric.setupService(DYFirebaseMessagingService.class).onNewToken("fcm-token-7");
        // The token reaches the user data asynchronously, so the check waits for it.
        assertTrue(await(() -> "fcm-token-7".equals(DYUserDataHandler.getInnerUserData().getPushNotifId())));
    }

    @Test
    public void theCarouselsPreviousFromTheFirstItemShowsTheLast() throws Exception {
        DYFirebaseMessagingService service = Robolectric.setupService(DYFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Three products without images give three carousel pages.
        service.onMessageReceived(push("DYCarouselNotif", "Wrap", "\"DYProducts\":[{\"DYTitle\":\"First\"},{\"DYTitle\":\"Second\"},{\"DYTitle\":\"Last\"}]"));
        // apply inflates the RemoteViews into real views so the title can be read.
        View first = shown(nm, "Wrap").bigContentView.apply(service, null);
        assertEquals("First", ((TextView) first.findViewById(R.id.dy_carousel_title)).getText().toString());
        // The click reposts the notification, so the wait reads it again until the title has
        // wrapped from the first item to the last.
        first.findViewById(R.id.dy_carousel_prev).performClick();
        assertTrue(await(() -> "Last".equals(((TextView) shown(nm, "Wrap").bigContentView.apply(service, null)
                .findViewById(R.id.dy_carousel_title)).getText().toString())));
    }

    @Test
    public void productsGivenAsAJsonStringStillMakeACarousel() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // DYProducts is a string that holds a JSON array here, not an array.
        JSONObject n = new JSONObject().put("DYStyle", "DYCarouselNotif").put("DYTitle", "As string")
                .put("DYProducts", "[{\"DYTitle\":\"First\"}]");
        DYNotificationHandler.raiseNotification(new DYNativeNotifHolder(n, null), ctx);
        assertNotNull(shown(DYNotificationHandler.getNotificationMgr(ctx), "As string").bigContentView);
    }

    @Test
    public void aPushAskingToVibrateGoesToTheVibratingChannel() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // DYVibrate set to true must send the notification to CHANNEL_ID_VIBRATE.
        JSONObject n = new JSONObject().put("DYStyle", "DYSimpleNotif").put("DYTitle", "Buzz").put("DYVibrate", true);
        DYNotificationHandler.raiseNotification(new DYNativeNotifHolder(n, null), ctx);
        assertEquals(DYNotificationHandler.CHANNEL_ID_VIBRATE, shown(DYNotificationHandler.getNotificationMgr(ctx), "Buzz").getChannelId());
    }

    @Test
    public void anActionLackingAKeyKeepsTheLaterActions() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The first action has no DYOpenAction; the second must still appear, and as the first
        // button.
        JSONObject n = new JSONObject().put("DYStyle", "DYSimpleNotif").put("DYTitle", "Two actions").put("DYActions",
                new JSONArray("[{\"DYActionName\":\"No target\"},{\"DYActionName\":\"Shop\",\"DYOpenAction\":\"shop://sale\"}]"));
        DYNotificationHandler.raiseNotification(new DYNativeNotifHolder(n, null), ctx);
        Notification shown = shown(DYNotificationHandler.getNotificationMgr(ctx), "Two actions");
        assertNotNull("no action button", shown.actions);
        assertEquals("Shop", shown.actions[0].title);
    }

    @Test
    public void notificationsShownTogetherEachKeepTheirPlace() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // 32 notifications are raised without ids; a count of 32 shows that none replaced another.
        for (int i = 0; i < 32; i++) {
            DYNotificationHandler.raiseNotification(new DYNativeNotifHolder(new JSONObject()
                    .put("DYStyle", "DYSimpleNotif").put("DYTitle", "Note " + i), null), ctx);
        }
        assertEquals(32, shadowOf(DYNotificationHandler.getNotificationMgr(ctx)).size());
    }

    @Test
    public void aNotificationReplacingOneWithTheSameIdTracksItsOwnData() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        JSONObject n = new JSONObject().put("DYTitle", "Same id").put("DYOpenAction", "shop://home");
        // Both notifications use id 7, so the second replaces the first, and its content intent
        // must carry the second notification's tracking data.
        DYNotificationHandler.raiseSimpleNotification(new DYNativeNotifHolder(n, new JSONObject(TRACKING)), ctx, 7);
        DYNotificationHandler.raiseSimpleNotification(new DYNativeNotifHolder(n, new JSONObject().put("events", "second")), ctx, 7);
        Notification shown = shown(DYNotificationHandler.getNotificationMgr(ctx), "Same id");
        assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("dyTrackingData").contains("second"));
    }

    /** A synchronous carousel downloader over items with these image URLs; returns how often it completed. */
    static int downloads(int wanted, ArrayList<DYCarouselItem> items, String... urls) throws Exception {
        // Items are appended to the caller's list so the caller can inspect them afterwards;
        // completions are counted through the callback.
        for (String url : urls) {
            items.add(new DYCarouselItem(new JSONObject().put("DYMedia", url)));
        }
        AtomicInteger completed = new AtomicInteger();
        new DYBasicImageDownloader(RuntimeEnvironment.getApplication(), items, wanted, true, completed::incrementAndGet).startAllDownloads();
        return completed.get();
    }

    @Test
    public void theCarouselDownloaderCompletesOnceWhateverTheCountsAndImages() throws Exception {
        String img = sServer.getBaseUrl() + "/img/";
        // a body that is not an image
        assertEquals(1, downloads(1, new ArrayList<>(), sServer.getBaseUrl() + "/scripts/push/mobileScript.bin"));
        // more images wanted than items with an image
        assertEquals(1, downloads(2, new ArrayList<>(), img + "a.png"));
        // fewer images wanted than items with an image: the rest are not fetched
        ArrayList<DYCarouselItem> items = new ArrayList<>();
        // One image wanted out of two: the download completes once and the second item gets no
        // file location.
        assertEquals(1, downloads(1, items, img + "a.png", img + "b.png"));
        assertNull(items.get(1).getImageFileLocation());
    }

    @Test
    public void aMessageWithoutNotificationDataRaisesAndReportsNothing() throws Exception {
        DYFirebaseMessagingService service = Robolectric.setupService(DYFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = reports("imp");
        Map<String, String> data = new HashMap<>();
        // One message has only tracking data and the other is empty; neither may raise a
        // notification or report an impression.
        data.put("tracking", TRACKING);
        service.onMessageReceived(new RemoteMessage(data));
        service.onMessageReceived(new RemoteMessage(new HashMap<String, String>()));
        // There is no condition to wait for when nothing should happen, so a fixed one-second
        // pause is used.
        Thread.sleep(1000);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(before, reports("imp"));
    }
}
