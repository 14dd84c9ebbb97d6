/*
 * Exposes Android features to JavaScript through the React Native bridge as the module "DYReact":
 * confirming the screen lock, logging Firebase Analytics events, and calls into DYApi for
 * settings, user identity, smart objects, recommendations and tracking. Arguments arrive as
 * ReadableMap or ReadableArray and are turned into JSONObject or JSONArray before reaching DYApi
 * or Firebase. Results go back through a Callback or a Promise, and convertJsonToMap and
 * convertJsonToArray rebuild JSON results as bridge maps and arrays. setUseEuropeanServer and
 * setSecret use DYApi's static methods, while the other calls go through DYApi.getInstance(). The
 * constructor stores the bridge context in a static field that the methods read.
 */
package com.telvirix;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.engine.DYCustomSettings;
import com.weldevex.engine.DYPageContext;
import com.weldevex.engine.DYRecommendationListenerItf;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.userdata.external.DYUserData;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hm.mena.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYReact extends ReactContextBaseJavaModule {
    /**
     * Static, so every instance reads the context of the most recently constructed module.
     */
    public static ReactApplicationContext mReactContext;
    public FirebaseAnalytics mFirebaseAnalytics;
    public DYReact(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }
    /**
     * Request codes passed with the two activities KeyguardManage may start, so a result handler
     * can tell the credential screen (221) from the settings screen (233).
     */
    public static final int LOCK_REQUEST_CODE = 221;
    public static final int SECURITY_SETTING_REQUEST_CODE = 233;

    @ReactMethod
    public void KeyguardManage(){
        // createConfirmDeviceCredentialIntent returns null when the device has no secure lock set
        // up; the catch below handles a start that then fails.
        KeyguardManager keyguardManager = (KeyguardManager) mReactContext.getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        Intent confirmIntent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
        try {
            mReactContext.startActivityForResult(confirmIntent, LOCK_REQUEST_CODE,null);
        } catch (Exception e) {
            // No confirm-credential screen available: open the security settings instead
            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            try {
                mReactContext.startActivityForResult(intent, SECURITY_SETTING_REQUEST_CODE,null);
            }catch (Exception e1){
                // Last resort when the settings screen cannot start either: a short toast tells
                // the user where to set the lock, and neither request code produces a result.
                Toast.makeText(mReactContext, "Please set the screen lock Manually by navigating to : Settings>Security.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @ReactMethod
    public void logEvent(String name,ReadableMap json) {
      // Uses the instance held statically by MainActivity; if it is still null, the logEvent call
      // below throws and the catch only prints the error.
      FirebaseAnalytics firebaseAnalytics = MainActivity.sFirebaseAnalytics;
        JSONObject params = new JSONObject();
        try {
            // With a null map params stays empty and the event is logged without parameters.
            if(json != null) {
                // toHashMap delivers JS numbers as Double and nested arrays and maps as lists and
                // maps, which the JSONObject constructor wraps as JSONArray and JSONObject; the
                // type tests below rely on this.
                HashMap<String, Object> hash = json.toHashMap();
                params = new JSONObject(hash);
            }
            Bundle bundle = new Bundle();
            Iterator<String> iter = params.keys();
            while(iter.hasNext()){
                String key = iter.next();
                Object value = params.get(key);
                // Quantities become ints by truncation: a JS value 2.7 arrives as Double 2.7 and
                // is stored as 2. A quantity sent as a string fails the cast, so the catch runs
                // and no event is logged.
                if(key.equals("QUANTITY")||key.equals("Quantity"))
                {
                    bundle.putInt(key, ((Double) value).intValue());
                }else {
                    // Both spellings of the items key get a list of Bundles, one per array
                    // element, each holding that element's fields under the same keys.
                    if(key.equals("ITEMS") || key.equals("items")){
                        if(value instanceof JSONArray){
                            ArrayList<Bundle> bundleList=new ArrayList<Bundle>();
                            // Each element must be an object: getJSONObject throws for anything
                            // else, and the whole event is then dropped through the catch.
                            for(int i=0;i< ((JSONArray)value).length();i++){
                                Bundle itemBundle =new Bundle();
                                Iterator<String> itemKeys = ((JSONArray)value).getJSONObject(i).keys();
                                while(itemKeys.hasNext()) {
                                    String itemKey = itemKeys.next();
                                    Object itemValue = ((JSONArray)value).getJSONObject(i).get(itemKey);
                                    // Item quantities are truncated the same way as the top-level
                                    // one.
                                    if(itemKey.equals("QUANTITY")||itemKey.equals("Quantity"))
                                    {
                                        Double num = (Double) itemValue;
                                        itemBundle.putInt(itemKey, num.intValue());
                                    }else{
                                        // A field of any other type, such as a nested object,
                                        // matches none of these tests and is left out of the item
                                        // bundle.
                                        if(itemValue instanceof String)
                                            itemBundle.putString(itemKey, (String)itemValue);
                                        else if (itemValue instanceof Integer)
                                            itemBundle.putInt(itemKey, (Integer)itemValue);
                                        else if (itemValue instanceof Double)
                                            itemBundle.putDouble(itemKey, (Double)itemValue);
                                        else if (itemValue instanceof Boolean)
                                            itemBundle.putBoolean(itemKey, (Boolean)itemValue);
                                        else if (itemValue instanceof JSONArray)
                                            itemBundle.putStringArrayList(itemKey, toStringList((JSONArray)itemValue));
                                    }
                                }
                                bundleList.add(itemBundle);
                            }
                            // Stored as a parcelable list so the items reach Firebase as an array
                            // of bundles rather than as text.
                            bundle.putParcelableArrayList(key,bundleList);
                        } else {
                            bundle.putStringArrayList(key, (ArrayList<String>)value);
                        }
                    } else{
                        // Top-level values follow the same type dispatch as item fields; a nested
                        // object or a JSON null matches no branch and is skipped.
                        if(value instanceof String)
                        bundle.putString(key, (String)value);
                    else if (value instanceof Integer)
                        bundle.putInt(key, (Integer)value);
                    else if (value instanceof Double)
                        bundle.putDouble(key, (Double)value);
                    else if (value instanceof Boolean)
                        bundle.putBoolean(key, (Boolean)value);
                    else if (value instanceof JSONArray)
                        bundle.putStringArrayList(key, toStringList((JSONArray)value));
                    }
                }
            }
            // Reached only after every key has been converted, so an exception anywhere above
            // means nothing is logged for this event.
            firebaseAnalytics.logEvent(name,bundle);
        }catch (Exception e){
            System.out.println("JSONPARAMS ERROR--------------"+ e);
        }
    }

    /**
     * JS finds this module under this name, so the JS side must use the same string.
     */
    @Override
    public String getName() {
        return "DYReact";
    }

    @ReactMethod
    public void setUseEuropeanServer(boolean isUseEuropeanServer) {

        // Builds a fresh settings object each time, carrying only the European-server flag.
        DYCustomSettings customSettings = new DYCustomSettings();
		
        customSettings.useEuropeanServer(isUseEuropeanServer);
		
        DYApi.setCustomSettings(customSettings);


    }
    @ReactMethod
    public void setSecret(final String contextSecret, final Callback callback){

        // The guard in onEnd lets the JS callback fire at most once, which the bridge requires of
        // a Callback.
        DYApi.setContextAndSecret(mReactContext, contextSecret, new DYSetSecretResult() {
            @Override
            public void onEnd(DYExperimentsState state) {
                // Report only once, when the state ordinal reaches 2 or higher
                if (!setSecretCallback) {
                    // The ordinal goes to JS as a plain number, so the JS side depends on the
                    // order of the constants in DYExperimentsState.
                    int callFlag = state.ordinal();
                    if (callFlag >= 2) {
                        setSecretCallback=true;
                        callback.invoke(state.ordinal());
                    }
                }
            }
        });
    }
    /**
     * Shared by the whole module instance and never reset, so once one setSecret call has
     * reported, later calls send nothing back.
     */
    public boolean setSecretCallback=false;
    @ReactMethod
    public void loadBanner(String phoneId, final Promise promise){
        try {
            // JS receives the smart object data as its toString text; a null result throws here
            // and leads to reject.
            promise.resolve((DYApi.getInstance().getSmartObjectData(phoneId)).toString());
        }
        catch (Exception e){
            System.out.println("JSONPARAMS ERROR--------------"+ e);
            // Rejects with the exception text as the error code and "test" as the message.
            promise.reject("JSONPARAMS ERROR--------------"+ e,"test");
        }

    }
    @ReactMethod
    public void loadBannerArray(ReadableArray phoneIds, final Callback callback){
        try {
            JSONArray jsonArray= new JSONArray();

            // Results keep the input order, so index i of the reply matches phoneIds[i]; an
            // element that is not a string makes getString throw.
            for (int i=0;i<phoneIds.size();i++) {
                String phoneId = phoneIds.getString(i);
                Object data = DYApi.getInstance().getSmartObjectData(phoneId);
                jsonArray.put(data);
            }
            // Sent as one JSON string; an empty phoneIds gives "[]".
            callback.invoke(jsonArray.toString());
        }
        catch (Exception e){
            // On failure the callback gets "ERROR".
            System.out.println("JSONPARAMS ERROR--------------"+ e);
            callback.invoke("ERROR");
        }

    }
    @ReactMethod
    public void getSmartVariable(String key, String defaultValue, Callback callback) {
        // The key is sent back with the value so JS can tell which variable a reply belongs to.
        callback.invoke(key, DYApi.getInstance().getSmartVariable(key, defaultValue));
    }
    @ReactMethod
    public void identifyUser(ReadableMap json, Callback callback) {
        // When user data is given the callback is never invoked; only the null case gets a reply.
        if(json != null) {
            HashMap<String, Object> hash = json.toHashMap();
            JSONObject params = new JSONObject(hash);
            DYUserData userData = new DYUserData(params);
            DYApi.getInstance().identifyUser(userData);
        } else {
            callback.invoke("No user data supplied");
        }

    }
    @ReactMethod
    public void trackRecomItemClick(String zoneId, String productId){
        DYApi.getInstance().trackRecomItemClick(zoneId, productId);
    }
    @ReactMethod
    public void trackRecomItemRealImpression(String zoneId, ReadableArray productIds){
        // Every element must be a string: toArray into a String[] throws ArrayStoreException for a
        // number or a map.
        ArrayList<Object> asList =
               productIds.toArrayList();
        String[] prodArray = asList.toArray(new String[0]);
        DYApi.getInstance().trackRecomItemRealImpression(zoneId, prodArray);

    }
    /**
     * On null input the callback is invoked with "ERROR" and null is returned; callers then stop.
     */
    private DYPageContext convertReadableMapToDYContext(ReadableMap json, Callback callback) {
        DYPageContext DYContext = null;
        if(json != null) {
            HashMap<String, Object> hash = json.toHashMap();
            JSONObject params = new JSONObject(hash);
            DYContext = new DYPageContext(params);
        } else {
            callback.invoke("ERROR");
        }
        return DYContext;

    }
    @ReactMethod
    public void sendRecommendationRequest(String zoneId, ReadableMap context, final Callback callback){
        //convert readableMap to a DYPageContext.

        DYPageContext DYContext = convertReadableMapToDYContext(context, callback);
        // The helper has already invoked the callback with "ERROR", so returning without another
        // call keeps it to the single invocation the bridge allows.
        if (DYContext == null) {
            return;
        }

        DYApi.getInstance().sendRecommendationsRequest(zoneId, DYContext, new DYRecommendationListenerItf() {
            @Override
            public void onRecommendationResult (JSONArray recommendations, String widgetId) {
                try {
                    // Converting gives JS a real array of objects instead of a JSON string.
                    WritableArray converted = DYReact.convertJsonToArray(recommendations);
                    callback.invoke(converted, widgetId);
                }catch (JSONException e) {
                    // If conversion fails JS still gets the widget id, with null in place of the
                    // array.
                    callback.invoke(null, widgetId);
                }
            }
        });
    }
    @ReactMethod
    public void pageView(String pageType, ReadableMap context, final Callback callback){
        DYPageContext DYContext = null;
        // An exception here is only printed, and the callback is then never invoked.
        try {

            DYContext = convertReadableMapToDYContext(context, callback);
            if (DYContext == null) {
                return;
            }

            // The name DYApi reports in onEnd is passed straight to JS.
            DYApi.getInstance().trackPageView(pageType, DYContext, new DYTrackResult() {
                @Override
                public void onEnd(String name) {
                    callback.invoke(name);
                }
            });
        }catch (Exception e){
            System.out.println("JSONPARAMS ERROR--------------"+ e);
        }
    }
    @ReactMethod
    public void setEvaluator(String evaluatorName, ReadableArray value, boolean isActive, final Callback callback) {

        // A null ReadableArray sends null to DYApi rather than an empty array.
        JSONArray arrayValues = null;
        if(value != null) {
            ArrayList<Object> arrayList = value.toArrayList();
            arrayValues = new JSONArray(arrayList);
        }
        DYApi.getInstance().setEvaluator( evaluatorName,  arrayValues,  isActive, new DYEvaluatorSet() {
            @Override
            public void onEvaluatorSet (String name, JSONArray values, boolean active) {
                WritableArray converted = null;
                try {
                    // JS receives the name, values and active flag that DYApi reports back, with
                    // the values rebuilt as a bridge array.
                    converted = DYReact.convertJsonToArray(values);
                    callback.invoke(name, converted, active);

                }catch (JSONException e) {
                }


            }
        });
    }
    @ReactMethod
    public void trackEvent(String eventType, ReadableMap context,  final Callback callback) {
        try {
            // Stays null when no context map is given, and DYApi then receives null.
            JSONObject params = null;
            if (context != null) {
                HashMap<String, Object> hash = context.toHashMap();
                params = new JSONObject(hash);
            }

            DYApi.getInstance().trackEvent(eventType, params, new DYTrackResult() {
                @Override
                public void onEnd(String name) {
                    callback.invoke(name);
                }
            });
        }catch (Exception e){
            System.out.println("JSONPARAMS ERROR--------------"+ e);
        }
    }
    /**
     * The array's elements as strings, for a Bundle's string list.
     */
    private static ArrayList<String> toStringList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // getString turns non-string elements into text: a JS number 3 arrives as Double 3.0
            // and becomes "3.0".
            list.add(jsonArray.getString(i));
        }
        return list;
    }
    /**
     * Walks the object recursively, handing arrays to convertJsonToArray; JSONObject is tested
     * first so nested objects keep their structure instead of becoming text.
     */
    public static WritableMap convertJsonToMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();

        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof String)  {
                map.putString(key, (String) value);
            } else {
                // Any other value is sent as its text: a Long 5000000000 becomes "5000000000" and
                // JSONObject.NULL becomes "null".
                map.putString(key, value.toString());
            }
        }
        return map;
    }
    /**
     * Array counterpart of convertJsonToMap that keeps element order; the two call each other to
     * handle nesting at any depth.
     */
    public static WritableArray convertJsonToArray(JSONArray jsonArray) throws JSONException {
        WritableArray array = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Double) {
                array.pushDouble((Double) value);
            } else if (value instanceof String)  {
                array.pushString((String) value);
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }

}
