/*
 * Declares read access to one user's profile, device, app, session and page-view data, plus a
 * setter for the push-notification id and a toJson export of the whole record. Most getters return
 * a String; the address is a key-value map, the page-view counter an int and svars a JSONObject.
 * isUserDataReadyForReports gives callers a flag to check before building reports.
 */
package com.weldevex.userdata;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Access to the inner user data; implemented by DYInnerUserData.
 */
public interface DYInnerUserDataGetterItf {
    HashMap<String, String> getAddress();
    String getAge();
    String getBatteryLevel();
    String getBatteryState();
    String getBundleIdentifier();
    String getDeviceIdentifier();
    String getDeviceName();
    String getEmail();
    String getExternalUserID();
    String getFirstName();
    String getGender();
    String getHostingAppName();
    String getHostingAppVersion();
    String getLanguage();
    String getLastName();
    String getLocaleIdentifier();
    String getManufacturer();
    String getNetworkType();
    String getOsName();
    String getOsVersion();
    int getPageViewCounter();
    String getPageViewUniqueID();
    String getPlatformModel();
    String getPlatformOS();
    String getPushNotifId();
    String getResolutionHeight();
    String getResolutionWidth();
    String getSdkVersion();
    String getSecret();
    String getSectionID();
    String getSessionID();
    JSONObject getSvars();
    String getUserAffinities();
    String getUserID();
    boolean isUserDataReadyForReports();
    void setPushNotifId(String vPushID);
    JSONObject toJson();
}
