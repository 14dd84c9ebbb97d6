/*
 * Wraps a SharedPreferences store, either the app's default preferences or a private named file,
 * and provides typed getters and setters plus fixed keys for a secret, a user id and a map from
 * secret to user id. Reads fall back to the caller's default when the lookup throws. Writes use
 * apply, so they are queued to disk in the background and failures are ignored or only logged.
 * JSON values are stored as their string form, so getJsonObject and saveJsonObject pair up, and
 * setUserIdPerSecret reads, updates and rewrites the whole map.
 */
package com.weldevex.dyutils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYEngine;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the DY preferences file
 * It inits with a default pref file unless a name is given
 */
public class DYPreferencesHelper {

    /**
     * Records which constructor ran; clearAll checks it so that it never wipes the default
     * preferences.
     */
    public boolean mDefaultPref;
    public SharedPreferences mPreferences;

    public DYPreferencesHelper() {
        // Relies on the context held by DYEngine.
        this(DYEngine.getContext());
    }

    public DYPreferencesHelper(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mDefaultPref = true;
    }

    public DYPreferencesHelper(Context context, String prefName) {
        // MODE_PRIVATE keeps the named file readable only by this app.
        mPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        mDefaultPref = false;
    }

    public boolean clearAll() {
        if (!mDefaultPref) { //only clearing non default pref
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.clear();
            // apply updates memory at once and writes to disk in the background, so true means the
            // clear was queued, not that it reached storage.
            editor.apply();
            return true;
        }
        return false;
    }

    public int getInt(String key, int defaultValue) {
        int result = defaultValue;
        try {
            // getInt throws ClassCastException when the key holds a value of another type; the
            // catch then keeps defaultValue.
            result = mPreferences.getInt(key, defaultValue);
            DYLogger.v("getting ", key, ", value: ", result, ", default: ", defaultValue);
        } catch (Throwable e) {
        }
        return result;
    }

    public JSONObject getJsonObject(String key) {
        DYLogger.v("getting hashMap: ", key);
        // A missing key gives null, and malformed text is ignored by the catch, so both cases
        // return null.
        String json = getString(key, null);
        JSONObject jsonObject = null;
        if (json != null) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
            }
        }
        return jsonObject;
    }

    /**
     * Gets secret value
     */
    public String getSecret() {
        return getString("DYSecret", null);
    }

    public String getString(String key, String defaultValue) {
        String result = defaultValue;
        try {
            // On a type mismatch the error is reported and defaultValue is returned.
            result = mPreferences.getString(key, defaultValue);
            DYLogger.v("getting ", key, ", value: ", result, ", default: ", defaultValue);
        } catch (Throwable e) {
            DYLogger.sendErrorLogMsg(e, "DYPreferencesHelper getString() failed for key=", key);
        }
        return result;
    }

    /**
     * Gets user id
     */
    public String getUserId() {
        return getString("DYUserId", null);
    }

    public String getUserIdPerSecret(String secret) {
        if (secret == null) {
            return null;
        }
        JSONObject jsonObject = getJsonObject("dyUserIdPerSecret");
        // optString returns an empty string when the secret has no entry, so callers get "" for an
        // unknown secret but null when no map is stored.
        return jsonObject != null ? jsonObject.optString(secret) : null;
    }

    public void remove(String key) {
        try {
            DYLogger.v("remove ", key);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.remove(key);
            editor.apply();
        } catch (Throwable e) {
        }
    }

    public void remove(ArrayList<String> keysToRemove) {
        try {
            SharedPreferences.Editor editor = mPreferences.edit();
            // All keys go into one editor and one apply, so the removals are applied together; a
            // null list throws inside the try and is logged.
            for (String key : keysToRemove) {
                editor.remove(key);
                DYLogger.v("remove ", key);
            }
            editor.apply();
        } catch (Throwable e) {
            DYLogger.e(e, "Error removing list of items from shared preferences");
        }
    }

    public void saveInt(String key, int value) {
        try {
            DYLogger.v("saving ", key, ", value: ", value);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Throwable e) {
        }
    }

    public void saveJsonObject(String key, JSONObject jsonObject) {
        DYLogger.v("saving hashMap: ", key);
        // A null key or object is skipped silently, leaving any stored value unchanged.
        if (key != null && jsonObject != null) {
            String json = jsonObject.toString();
            saveString(key, json);
        }
    }

    public void saveString(String key, String value) {
        try {
            DYLogger.v("saving ", key, ", value: ", value);
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Throwable th) {
            DYLogger.sendErrorLogMsg(th, "Failed to save value to pref");
        }
    }

    /**
     * Sets secret value
     */
    public void setSecret(String secret) {
        saveString("DYSecret", secret);
    }

    public void setUserIdPerSecret(String secret, String userId) {
        JSONObject jsonObject = getJsonObject("dyUserIdPerSecret");
        // Starts a new map when none is stored or the stored text does not parse; on save, that
        // unreadable text is replaced.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }
        try {
            // With a null userId, put removes the secret's entry from the map. A null secret makes
            // put throw, and the catch skips saving.
            jsonObject.put(secret, userId);
            saveJsonObject("dyUserIdPerSecret", jsonObject);
        } catch (Throwable e) {
        }
    }

    /**
     * Sets user id
     */
    public void setUserId(String userId) {
        saveString("DYUserId", userId);
    }
}
