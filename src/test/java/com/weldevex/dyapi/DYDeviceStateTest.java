/*
 * Checks that device signals reach the SDK: a location turned into an address, and battery and
 * network changes, must appear in the scripts' condition object and in the user data. The class
 * runs in its own Robolectric sandbox with a Geocoder shadow that answers any coordinates with one
 * fixed Berlin address. startSdk grants the location and network permissions before the base class
 * starts the SDK, so the location lookup made at start is allowed. Tests read DYJSHandler's
 * mUserConditions through conditions().
 */
package com.weldevex.dyapi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.location.DYLocationHandler;
import com.weldevex.userdata.DYUserDataHandler;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs in its own sandbox (its own Geocoder answer), so the SDK starts here with the location
 * permission granted: it looks the location up when it starts.
 */
@Config(shadows = DYDeviceStateTest.DYBerlinGeocoder.class)
public class DYDeviceStateTest extends DYScreensTestBase {

    /**
     * Replaces Geocoder.getFromLocation in this sandbox; it ignores the coordinates and maxResults
     * and always returns a one-element list.
     */
    @Implements(Geocoder.class)
    public static class DYBerlinGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.GERMANY);
            a.setThoroughfare("Unter den Linden");
            a.setLocality("Berlin");
            a.setCountryName("Germany");
            a.setCountryCode("DE");
            return Collections.singletonList(a);
        }
    }

    @Override
    @Before
    public void startSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions must be granted before super.startSdk, because the SDK checks them as it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        // GPS is switched on only while sServer is null; otherwise the provider state is left as
        // it is.
        if (sServer == null) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
        super.startSdk();
    }

    /**
     * Takes the object's lock only while reading the reference and then returns the shared object
     * itself, so the caller's reads happen outside the lock.
     */
    static JSONObject conditions() {
        synchronized (DYJSHandler.getInstance().mUserConditions) {
            return DYJSHandler.getInstance().mUserConditions;
        }
    }

    @Test
    public void aLocationReachesTheUserDataAndTheScriptsConditions() throws Exception {
        LocationManager lm = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
        // The same coordinates are sent through both the GPS and network providers, so whichever
        // provider the SDK listens to receives a location.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(52.5170);
            l.setLongitude(13.3889);
            l.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(l);
        }
        // The continent and the street can only come from the shadow Geocoder's address, so these
        // checks show the lookup result reached both the conditions and the user data.
        assertTrue(await(() -> conditions().optJSONObject("deviceLocation") != null
                && "Europe".equals(conditions().optJSONObject("deviceLocation").optString("Continent"))
                && DYUserDataHandler.getInnerUserData().toJson().toString().contains("Unter den Linden")));
    }

    @Test
    public void batteryAndNetworkReachTheScriptsOnceTheAppIsBack() throws Exception {
        // The app is shown, sent away and brought back before the broadcasts are sent.
        showActivity();
        leaveAndComeBack();
        shadowOf((ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A sticky broadcast is kept, so a receiver registered later still gets the level of 42.
        sContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        sContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The test expects currentNetwork to be 2 for the connected Wi‑Fi network set above.
        assertTrue(await(() -> conditions().optInt("batteryPercent") == 42 && conditions().optInt("currentNetwork") == 2));
    }

    @Test
    public void withNoLocationProviderTheLocationThreadIsFreed() throws Exception {
        // With GPS disabled, a fresh handler is sent the init event; the empty task then proves
        // within 5 s that the handler's executor thread is free, and a timeout fails the test.
        LocationManager lm = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        try {
            DYLocationHandler handler = new DYLocationHandler(sContext);
            handler.onEvent(new DYEventMsgHolder(DYEvents.DY_INIT_CALLED, null));
            handler.getExecutor().submit(() -> { }).get(5, TimeUnit.SECONDS);
        } finally {
            // GPS is switched back on even if the test fails, because the sandbox's
            // LocationManager state persists after the test.
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        }
    }
}
