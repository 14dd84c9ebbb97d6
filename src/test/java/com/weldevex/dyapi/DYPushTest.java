package com.weldevex.dyapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldevex.dypush.DYFirebaseMessagingService;
import com.weldevex.userdata.DYUserDataHandler;

import java.util.HashMap;
import java.util.Map;

import j.r.c.s.t;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DYPushTest extends DYServerTestBase {

    static final String TRACKING = "{\"events\":[{\"exp\":\"2401\",\"ver\":\"1\",\"vars\":[\"240101\"]}]}";

    /** The push message FCM would deliver: notificationData and tracking. */
    static t push(String style, String title, String extra) throws Exception {
        JSONObject n = new JSONObject("{" + extra + "}").put("DYStyle", style).put("DYTitle", title)
                .put("DYMessageText", title + " text").put("DYOpenAction", "shop://home");
        Map<String, String> data = new HashMap<>();
        data.put("notificationData", n.toString());
        data.put("tracking", TRACKING);
        return new t(data);
    }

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
            n += b.toString().contains("\"type\":\"" + type + "\"") && b.toString().contains("2401") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void eachStyleIsRaisedAndReportedAndItsClickIsTracked() throws Exception {
        DYFirebaseMessagingService service = Robolectric.setupService(DYFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        String img = "\"DYMedia\":\"" + sServer.getBaseUrl() + "/img/push.png\"";
        int before = reports("imp");

        // notification ids are drawn from 0..30, so a later one may replace an earlier one: check each at once
        service.onMessageReceived(push("DYSimpleNotif", "Simple", "\"DYActions\":[{\"DYActionName\":\"Shop\",\"DYOpenAction\":\"shop://sale\"}]"));
        Notification simple = shown(nm, "Simple");
        assertEquals(1, simple.actions.length);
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
        assertTrue(await(() -> reports("imp") >= before + 5));

        Bundle extras = shadowOf(simple.contentIntent).getSavedIntent().getExtras();
        DYApi.trackNotificationClick(extras, service);
        assertTrue(await(() -> reports("c") >= 1));
    }

    @Test
    public void aNewTokenReachesTheUserData() throws Exception {
        Robolectric.setupService(DYFirebaseMessagingService.class).onNewToken("fcm-token-7");
        assertTrue(await(() -> "fcm-token-7".equals(DYUserDataHandler.getInnerUserData().getPushNotifId())));
    }

    @Test
    public void theCarouselsPreviousFromTheFirstItemShowsTheLast() throws Exception {
        DYFirebaseMessagingService service = Robolectric.setupService(DYFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        service.onMessageReceived(push("DYCarouselNotif", "Wrap", "\"DYProducts\":[{\"DYTitle\":\"First\"},{\"DYTitle\":\"Second\"},{\"DYTitle\":\"Last\"}]"));
        View first = shown(nm, "Wrap").bigContentView.apply(service, null);
        assertEquals("First", ((TextView) first.findViewById(R.id.dy_carousel_title)).getText().toString());
        first.findViewById(R.id.dy_carousel_prev).performClick();
        assertTrue(await(() -> "Last".equals(((TextView) shown(nm, "Wrap").bigContentView.apply(service, null)
                .findViewById(R.id.dy_carousel_title)).getText().toString())));
    }

    @Test
    public void aMessageWithoutNotificationDataRaisesAndReportsNothing() throws Exception {
        DYFirebaseMessagingService service = Robolectric.setupService(DYFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        int before = reports("imp");
        Map<String, String> data = new HashMap<>();
        data.put("tracking", TRACKING);
        service.onMessageReceived(new t(data));
        service.onMessageReceived(new t(new HashMap<String, String>()));
        Thread.sleep(1000);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(before, reports("imp"));
    }
}
