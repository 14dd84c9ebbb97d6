/*
 * Tests DYReact's jobs that do not reach the SDK, under Robolectric. logEvent turns React maps
 * into Bundles for the analytics object held statically by MainActivity. KeyguardManage picks
 * between a toast, the security settings screen and the credential-confirmation screen. The
 * logEvent tests set up MainActivity before reading its static sFirebaseAnalytics. They compare
 * against the event count taken before the call, because events stay in that list across tests.
 */
package com.telvirix;

import static com.telvirix.JsSide.array;
import static com.telvirix.JsSide.map;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.hm.mena.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DYReactTest {
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    private final DYReact module = (DYReact) JsSide.module(context, "DYReact");

    @Test
    public void logEventRecordsTheBundle() {
        Robolectric.buildActivity(MainActivity.class).setup();
        int before = MainActivity.sFirebaseAnalytics.events.size();
        // JsSide.map stores every Number as a double, so the module only ever receives doubles
        // here.
        module.logEvent("purchase", map("Quantity", 2.9, "price", 9.5, "currency", "AED",
                "items", array(map("id", "sku-1", "QUANTITY", 3.0), map("id", "sku-2"))));

        assertEquals(before + 1, MainActivity.sFirebaseAnalytics.events.size());
        Bundle bundle = MainActivity.sFirebaseAnalytics.events.get(before).second;
        // Quantity 2.9 comes back as the int 2, truncated rather than rounded, while price 9.5
        // stays a double. Both are fractional, so the int-or-double choice does not follow from
        // the value alone. Inside items, QUANTITY 3.0 becomes 3.
        assertEquals(2, bundle.getInt("Quantity"));
        assertEquals(9.5, bundle.getDouble("price"), 0);
        assertEquals("AED", bundle.getString("currency"));
        // An array of maps becomes a list of Bundles, and an item without a key simply lacks it.
        List<Bundle> items = bundle.getParcelableArrayList("items");
        assertEquals(3, items.get(0).getInt("QUANTITY"));
        assertEquals("sku-2", items.get(1).getString("id"));
    }

    @Test
    public void logEventKeepsBooleansAndListsAndLogsANullMapWithoutParameters() {
        Robolectric.buildActivity(MainActivity.class).setup();
        int before = MainActivity.sFirebaseAnalytics.events.size();
        module.logEvent("select_item", map("on_sale", true, "sizes", array("42", "43"),
                "items", array(map("id", "sku-1", "in_stock", true, "colors", array("red")))));
        // A null map is accepted and logs the event with an empty Bundle.
        module.logEvent("app_open", null);

        assertEquals(before + 2, MainActivity.sFirebaseAnalytics.events.size());
        Bundle bundle = MainActivity.sFirebaseAnalytics.events.get(before).second;
        assertEquals(true, bundle.getBoolean("on_sale"));
        // String arrays become string ArrayLists, both at top level and inside items, and booleans
        // stay booleans.
        assertEquals(asList("42", "43"), bundle.getStringArrayList("sizes"));
        Bundle item = bundle.<Bundle>getParcelableArrayList("items").get(0);
        assertEquals(true, item.getBoolean("in_stock"));
        assertEquals(asList("red"), item.getStringArrayList("colors"));
        assertEquals("app_open", MainActivity.sFirebaseAnalytics.events.get(before + 1).first);
        assertTrue(MainActivity.sFirebaseAnalytics.events.get(before + 1).second.isEmpty());
    }

    @Test
    public void keyguardManageFallsBackFromCredentialsToSettingsToToast() {
        // No activity is attached yet, so the module can only show the toast.
        module.KeyguardManage();
        assertEquals("Please set the screen lock Manually by navigating to : Settings>Security.",
                ShadowToast.getTextOfLatestToast());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes the activity current so the module can start activities for a result from it.
        context.onHostResume(activity);
        // The device is not secure by default, so the module opens the security settings with
        // SECURITY_SETTING_REQUEST_CODE.
        module.KeyguardManage();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, settings.intent.getAction());
        assertEquals(DYReact.SECURITY_SETTING_REQUEST_CODE, settings.requestCode);

        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Once the keyguard reports a secure device, the module asks for the credential with
        // LOCK_REQUEST_CODE instead.
        shadowOf(km).setIsDeviceSecure(true);
        module.KeyguardManage();
        ShadowActivity.IntentForResult confirm = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, confirm.intent.getAction());
        assertEquals(DYReact.LOCK_REQUEST_CODE, confirm.requestCode);
    }
}
