/*
 * Gets one device location on a worker thread and publishes it as a new-location event, and also
 * turns a location into a street address. An init event, when the location setting is "1", starts
 * the lookup. The worker thread gets a Looper, asks for a single location update with this object
 * as the listener, and blocks in the loop until a location arrives or no provider can be used.
 * mContext and mLocationMgr are reassigned on that worker thread. The static methods
 * reverse-geocode a location into a map or JSON and use none of the instance state.
 */
package com.weldevex.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.permission.DYPermissionHelper;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYOnNewLocationEventMsg;
import com.weldevex.settings.DYSettingsHandler;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DYLocationHandler extends DYAbstractEventsDispatcher implements LocationListener {
    /**
     * Weak, so this handler does not keep the context alive; if it has been cleared, the lookup
     * fails inside findLocation's catch.
     */
    public WeakReference<Context> mContext;
    public LocationManager mLocationMgr;

    public DYLocationHandler(Context con) {
        mContext = new WeakReference<>(con);
    }

    private void startFindingLocation(final Context con) {
        final DYRunnable runnable = new DYRunnable("locationHandlerInit") {
            @Override
            public void onRun() {
                // requestSingleUpdate is given a null looper, so it delivers callbacks on the
                // calling thread's looper, and this thread needs one before findLocation runs.
                Looper.prepare();
                findLocation(con);
            }
        };

        getExecutor().execute(runnable);
    }

    @SuppressLint("MissingPermission")
    private void findLocation(Context con) {
        try {
            mContext = new WeakReference<>(con);
            mLocationMgr = (LocationManager) mContext.get().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // Both branches below pass these same criteria, so the provider is picked from the
            // criteria; the checks only decide whether a request is made and what gets logged.
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            // GPS needs the fine permission; when it is missing or GPS is off, the network branch
            // needs the coarse permission.
            if (DYPermissionHelper.permissionExist(Manifest.permission.ACCESS_FINE_LOCATION)
                    && mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationMgr.requestSingleUpdate(criteria, this, null);
                DYLogger.d("Location: GPS_PROVIDER found");
            } else if (DYPermissionHelper.permissionExist(Manifest.permission.ACCESS_COARSE_LOCATION)
                    && mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationMgr.requestSingleUpdate(criteria, this, null);
                DYLogger.d("Location: NETWORK_PROVIDER found");
            } else {
                DYLogger.d("Location: No location found");
                // No update will come to quit the loop, so it ends at once.
                Looper.myLooper().quit();
            }
            // Blocks this worker thread until quit is called on its looper, either by the branch
            // above or by onLocationChanged.
            Looper.loop();
        } catch (Throwable ex) {
            // Catches every Throwable, including a missing permission or a cleared context, so the
            // failure is only logged.
            DYLogger.e(ex, "Location: Exception in DYLocationHandler: ", ex);
        }
    }

    // LocationListener Callbacks

    @Override
    public void onLocationChanged(Location loc) {
        // Runs on the worker's looper thread, so myLooper() here is the loop started in
        // findLocation; a null location neither dispatches nor ends the loop.
        if (loc != null) {
            DYLogger.d("Location: ", loc);
            mEventsDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_NEW_LOCATION, new DYOnNewLocationEventMsg(loc)));
            Looper.myLooper().quit();
        }
    }

    /**
     * This callback and the two below are empty; they are present only to satisfy
     * LocationListener.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    // Events dispatcher callbacks
    @Override
    public String getName() {
        return "DYLocationHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder msg) {
        // Only DY_INIT_CALLED starts a lookup, and only when the use-location setting equals the
        // string "1".
        switch (msg.getEventType()) {
            case DY_INIT_CALLED:
                if (DYSettingsHandler.getSettings().getUseLocation().equals("1")) {
                    startFindingLocation(mContext.get());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null whenever the map is null, meaning no location, a geocoder failure or no
     * address; otherwise it returns JSON with the same keys.
     */
    public static JSONObject getJsonAddressFromLocation(Location location) {
        JSONObject jsonAddr = null;
        HashMap<String, String> mapAddr = getMapAddressFromLocation(location);
        if (mapAddr != null) {
            jsonAddr = new JSONObject(mapAddr);
        }
        return jsonAddr;
    }

    /**
     * Uses the first and only geocoder result and adds each key only when its value is non-null,
     * so a found address can still give an empty map. For example, an address with only a locality
     * and a country code gives City and CountryCode, plus Continent if a continent name is
     * returned for that code.
     */
    public static HashMap<String, String> getMapAddressFromLocation(Location location) {
        HashMap<String, String> mapAddr = null;

        if (location != null) {
            List<Address> addresses = null;
            try {
                // Uses the engine context because this method is static; getFromLocation is a
                // blocking call that may do network I/O, and an IOException leaves addresses null.
                Geocoder geoCoder = new Geocoder(DYEngine.getContext(), Locale.getDefault());
                addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                DYLogger.w("geocoder failed, " + e);
            }


            if (addresses != null && addresses.size() > 0) {
                DYLogger.d(addresses);
                mapAddr = new HashMap<>();
                Address address = addresses.get(0);
                String area = address.getThoroughfare();
                if (area != null) {
                    mapAddr.put("Street", area);
                }

                area = address.getLocality();
                if (area != null) {
                    mapAddr.put("City", area);
                }

                area = address.getAdminArea();
                if (area != null) {
                    mapAddr.put("State", area);
                }

                area = address.getCountryName();
                if (area != null) {
                    mapAddr.put("Country", area);
                }

                String countryCode = address.getCountryCode();
                if (countryCode != null) {
                    mapAddr.put("CountryCode", countryCode);
                }

                // countryCode may be null here; a Continent entry is added only if a name comes
                // back.
                area = new DYCountryToContinent().getContinentName(countryCode);
                if (area != null) {
                    mapAddr.put("Continent", area);
                }

                DYLogger.d("Address found: ", mapAddr);
            }
        }

        return mapAddr;
    }
}
