/*
 * Holds the SDK's runtime settings, each starting from a DYSettingsDefaults constant, and
 * overrides them from JSON by matching each key against a field name through reflection. The
 * three-argument constructor applies the remote JSON first and the existing JSON second, so a key
 * present in both keeps the existing value. Most numeric settings are stored as strings and parsed
 * in their getters on every call, so a non-numeric value is accepted at load and only fails when
 * read. getWriteLogToFile combines the stored flag with a one-day forced window opened by
 * setForceWriteLogTofile.
 */
package com.weldevex.settings;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DONT CHANGE the member names, they are matched by reflection against the settings keys.
 *
 */
public class DYSettings implements DYSettingsGetterItf, Serializable {
	public static final long serialVersionUID = 1L;
	/**
	 * This is 86,400,000 milliseconds, which fits in an int; it is compared against a long
	 * difference in getWriteLogToFile.
	 */
	public static final transient int ONE_DAY = 24 * 60 * 60 * 1000;
	
	public String restHost = DYSettingsDefaults.RESTHOST;

	public String mobileConnectorHost = "mobile-connector.vendor.example";
	/**
	 * int fields like this one are filled by setField through Integer.parseInt of the JSON value's
	 * string form, and a non-numeric value leaves the current value in place.
	 */
	public int mobileConnectorPort = 54040;
	public int mobileConnectorWebSocketPort = 55050;
	/**
	 * Kept as a string and parsed by getMaxMsgToFlush on every call; setMaxMsgToFlush converts
	 * back to a string.
	 */
	public String maxMsgToFlush = DYSettingsDefaults.MAX_MSG_TO_FLUSH;
	public String maxQueueSize = DYSettingsDefaults.MAX_QUEUE_SIZE;
	public String refreshSettingsIntervalInSeconds = DYSettingsDefaults.REFRESH_SETTINGS_INTERVAL_IN_SECONDS;
	public String backendScheme = DYSettingsDefaults.BACKEND_SCHEME;
	public String messageDelayTolerance = DYSettingsDefaults.MESSAGE_DELAY_TOLERANCE;
	public String logLevel = DYSettingsDefaults.LOG_LEVEL;
	public String useLocation = DYSettingsDefaults.USE_LOCATION;
	public String sendMsgsIntervalSec = DYSettingsDefaults.SEND_MSGS_INTERVAL_SEC;
	public String writeLogToFile = DYSettingsDefaults.WRITE_LOG_TO_FILE;
	
	public String rcomHost = DYSettingsDefaults.RCOM_HOST;
	/**************************************************
	 * DY ADDRESSES PART 
	 **************************************************/
	
	public String validationHost = DYSettingsDefaults.VALIDATION_HOST;
	public String logError = DYSettingsDefaults.ERROR_LOG_ADDR;		
	public String sendEvents = DYSettingsDefaults.EVENT_ADDR;
	public String logVariation = DYSettingsDefaults.LOG_VAR;
	public String enrichUserData = DYSettingsDefaults.IDENTIFY_USER_ADDR;
	public String settings = DYSettingsDefaults.SETTINGS_ADDR;
	public String dynamicVariable = DYSettingsDefaults.DY_VAR_ADDR;
	
	public String rcomEvent = DYSettingsDefaults.RCOM_EVENT_ADDR;
	
	public String getRcomV2Data = DYSettingsDefaults.RCOM_RECOMMEND_ADRR;
	
	public String optConsent = DYSettingsDefaults.OPT_CONSENT_ADDR;
	
	public String validateData = DYSettingsDefaults.VALIDATION_DATA_ADDR;
	
	public int validationPort = DYSettingsDefaults.VALIDATION_DATA_PORT;
	
	public String audienceNames = DYSettingsDefaults.AUDIENCE_NAMES;

	public String isAuthorized = DYSettingsDefaults.IS_AUTHORIZED;
	
	/**
	 * JSON cannot change this, because setField would store an Integer into this boolean,
	 * field.set throws, and the exception is swallowed; only the setter applies.
	 */
	public boolean autoSendPageViews = false;

	/**
	 * A value of -1 means no forced log-writing window; otherwise it holds the start time in
	 * milliseconds. Like autoSendPageViews, it cannot be set from JSON, since an Integer cannot be
	 * stored into a Long field.
	 */
	public Long mForceWriteLogsStartTime = -1L;
	
	public DYSettings() {}
	
	public DYSettings(JSONObject remote, JSONObject existing, Long forceWriteLogStartTime) {	
		// Must not be null, because getWriteLogToFile unboxes it when comparing with -1.
		mForceWriteLogsStartTime = forceWriteLogStartTime;
		setFields(remote);
		// Applied after the remote JSON, so existing values win for shared keys.
		setFields(existing);
	}

	private void setFields(JSONObject settings) {
		String jsonKey;
		String jsonValue;

		// A null object leaves every field at its current value.
		if (settings == null) {
			return;
		}

		Iterator<String> iterator = settings.keys();
		while (iterator.hasNext()) {
			jsonKey = iterator.next();
			// A JSONException for one key skips only that key.
			try {
				jsonValue = settings.getString(jsonKey);
				setField(jsonKey, jsonValue);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Sets the member with the given name; non-String members are parsed as int.
	 * Unknown names and unparsable values are ignored.
	 */
	private void setField(String fieldName, String jsonVal) {
		try {
			// A key with no matching declared field throws NoSuchFieldException, which is caught
			// below, so unknown keys are ignored.
			Field field = this.getClass().getDeclaredField(fieldName);
			// For example, {"maxQueueSize":"5"} stores the string "5", and
			// {"validationPort":"8443"} stores the boxed 8443 into the int field.
			// {"validationPort":"abc"} throws NumberFormatException and keeps the current value.
			Object value = field.getType().equals(String.class) ? jsonVal : Integer.parseInt(jsonVal);
			field.set(this, value);
		} catch (Throwable t) {
		}
	}

	@Override
	public String getAudienceNames() {
		return audienceNames;
	}
	
	@Override
	public boolean getAutoSendPageViews() {
		return autoSendPageViews;
	}
	
	@Override
	public String getBackendScheme() {
		return backendScheme;
	}

	@Override
	public String getDynamicVarAddress() {
		return dynamicVariable;
	}

	@Override
	public String getErrorLogAddress() {
		return logError;
	}

	@Override
	public String getEventsAddress() {
		return sendEvents;
	}

	public Long getForceWriteToFileTimestamp() {
		return mForceWriteLogsStartTime;
	}

	@Override
	public String getIdentifyUserAddress() {
		return enrichUserData;
	}

	@Override
	public String getIsAuthorized() {
		return isAuthorized;
	}

	@Override
	public String getLogLevel() {
		return logLevel;
	}
	
	@Override
	public String getLogVariationAddress() {
		return logVariation;
	}
	
	@Override
	public int getMaxMsgToFlush() {
		// Parsed on each call, so a non-numeric value loaded from JSON surfaces here as a
		// NumberFormatException.
		return Integer.parseInt(maxMsgToFlush);
	}
	
	@Override
	public int getMaxQueueSize() {
		return Integer.parseInt(maxQueueSize);
	}
	
	@Override
	public long getMessageDelayTolerance() {
		// Parsed as a long, unlike the int-parsed counters above.
		return Long.parseLong(messageDelayTolerance);
	}
	
	@Override
	public String getMobileConnectorHost() {
		return mobileConnectorHost;
	}
	
	@Override
	public int getMobileConnectorPort() {
		return mobileConnectorPort;
	}

	@Override
	public int getMobileConnectorWebSocketPort() {
		return mobileConnectorWebSocketPort;
	}

	@Override
	public String getOptConsentAddress() {
		return optConsent;
	}
	
	@Override
	public String getRcomEventAddress() {
		return rcomEvent;
	}

	@Override
	public String getRcomHost() {
		return rcomHost;
	}

	@Override
	public String getRecommendationAddress() {
		// Backed by the field getRcomV2Data, which is also the JSON key that overrides it.
		return getRcomV2Data;
	}

	@Override
	public String getRefreshSettingsIntervalInSeconds() {
		return refreshSettingsIntervalInSeconds;
	}

	@Override
	public String getRestHost() {
		return restHost;
	}
	
	@Override
	public String getSendMsgsIntervalSec() {
		return sendMsgsIntervalSec;
	}
	
	@Override
	public String getSettingsAddress() {
		return settings;
	}

	@Override
	public String getUseLocation() {
		return useLocation;
	}

	@Override
	public String getValidateData() {
		return validateData;
	}

	@Override
	public String getValidationHost() {
		return validationHost;
	}

	@Override
	public int getValidationPort() {
		return validationPort;
	}

	/**
	 * Writing logs to file is forced on for one day after setForceWriteLogTofile().
	 */
	@Override
	public int getWriteLogToFile() {
		// The stored flag, "0" by default, is the result unless a forced window is active.
		int ret = Integer.parseInt(writeLogToFile);
		// Example: with the window forced at time T, a call at T plus one hour has a diff of
		// 3,600,000, under ONE_DAY, and returns 1. A call at T plus 25 hours resets the start to
		// -1, so later calls skip the check and return the stored flag.
		if (mForceWriteLogsStartTime != -1) {
			long diff = System.currentTimeMillis() - mForceWriteLogsStartTime;
			if (diff < ONE_DAY) {
				ret = 1;
			} else {
				mForceWriteLogsStartTime = -1L;
			}
		}
		return ret;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		try {
			for (Field field : DYSettings.class.getDeclaredFields()) {
				// Folds in every declared field, static ones included, in the order
				// getDeclaredFields returns, which Java does not specify. An exception ends the
				// loop and returns the partial result.
				result = prime * result + ((field.get(this) == null) ? 0 : field.get(this).hashCode());
			}
		} catch (Throwable t) {

		}
		return result;
	}
	
	public void setAutoSendPageViews(boolean autoSendPageViews) {
		this.autoSendPageViews = autoSendPageViews;
	}
	
	public void setBackendScheme(String backendScheme) {
		this.backendScheme = backendScheme;
	}
	
	public void setForceWriteLogTofile() {
		// Opens the one-day window that getWriteLogToFile checks.
		mForceWriteLogsStartTime = System.currentTimeMillis();
	}
	
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
	
	public void setMaxMsgToFlush(int maxMsgToFlush) {
		// Stored as a string so getMaxMsgToFlush parses it like a JSON-loaded value.
		this.maxMsgToFlush = Integer.toString(maxMsgToFlush);
	}
	
	public void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = Integer.toString(maxQueueSize);
	}
	
	public void setMessageDelayTolerance(long messageDelayTolerance) {
		this.messageDelayTolerance = Long.toString(messageDelayTolerance);
	}
	
	public void setMobileConnectorHost(String mobileConnectorHost) {
		this.mobileConnectorHost = mobileConnectorHost;
	}
	
	public void setMobileConnectorPort(int mobileConnectorPort) {
		this.mobileConnectorPort = mobileConnectorPort;
	}
	
	public void setMobileConnectorWebSocketPort(int mobileConnectorWebSocketPort) {
		this.mobileConnectorWebSocketPort = mobileConnectorWebSocketPort;
	}

	public void setOptConsent(String optConsent) {
		this.optConsent = optConsent;
	}
	
	public void setRefreshSettingsIntervalInSeconds(
			String refreshSettingsIntervalInSeconds) {
		this.refreshSettingsIntervalInSeconds = refreshSettingsIntervalInSeconds;
	}
	
	public void setRestHost(String restHost) {
		this.restHost = restHost;
	}
	
	public void setSendMsgsIntervalSec(String sendMsgsIntervalSec) {
		this.sendMsgsIntervalSec = sendMsgsIntervalSec;
	}
	
	public void setUseLocation(String useLocation) {
		this.useLocation = useLocation;
	}

	public void setWriteLogToFile(int writeLog) {
		this.writeLogToFile = Integer.toString(writeLog);
	}
	
	@Override
	public String toString() {
		Map<String, Object> settingsMap = new HashMap<String, Object>();
		Field fields[] = DYSettings.class
				.getDeclaredFields();
		for (Field field: fields) {
			try {
				// Skips the two static constants; every other declared field is an instance
				// setting.
				if (field.getName().equals("serialVersionUID") ||
					field.getName().equals("ONE_DAY")) {
					continue;
				}
				// Null settings are left out of the map.
				if (field.get(this) != null) {
					settingsMap.put(field.getName(), field.get(this));
				}
			} catch (Exception ex) {
				DYLogger.e(ex, DYStrUtils.buildStr("DYSettings toString err=", ex, ", field=", field.getName()));
			}
		}
		
		// HashMap output order is unspecified, so the printed key order can vary.
		return settingsMap.toString();
	}

}
