package com.weldevex.os.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.permission.DYPermissionHelper;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Retrieve data regarding the device and the os its based on (android)
 */
public class DYDeviceAndOs {
	
	/**
	 * Both values are computed once, when the class is loaded. DYEngine must already hold a
	 * context by then, and later display changes are not picked up.
	 */
	public static String sOsVersionName = extractOsName();
	public static int sScreenDpi = extractScreenDpi();
	
	//----------------------- extraction methods ---------------------------//
	/**
	 * Extract the OS Name.
	 * @return the OS Name.
	 */
	public static String extractOsName() {
		String osName =  null;
		// Looks for the VERSION_CODES constant whose value equals SDK_INT and returns its name, or
		// null if none matches.
		Field[] allVersions = Build.VERSION_CODES.class.getFields();
		int currApiLevel = -1;
		
		for (Field version : allVersions) {
			try {
				// The fields are static, so getInt ignores the object argument.
				currApiLevel = version.getInt(new Object());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} 
			
			if (currApiLevel == Build.VERSION.SDK_INT) {
				osName = version.getName();
				break;
			}
		}
		return osName;
	}
	
	@SuppressLint("NewApi")
	public static int extractScreenDpi() {
		// Stays -1 when getRealMetrics fails.
		int ret = -1;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) DYEngine.getContext().getSystemService(Context.WINDOW_SERVICE);
		try {
			wm.getDefaultDisplay().getRealMetrics(metrics);
			// Density is relative to the 160 dpi baseline; for example, a density of 2.625 gives
			// 420.
			ret = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
		} catch (Throwable t) {
			DYLogger.sendErrorLogMsg(t, DYStrUtils.buildStr("Faild to extract screen dpi, apiLevel=", Build.VERSION.SDK_INT));
		}
		
		return ret;
	}
	
	//----------------------- public methods ---------------------------//
	/**
	 * Returns the manufacturer of the product/hardware.
     * @return the manufacturer 
     */
	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}
	
	/**
	 * Current Language of the device
	 * @return the current language.
	 */
	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * Network connection type
	 * @return the network connection type: 0 unknown (also when the permission is missing),
	 * 1 not connected, 2 wifi, 3/4/6 mobile 2G/3G/4G.
	 */
	public static int getNetworkType() {
		int networkType = 0;
		
		// Without ACCESS_NETWORK_STATE the result is 0. The same value is returned when there is
		// no active network, on an exception, for an unlisted mobile subtype, or for network types
		// other than wifi and mobile.
		if (DYPermissionHelper.permissionExist(android.Manifest.permission.ACCESS_NETWORK_STATE)) {
			try {
				ConnectivityManager connMgr = (ConnectivityManager) DYEngine.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
				if (activeNetworkInfo == null) {
					return networkType;
				} else if (!activeNetworkInfo.isConnectedOrConnecting()) {
					networkType = 1;
				} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					networkType = 2;
				} else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					int subType = activeNetworkInfo.getSubtype();
					// The cases are the raw TelephonyManager subtype values named in the comments.
					// Code 5 is never returned.
					switch(subType) {
						case 1: //TelephonyManager.NETWORK_TYPE_GPRS
						case 2: //TelephonyManager.NETWORK_TYPE_EDGE
						case 4: //TelephonyManager.NETWORK_TYPE_CDMA
						case 7: //TelephonyManager.NETWORK_TYPE_1xRTT
						case 11: //TelephonyManager.NETWORK_TYPE_IDEN
							networkType = 3;
							break;
						case 3: //TelephonyManager.NETWORK_TYPE_UMTS
						case 5: //TelephonyManager.NETWORK_TYPE_EVDO_0
						case 6: //TelephonyManager.NETWORK_TYPE_EVDO_A
						case 8: //TelephonyManager.NETWORK_TYPE_HSDPA
						case 9: //TelephonyManager.NETWORK_TYPE_HSUPA
						case 10: //TelephonyManager.NETWORK_TYPE_HSPA
						case 12: //TelephonyManager.NETWORK_TYPE_EVDO_B
						case 14: //TelephonyManager.NETWORK_TYPE_EHRPD
						case 15: //TelephonyManager.NETWORK_TYPE_HSPAP
							networkType = 4;
							break;
						case 13: //TelephonyManager.NETWORK_TYPE_LTE
							networkType = 6;
							break;
						default:
							break;
					}
				}
			} catch (Throwable t) {
				DYLogger.e(t, "Failed to get network type, err= ", t.getMessage());
			} 
		}

		return networkType;
	}
	
	/**
	 * Android OS Version.
	 * @return the version.
	 */
	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * Android OS Name.
	 * @return the version name.
	 */
	public static String getOsVersionName() {
		return sOsVersionName;
	}
	
	/**
	 * Get the remaining battery level of the device.
	 * @return the battery level, or -1 if it can't be read.
	 */
	public static int getRemainingBatteryPercentage() {
		int ret = -1;
		try { 
			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// A null receiver only reads the last sticky ACTION_BATTERY_CHANGED intent. Nothing is
			// registered, so there is nothing to unregister.
			Intent batteryStatus = DYEngine.getContext().registerReceiver(null, ifilter);
			if (batteryStatus != null) {
				// EXTRA_LEVEL is returned as is; EXTRA_SCALE is not read.
				ret = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			} 	
		} catch (Throwable t) {
			DYLogger.e(t, "Faild to extract batteryStatus");
		}
		
		return ret;
	}
	
	public static int getScreenDpi() {
		return sScreenDpi;
	}
}
