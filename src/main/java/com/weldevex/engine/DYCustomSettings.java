package com.weldevex.engine;

/**
 * This class holds custom settings for the Dynamic Yield service.
 */
public class DYCustomSettings {
    public static final int USE_EU_SERVER = 0;
    public static final int USE_OTHER_SERVER = 1;
    public static final int SERVER_NOT_SETED = 2;

    public String mNotifChannelName;
    public String mNotifChannelDescription;
    public int mServerType;

    /**
     * Server type stays SERVER_NOT_SETED until useEuropeanServer is called; after that it is only
     * ever USE_EU_SERVER or USE_OTHER_SERVER.
     */
    public DYCustomSettings() {
        mServerType = SERVER_NOT_SETED;
    }

    public String getNotifChannelDescription() {
        return mNotifChannelDescription;
    }

    public String getNotifChannelName() {
        return mNotifChannelName;
    }

    public int getServerType() {
        return mServerType;
    }

    /**
     * A null name leaves both fields unchanged, even when a description is given; a null
     * description is stored as is.
     */
    public void setDYNotificationChannelName(String channelName, String channelDescription) {
        if (channelName != null){
            mNotifChannelName = channelName;
            mNotifChannelDescription = channelDescription;
        }
    }

    /**
     If set to true the European server will be used, else (even if provided with value false) other servers will be used.
     */
    public void useEuropeanServer(boolean euServer){
        mServerType= euServer ? USE_EU_SERVER: USE_OTHER_SERVER;
    }
}
