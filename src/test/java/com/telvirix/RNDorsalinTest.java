/*
 * Drives the RNDorsalin module with JsSide callbacks and promises and reads the results back from
 * the Dorsalin.INSTANCE singleton. Before each test, setUp makes a new context and module and
 * calls anonymize on the shared singleton. The tests then index its events from 0 and check its
 * customer ids and properties.
 */
package com.telvirix;

import static com.telvirix.JsSide.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dorsalin.sdk.Dorsalin;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNDorsalinTest {
    private final JsSide js = new JsSide();
    private ReactApplicationContext context;
    private RNDorsalin module;

    @Before
    public void setUp() {
        context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        module = (RNDorsalin) JsSide.module(context, "RNDorsalin");
        Dorsalin.INSTANCE.anonymize();
    }

    @Test
    public void updateCustomerNeedsAllFourFields() {
        module.updateCustomer(map("email", "a@b.c", "first_name", "Ann", "last_name", "Lee", "mobile", "0501"), js);
        // Without mobile the update answers Error, so the values checked below come from the
        // first, complete call.
        module.updateCustomer(map("email", "x@y.z", "first_name", "Xu", "last_name", "Yi"), js);

        assertEquals(asList(asList("Customer Updated Successfully"), asList("Error")), js.received);
        // email is stored as a customer id, while mobile goes into the customer properties.
        assertEquals("a@b.c", Dorsalin.INSTANCE.getCustomerIds().getIds().get("email"));
        assertEquals("0501", Dorsalin.INSTANCE.getCustomerProperties().getProperties().get("mobile"));
    }

    @Test
    public void trackEventAndPushConsentAreTrackedEvents() {
        module.trackEvent("view_item", map("id", "p1", "price", 9.5), js);
        module.enablePush(js);
        module.disablePush(js);

        assertEquals(asList(asList("Event Registered Successfully"),
                asList("Push Notification registered successfully in Dorsalin"),
                asList("Push Notification registered successfully in Dorsalin")), js.received);
        // price 9.5 reaches the event properties as the double 9.5.
        assertEquals(9.5, Dorsalin.INSTANCE.getEvents().get(0).getProperties().getProperties().get("price"));
        // enablePush and disablePush answer with the same message. Both log a consent event, and
        // they differ only in its action, accept or reject.
        assertEquals("consent", Dorsalin.INSTANCE.getEvents().get(1).getEventType());
        assertEquals("accept", Dorsalin.INSTANCE.getEvents().get(1).getProperties().getProperties().get("action"));
        assertEquals("reject", Dorsalin.INSTANCE.getEvents().get(2).getProperties().getProperties().get("action"));
    }

    @Test
    public void signOutGivesANewCookie() {
        module.getCookieId(js);
        module.signOut(js);
        module.getCookieId(js);

        // signOut's answer sits between the two cookie reads, and the cookie after it must differ
        // from the one before.
        assertEquals(asList("User information cleared Successfully"), js.received.get(1));
        assertNotEquals(js.received.get(0), js.received.get(2));
    }

    @Test
    public void getPushTokenResolvesOnlyWithAnActivity() {
        module.getPushToken(js);
        // getPushToken answers from main-thread work, so the looper is idled before the answer is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // With no current activity the promise is rejected with E_NO_ACTIVITY.
        assertEquals(asList(asList("reject", "E_NO_ACTIVITY", "No current activity")), js.received);
        js.received.clear();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        module.getPushToken(js);
        shadowOf(Looper.getMainLooper()).idle();

        // With an activity, it resolves with the token that FirebaseInstanceId gives.
        assertEquals(asList(asList("resolve", FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken())), js.received);
    }

    @Test
    public void isPushEnabledFollowsTheNotificationSetting() {
        module.isPushEnabled(js);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are enabled by default under Robolectric, so the first answer is true and
        // the one after disabling is false.
        shadowOf(nm).setNotificationsEnabled(false);
        module.isPushEnabled(js);

        assertEquals(asList(asList("resolve", true), asList("resolve", false)), js.received);
    }
}
