/*
 * Holds the user, device and app attributes that are reported, and turns them into JSON. The
 * constructor fills device fields from Build and the OS helper and caches the class's declared
 * fields. equals and myHashCode walk every field in that cached list by reflection, and toJson
 * walks the same list but skips four bookkeeping names. toJson keeps its last result together with
 * the hash it was built at, and reuses it while myHashCode still returns that hash. costruct fills
 * the fields that need the app context, addJsonObject sets fields by name, and readObject restores
 * the field list after Java serialization and rebuilds the JSON.
 */
package com.weldevex.userdata;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.permission.DYPermissionHelper;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;
import com.weldevex.os.info.DYDeviceAndOs;
import com.weldevex.settings.DYSettingsDefaults;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DYInnerUserData implements Serializable, DYInnerUserDataGetterItf {

    /**
     * Do not change this!
     */
    public static final long serialVersionUID = 1L;
    public String secret;
    public String userID;
    public String age;
    public HashMap<String, String> address;
    public String email;
    public String firstName;
    public String lastName;
    public String pushID;
    public String externalUserID;
    public String gender;
    public String localeIdentifier;
    public String deviceName;
    /**
     * Transient, so default serialization skips it, and writeObject appends its text by hand.
     * addSiteVars and clearSiteVars use it directly, so it has to be set through setSvars before
     * either is called.
     */
    public transient JSONObject svars;
    public String platformModel;
    public String deviceIdentifier;
    public String sessionID;
    public String language;
    public String bundleIdentifier;
    public String platformOS;
    public String sectionID;
    public String manufacturer;
    public String osName;
    public String osVersion;
    /**
     * These transient values are not serialized and come back as 0 or null after deserialization
     * until they are set again.
     */
    public transient int pageViewCounter;
    public transient String pageViewUniqueID;
    public String movedToBackgroundTime;
    public transient String batteryLevel;
    public transient String networkType;
    public transient String batteryState;
    public String hostingAppName;
    public String hostingAppVersion;
    public String resolutionWidth;
    public String resolutionHeight;
    public String sdkVersion;
    /**
     * Declared fields of this class, read in the constructor and again in readObject, because as a
     * transient array it is not serialized. equals, myHashCode and toJson all iterate it.
     */
    public transient Field[] mFields;
    /**
     * Together with mHashCode, this is the cache toJson reuses, and it is rebuilt whenever
     * myHashCode differs from the stored hash. Only mHashCode is serialized.
     */
    public transient JSONObject mJsonRepresentation;
    public int mHashCode;
    /**
     * Affinities kept as JSON text, written by setAffinities.
     */
    public String mAffinities;

    /**
     * Only fields that need no package lookup are set here. updateResolution already uses the
     * engine context, and a failure there only leaves the resolution fields null.
     */
    public DYInnerUserData(String vSecret, String vUserID) {
        secret = vSecret;
        userID = vUserID;
        deviceName = Build.MODEL;
        platformModel = Build.MODEL;
        deviceIdentifier = getUniquePsuedoID();
        language = DYDeviceAndOs.getLanguage();
        manufacturer = DYDeviceAndOs.getDeviceManufacturer();
        osName = DYDeviceAndOs.getOsVersionName();
        osVersion = DYDeviceAndOs.getOsVersion();
        mFields = DYInnerUserData.class.getDeclaredFields();
        updateResolution();
    }

    /**
     * extracts the publisher app version, in {version-name}<.>{version-code} form
     */
    private String checkAppVersion() {
        // If the package lookup fails, the name stays null and the code stays 0, and both still go
        // to buildStr. Per the format above, name "3.2" with code 57 gives "3.2.57".
        String appVersion = null;
        int appVersionCode = 0;
        try {
            final PackageInfo packageInfo = DYEngine.getContext().getPackageManager().getPackageInfo(
                    DYEngine.getContext().getPackageName(), 0);
            appVersion = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
        }

        return DYStrUtils.buildStr(appVersion, ".", appVersionCode);
    }

    /**
     * returns the connected network type ("WIFI" or "WAN"), or null if unknown
     */
    private String checkNetworkType() {
        String networkTypeName = null;

        // Without ACCESS_NETWORK_STATE the lookup is skipped and null is returned.
        if (DYPermissionHelper.permissionExist(Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {

                final ConnectivityManager manager = (ConnectivityManager) DYEngine.getContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // getNetworkInfo returns null for a network type the device lacks, and the
                // resulting NullPointerException is caught below, leaving null. Wi-Fi is tested
                // first, so when both networks are up the result is WIFI.
                final boolean is3g = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                        .isConnectedOrConnecting();
                final boolean isWifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

                if (isWifi) {
                    networkTypeName = "WIFI";
                } else if (is3g) {
                    networkTypeName = "WAN";
                }
            } catch (final Throwable e) {
            }
        }
        DYLogger.d("network type: ", networkTypeName);
        return networkTypeName;
    }

    private String getApplicationName() {
        final Context context = DYEngine.getContext();
        final PackageManager pm = context.getPackageManager();

        try {
            final ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // getApplicationLabel returns a CharSequence. Any failure, including a label that is
            // not a String, is logged and gives "unknown".
            return (String) pm.getApplicationLabel(ai);
        } catch (final Throwable e) {
            DYLogger.sendErrorLogMsg(e, "Cant extract app label");
        }

        return "unknown";
    }

    /**
     * gets a pseudo unique id based on hardware fields
     */
    private String getUniquePsuedoID() {
        // Builds "35" followed by seven digits, each the length of a Build string mod 10; for
        // example, a 7-character BOARD adds the digit 7. Its hash becomes the high half of the
        // UUID, sign-extended to a long.
        final String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.USER.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        try {
            // Build.SERIAL is read by reflection and its hash becomes the low half of the UUID.
            // Any failure to read it, including a missing field, switches to the fixed low half
            // below.
            String serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (final Exception e) {
            // fixed fallback when the serial can't be read
            return new UUID(m_szDevIDShort.hashCode(), -384966350).toString();
        }
    }

    /**
     * defaultReadObject restores only non-transient fields, so the field array is rebuilt before
     * toJson walks it. The cached JSON is transient and therefore null here, so toJson builds a
     * fresh object and records its hash.
     */
    private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException {
        aInputStream.defaultReadObject();
        mFields = DYInnerUserData.class.getDeclaredFields();
        this.toJson();
        DYLogger.d("finished reading userdata from file");
    }

    /**
     * Gets the device's hardware resolution, and adds them to the user data object
     */
    private void updateResolution() {
        try {
            Display display = ((WindowManager) DYEngine.getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            Point point = new Point();
            // Sizes are stored as decimal text, so a 1080 by 2340 display gives "1080" and "2340".
            // Any failure, such as a missing context, leaves both fields as they were.
            display.getSize(point);
            resolutionWidth = Integer.toString(point.x);
            resolutionHeight = Integer.toString(point.y);
        } catch (Throwable ignore) {
            DYLogger.w("Can't calculate resolution");
        }
    }

    private void writeObject(ObjectOutputStream aOutputStream) throws IOException {
        // The svars text follows the default fields as two-byte chars, and is written only when
        // svars is set.
        aOutputStream.defaultWriteObject();
        if (this.svars != null) {
            aOutputStream.writeChars(this.svars.toString());
        }

    }

    /**
     * Sets the fields named by the keys of the given object to their values
     *
     * @param vJsonObject - the values to add to inner user data
     */
    public void addJsonObject(JSONObject vJsonObject) {
        final Iterator<String> keys = vJsonObject.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            try {
                DYLogger.d("Trying Field: ", key);
                this.getClass().getDeclaredField(key).set(this, vJsonObject.get(key));
            } catch (Throwable ignore) {
                DYLogger.w("Field ", key, " failed");
            }
        }

    }

    /**
     * Adds a map with site vars
     *
     * @param vMap a map with site vars and values
     */
    public void addSiteVars(HashMap<String, String> vMap) {

        Iterator<String> it;
        try {
            // The try wraps the whole loop, so a JSONException from put stops the copy. Keys
            // already put stay, and the remaining ones are not added.
            for (it = vMap.keySet().iterator(); it.hasNext(); ) {
                String tKey = it.next();
                this.svars.put(tKey, vMap.get(tKey));
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Clears specified site variables
     *
     * @param vVars - the var names to remove
     */
    public void clearSiteVars(String[] vVars) {
        for (String name : vVars) {
            // A name that is not present in svars is ignored by remove.
            this.svars.remove(name);
        }
    }

    /**
     * Fills the fields that need the app context or the current locale. The language set by the
     * constructor is replaced with Locale.getDefault().toString(), which has the form "en_US".
     * networkType is transient, so the value filled here is lost across serialization.
     */
    public void costruct() {
        this.bundleIdentifier = DYEngine.getContext().getApplicationContext().getPackageName();
        this.hostingAppName = getApplicationName();
        this.networkType = checkNetworkType();
        this.hostingAppVersion = checkAppVersion();
        this.language = Locale.getDefault().toString();
        this.platformOS = DYStrUtils.buildStr("android_", Build.VERSION.RELEASE);
        this.sdkVersion = DYSettingsDefaults.SDK_VERSION;
        this.localeIdentifier = Locale.getDefault().toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DYInnerUserData)) {
            return false;
        }
        // The fields myHashCode combines, compared one by one
        try {
            // The field list of this object is used for both sides. The static serialVersionUID
            // reads the same on both, and any reflection failure counts as not equal.
            for (Field field : mFields) {
                if (!Objects.equals(field.get(this), field.get(o))) {
                    return false;
                }
            }
        } catch (Throwable ignore) {
            return false;
        }
        return true;
    }

    @Override
    public HashMap<String, String> getAddress() {
        return address;
    }

    @Override
    public String getAge() {
        return age;
    }

    @Override
    public String getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public String getBatteryState() {
        return batteryState;
    }

    @Override
    public String getBundleIdentifier() {
        return bundleIdentifier;
    }

    @Override
    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getExternalUserID() {
        return externalUserID;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getGender() {
        return gender;
    }

    @Override
    public String getHostingAppName() {
        return hostingAppName;
    }

    @Override
    public String getHostingAppVersion() {
        return hostingAppVersion;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getLocaleIdentifier() {
        return localeIdentifier;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    public String getMovedToBackgroundTime() {
        return movedToBackgroundTime;
    }

    @Override
    public String getNetworkType() {
        return networkType;
    }

    @Override
    public String getOsName() {
        return osName;
    }

    @Override
    public String getOsVersion() {
        return osVersion;
    }

    @Override
    public int getPageViewCounter() {
        return pageViewCounter;
    }

    @Override
    public String getPageViewUniqueID() {
        return pageViewUniqueID;
    }

    @Override
    public String getPlatformModel() {
        return platformModel;
    }

    @Override
    public String getPlatformOS() {
        return platformOS;
    }

    @Override
    public String getPushNotifId() {
        return pushID;
    }

    @Override
    public String getResolutionHeight() {
        return resolutionHeight;
    }

    @Override
    public String getResolutionWidth() {
        return resolutionWidth;
    }

    @Override
    public String getSdkVersion() {
        return sdkVersion;
    }

    @Override
    public String getSecret() {
        return secret;
    }

    @Override
    public String getSectionID() {
        return sectionID;
    }

    @Override
    public String getSessionID() {
        return sessionID;
    }

    @Override
    public JSONObject getSvars() {
        return svars;
    }

    @Override
    public String getUserAffinities() {
        return mAffinities;
    }

    @Override
    public String getUserID() {
        return userID;
    }

    @Override
    public int hashCode() {
        // Delegates to myHashCode, so hashing walks the same field list as equals.
        return myHashCode();
    }

    @Override
    public boolean isUserDataReadyForReports() {
        // Ready only when sectionID, secret and userID are all non-empty; a null or "" in any of
        // them gives false.
        return !(TextUtils.isEmpty(sectionID) || TextUtils.isEmpty(secret) || TextUtils.isEmpty(userID));
    }

    public int myHashCode() {
        int result = 1;
        try {
            for (Field field : mFields) {
                // Combines field hashes the way List.hashCode does, counting null as 0. Two fields
                // hashing to 5 and 7 give 31*1+5 = 36, then 31*36+7 = 1123. An exception ends the
                // loop, and the partial value is returned.
                result = (31 * result) + ((field.get(this) == null) ? 0 : field.get(this).hashCode());
            }
        } catch (Throwable ignore) {
        }
        return result;
    }

    public void setAddress(HashMap<String, String> vAddress) {
        address = vAddress;
    }

    /**
     * Web audience affinities
     *
     * @param vAffinities JSONObject with affinities
     */
    public void setAffinities(JSONObject vAffinities) {
        // Stored as text; a null argument throws NullPointerException.
        mAffinities = vAffinities.toString();
    }

    public void setAge(String vAge) {
        age = vAge;
    }

    public void setBatteryLevel(String vBatteryLevel) {
        batteryLevel = vBatteryLevel;
    }

    public void setBatteryState(String vBatteryState) {
        batteryState = vBatteryState;
    }

    public void setBundleIdentifier(String vBundleIdentifier) {
        bundleIdentifier = vBundleIdentifier;
    }

    public void setDeviceIdentifier(String vDeviceIdentifier) {
        deviceIdentifier = vDeviceIdentifier;
    }

    public void setDeviceName(String vDeviceName) {
        deviceName = vDeviceName;
    }

    public void setEmail(String vEmail) {
        email = vEmail;
    }

    public void setExternalUserID(String vExternalUserID) {
        externalUserID = vExternalUserID;
    }

    public void setFirstName(String vFirstName) {
        firstName = vFirstName;
    }

    public void setGender(String vGender) {
        gender = vGender;
    }

    public void setHostingAppName(String vName) {
        hostingAppName = vName;
    }

    public void setHostingAppVersion(String vVersion) {
        hostingAppVersion = vVersion;
    }

    public void setLanguage(String vLanguage) {
        language = vLanguage;
    }

    public void setLastName(String vLastName) {
        lastName = vLastName;
    }

    public void setLocaleIdentifier(String vLocaleIdentifier) {
        localeIdentifier = vLocaleIdentifier;
    }

    public void setMovedToBackgroundTime(String vTime) {
        movedToBackgroundTime = vTime;
    }

    public void setNetworkType(String vNetworkType) {
        networkType = vNetworkType;
    }

    public void setPageViewCounter(int vPageViewCounter) {
        pageViewCounter = vPageViewCounter;
    }

    public void setPageViewUniqueID(String vPageviewUniqueID) {
        pageViewUniqueID = vPageviewUniqueID;
    }

    public void setPlatformModel(String vPlatformModel) {
        platformModel = vPlatformModel;
    }

    public void setPlatformOS(String vPlatformOS) {
        platformOS = vPlatformOS;
    }

    @Override
    public void setPushNotifId(String vPushID) {
        pushID = vPushID;
    }

    public void setResolutionHeight(String vResolutionHeight) {
        resolutionHeight = vResolutionHeight;
    }

    public void setResolutionWidth(String vResolutionWidth) {
        resolutionWidth = vResolutionWidth;
    }

    public void setSdkVersion(String vSdkVersion) {
        sdkVersion = vSdkVersion;
    }

    public void setSecret(String vSecret) {
        secret = vSecret;
    }

    public void setSectionID(String vSectionID) {
        sectionID = vSectionID;
    }

    public void setSessionID(String vSessionID) {
        sessionID = vSessionID;
    }

    public void setSvars(JSONObject s) {
        svars = s;
    }

    public void setUserID(String vUserID) {
        userID = vUserID;
    }

    @Override
    public JSONObject toJson() {
        // Reuse needs a cached object and an unchanged hash. On the first call the cache is null,
        // so the object is built.
        if (mJsonRepresentation != null && myHashCode() == mHashCode) {
            DYLogger.d("JSONObject hasn't changed, using cached");
            return mJsonRepresentation;
        }

        final JSONObject jsnObj = new JSONObject();

        try {
            // The audience entry is put first. putOpt skips it when getAudiences returns null, and
            // any failure leaves it out.
            jsnObj.putOpt("audience", DYJSHandler.getInstance().getAudiences());
        } catch (final Exception e) {
            // No audiences? No problem
        }

        for (Field field : mFields) {
            try {
                // Null fields and the four bookkeeping fields are left out. Strings and
                // JSONObjects are put as they are and anything else as its toString, so a
                // pageViewCounter of 3 becomes "3" and the address map becomes text such as
                // "{city=X}".
                if (field.get(this) != null && !field.getName().equals("mFields")
                        && !field.getName().equals("mJsonRepresentation") && !field.getName().equals("mHashCode")
                        && !field.getName().equals("serialVersionUID")) {
                    jsnObj.put(field.getName(),
                            field.get(this) instanceof String ? field.get(this)
                                    : field.get(this) instanceof JSONObject ? field.get(this)
                                    : field.get(this).toString());
                }
            } catch (final Exception e) {
                // A field that fails is logged and skipped, and the remaining fields are still
                // added.
                DYLogger.e(e, "Exception in converting innerUserData to json: ", e);
            }
        }
        DYLogger.d("saving JSONObject");
        // The hash is taken after building, and the object is cached with it for the next call.
        mHashCode = myHashCode();
        mJsonRepresentation = jsnObj;
        return jsnObj;
    }
}
