/*
 * Holds constant defaults for the SDK: hosts, ports, service paths starting with a slash, and
 * tuning values. Most values that DYSettings can override from JSON are strings here, because the
 * matching DYSettings fields are strings parsed in its getters.
 */
package com.weldevex.settings;

public class DYSettingsDefaults {
	public static final String SDK_VERSION														= "3.7.5";
	/**
	 * The hosts of the products.
	 */
	public static final String RESTHOST 														= "rest.vendor.example";
	public static final String RESTHOST_EU														= "rest-eu.vendor.example";

	public static final String MAX_MSG_TO_FLUSH 												= "10";
	public static final String MAX_QUEUE_SIZE													= "3";
	public static final String REFRESH_SETTINGS_INTERVAL_IN_SECONDS 							= "120";
	/**
	 * Ends with the scheme separator, so a host can follow directly.
	 */
	public static final String BACKEND_SCHEME 													= "https://";
	public static final String MESSAGE_DELAY_TOLERANCE 											= "3600";
	public static final String LOG_LEVEL 														= "3";
	public static final String USE_LOCATION 													= "1";
    /**
     * This constant and MAX_LOG_FILE_SIZE below have no DYSettings field, so settings JSON cannot
     * override them through that class.
     */
    public static final boolean USE_EXTERNAL_STORAGE_DIRECTORY                                  = false;
	public static final String SEND_MSGS_INTERVAL_SEC                                           = "120";
	public static final String WRITE_LOG_TO_FILE                                                = "0";
	public static final int MAX_LOG_FILE_SIZE                                                   = 150;

	/**
	 * INIT_ADDR and VAR_ADDR have no DYSettings field of their own, unlike the other paths in this
	 * group.
	 */
	public static final String INIT_ADDR 														= "/services/customer/init";
	public static final String ERROR_LOG_ADDR 													= "/services/customer/logError";
	public static final String EVENT_ADDR 														= "/services/customer/event";
	public static final String LOG_VAR 															= "/services/customer/logVar";
	public static final String IDENTIFY_USER_ADDR 												= "/services/customer/enrichUserData";
	public static final String SETTINGS_ADDR 													= "/services/customer/getSettings";
	public static final String DY_VAR_ADDR 														= "/services/customer/dynVar";
	public static final String VAR_ADDR 														= "/services/customer/var";
	
	public static final String RCOM_EVENT_ADDR													= "/services/customer/rcomEvent";
	public static final String RCOM_HOST														= "rcom.vendor.example";

	public static final String RCOM_RECOMMEND_ADRR												= "/v2/recommend";
	public static final String OPT_CONSENT_ADDR													= "/services/customer/consent";
	
	public static final String VALIDATION_HOST													= "impl-helper.vendor.example";
	public static final String VALIDATION_DATA_ADDR												= "/implementationHelper/validate_events";
	/**
	 * An int because DYSettings.validationPort is an int field, whose JSON override goes through
	 * Integer.parseInt.
	 */
	public static final int VALIDATION_DATA_PORT											    = 443;
	/**
	 * This is a path despite its name, used as the default of DYSettings.audienceNames.
	 */
	public static final String AUDIENCE_NAMES 													= "/implementationHelper/audience_names";
	
	public static final String IS_AUTHORIZED 													= "/implementationHelper/is_authorized";
}
