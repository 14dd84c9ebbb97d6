/*
 * POST message of type MSG_USER_IDENTIFIER that carries user data, with the external user ID split
 * out into its own field.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

import org.json.JSONObject;

public class DYSetUserDataEventMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public final JSONObject mUserData;
    public final String mExternalUserID;

    public DYSetUserDataEventMsg(JSONObject userData) {
        mUserData = userData;
        // remove() mutates the caller's object, so mUserData no longer has this key. An absent key
        // leaves the ID null, a non-String value throws ClassCastException, and a null userData
        // throws NullPointerException.
        mExternalUserID = (String) userData.remove("externalUserID");
    }

    public String getExternalUserID() {
        return mExternalUserID;
    }

    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_USER_IDENTIFIER;
    }

    public JSONObject getUserData() {
        return mUserData;
    }

}
