/*
 * Holds either a push token or a subscribe flag, depending on which constructor built it; the
 * other field keeps its default, null or false.
 */
package com.weldevex.eventsdispatcher.msgs;

public class DYPushNotifDataMsg implements DYEventBaseMsgItf {
    
    public boolean mSubscribe;
    public String mToken;
    
    public DYPushNotifDataMsg(String token) {
        mToken = token;
    }
    public DYPushNotifDataMsg(boolean subscribe) {
        mSubscribe = subscribe;
    }


    public boolean getSubscribe() {
        return mSubscribe;
    }
    public String getToken() {
        return mToken;
    }

    public String toString() {
        return mToken;
    }

}
