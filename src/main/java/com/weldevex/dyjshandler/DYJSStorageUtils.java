/*
 * Backs the JS DYO.StorageUtils wrappers with three named stores. Session storage is an in-memory
 * map that lasts only for the process, and local and cookie storage are two preference stores
 * created when the class is first initialized. get reads the stores in the order the caller lists
 * them, while set and remove act on every listed store; clearData empties all three.
 */
package com.weldevex.dyjshandler;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.engine.DYEngine;

import java.util.HashMap;

public class DYJSStorageUtils {
    public static final String DY_LOCAL_STORAGE = "localStorage";
    public static final String DY_SESSION_STORAGE = "sessionStorage";
    public static final String DY_COOKIE_STORAGE = "cookieStorage";

    public static HashMap<String, String> sSessionStorage = new HashMap<String, String>();
    public static DYPreferencesHelper sLocalStorage = new DYPreferencesHelper(DYEngine.getContext(),
            DY_LOCAL_STORAGE);
    public static DYPreferencesHelper sCookieStorage = new DYPreferencesHelper(DYEngine.getContext(),
            DY_COOKIE_STORAGE);

    /**
     * Both preference clears run before the results are combined, so the method returns true only
     * when both succeed.
     */
    public static boolean clearData() {
        sSessionStorage = new HashMap<String, String>();
        boolean localRes = sLocalStorage.clearAll();
        DYLogger.d("Switch sections, clearData LocalStorage result: ", localRes);
        boolean cookieRes = sCookieStorage.clearAll();
        DYLogger.d("Switch sections, clearData CookieStorage result: ", cookieRes);

        return cookieRes && localRes;
    }

    /**
     * Membership test; a null array or value returns false.
     */
    public static boolean contains(String[] arr, String toCheckValue) {
        if (arr == null || toCheckValue == null) {
            return false;
        }
        for (String item : arr) {
            if (item.equals(toCheckValue)) {
                return true;
            }
        }
        return false;
    }

    public static void forceCookies(boolean force) {
    }

    /**
     * Returns the first non-null value in the listed order: storage [sessionStorage, localStorage]
     * checks the session map before local preferences. Unknown names are skipped, a null list
     * returns null, and options is ignored.
     */
    public static String get(String name, String[] storage, Object options) {
        String res = null;

        if (storage == null) {
            return null;
        }

        for (String st : storage) {
            switch (st) {
                case DY_COOKIE_STORAGE:
                    res = sCookieStorage.getString(name, null);
                    break;
                case DY_SESSION_STORAGE:
                    res = sSessionStorage.get(name);
                    break;
                case DY_LOCAL_STORAGE:
                    res = sLocalStorage.getString(name, null);
                    break;
            }
            if (res != null) {
                break;
            }
        }
        DYLogger.v("name=", name, ", res=", res, ", storage=", storage);
        return res;
    }

    /**
     * Always returns the fixed value "android".
     */
    public static String getSecondLevelDomain() {
        return "android";
    }

    /**
     * Removes the name from each listed store; a null list removes nothing.
     */
    public static void remove(String name, String[] storage, Object options) {
        if (contains(storage, DY_COOKIE_STORAGE)) {
            sCookieStorage.remove(name);
        }
        if (contains(storage, DY_LOCAL_STORAGE)) {
            sLocalStorage.remove(name);
        }
        if (contains(storage, DY_SESSION_STORAGE)) {
            sSessionStorage.remove(name);
        }
        DYLogger.v("name=", name, ", storage=", storage);
    }

    public static void set(final String name, final String value, final String[] storage) {
        set(name, value, storage, null);
    }

    /**
     * Writes the value to every store named in storage; a null list writes nothing and options is
     * ignored.
     */
    public static void set(String name, String value, String[] storage, Object options) {
        if (contains(storage, DY_LOCAL_STORAGE)) {
            sLocalStorage.saveString(name, value);
        }
        if (contains(storage, DY_COOKIE_STORAGE)) {
            sCookieStorage.saveString(name, value);
        }
        if (contains(storage, DY_SESSION_STORAGE)) {
            sSessionStorage.put(name, value);
        }
        DYLogger.v("name=", name, ", value=", value, ", storage=", storage);
    }
}
