/*
 * Wraps a JSONObject of user profile fields. Each setter puts one string under a fixed key, and
 * getUserData returns that same object.
 */
package com.weldevex.userdata.external;

import org.json.JSONException;
import org.json.JSONObject;

public class DYUserData {

    public JSONObject userData = new JSONObject();

    public DYUserData() {
    }

    public DYUserData(JSONObject userDataJson) {
        // Keeps the given reference, so later setters change the caller's JSONObject.
        this.userData = userDataJson;
    }

    public JSONObject getUserData() {
        return userData;
    }

    public void setAge(String age) {
        // A failed put is ignored and leaves the field as it was; in org.json, putting a null
        // value removes the key.
        try {
            userData.put("age", age);
        } catch (JSONException e) { }
    }

    public void setEmail(String email) {
        try {
            userData.put("email", email);
        } catch (JSONException e) { }
    }

    public void setExternalUserID(String externalUserID) {
        try {
            userData.put("externalUserID", externalUserID);
        } catch (JSONException e) { }
    }

    public void setFirstName(String firstName) {
        try {
            userData.put("firstName", firstName);
        } catch (JSONException e) { }
    }

    public void setGender(String gender) {
        try {
            userData.put("gender", gender);
        } catch (JSONException e) { }
    }

    public void setLastName(String lastName) {
        try {
            userData.put("lastName", lastName);
        } catch (JSONException e) { }
    }

    @Override
    public String toString() {
        return "DYUserData [userData=" + userData + "]";
    }

}
