package com.weldevex.settings;

/**
 * Read access to the SDK settings; implemented by DYSettings.
 */
public interface DYSettingsGetterItf {
    String getAudienceNames();
    boolean getAutoSendPageViews();
    String getBackendScheme();
    String getDynamicVarAddress();
    String getErrorLogAddress();
    String getEventsAddress();
    String getIdentifyUserAddress();
    String getIsAuthorized();
    String getLogLevel();
    String getLogVariationAddress();
    int getMaxMsgToFlush();
    int getMaxQueueSize();
    long getMessageDelayTolerance();
    String getMobileConnectorHost();
    int getMobileConnectorPort();
    int getMobileConnectorWebSocketPort();
    String getOptConsentAddress();
    String getRcomEventAddress();
    String getRcomHost();
    String getRecommendationAddress();
    String getRefreshSettingsIntervalInSeconds();
    String getRestHost();
    String getSendMsgsIntervalSec();
    String getSettingsAddress();
    String getUseLocation();
    String getValidateData();
    String getValidationHost();
    int getValidationPort();
    int getWriteLogToFile();
}
