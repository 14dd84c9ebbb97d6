/*
 * Static entry point of the SDK. Every public call checks inputs, logs through DYLogger, and
 * forwards to one shared DYEngine. setContextAndSecret must run first: it builds the single DYApi
 * instance, and through it the engine, and switches sections when the stored secret differs from
 * the new one. Most calls do nothing and return false or null while the engine reports it is not
 * initialized. The callback variants run their synchronous counterpart on the engine's API
 * executor and hand the result to the callback. Overloads of sendRecommendationsRequest and
 * setEvaluator fill in defaults and funnel into one full method each.
 */
package com.weldevex.dyapi;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYJsonArrayResult;
import com.weldevex.dyapi.DYApiResults.DYJsonObjectResult;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dypush.DYPushNotifHandler;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.engine.DYCustomSettings;
import com.weldevex.engine.DYEngine;
import com.weldevex.engine.DYPageContext;
import com.weldevex.engine.DYProductActivityDataListener;
import com.weldevex.engine.DYRecommendationListenerItf;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.userdata.DYInnerUserDataGetterItf;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYApi {

    /**
     * Set once by setContextAndSecret and never cleared. mEngine is static, so every instance
     * method reaches the same engine.
     */
    public static DYApi sDYApi;
    static public DYEngine mEngine;

    //region private functions
    //----------------------------------------------------------------------------------------------

    public DYApi(Context context, String secret, String previousSecret, DYSetSecretResult setContextAndSecretResult) {
        // If an instance already exists, the constructor returns without building an engine, so
        // mEngine keeps its current value.
        if (sDYApi != null)
            return;

        mEngine = new DYEngine(context, secret, previousSecret, setContextAndSecretResult);
        DYLogger.d("init ended, DYTime: ", DYLogger.getTimeSinceStartImMillis());
        DYLogger.developer("DYApi initialized");
    }
    /**
     * Returns true only when the request was handed to the engine. The call is logged either way.
     * Overloads pass -1 for pageNumber and pageSize when none are given.
     */
    private boolean sendRecommendationsRequest(String recommendationName, DYPageContext context, ArrayList<DYRcomFilter>  dyRcomFilters, int pageNumber, int pageSize, boolean itemsIdOnly, JSONArray excludedIds, DYRecommendationListenerItf listener) {
        boolean result = false;

        // The page context must exist and must supply a non-null JSON context; otherwise nothing
        // is sent and the result stays false.
        if (mEngine.initialized() && context != null) {
            JSONObject ctx = context.getContext();
            if (recommendationName != null && ctx != null) {
                mEngine.getRecommendations(recommendationName, ctx, dyRcomFilters, itemsIdOnly, listener, pageNumber, pageSize, excludedIds);
                result = true;
            }
        }

        // Logged in every case, including requests that were rejected.
        DYLogger.developer("DYApi sendRecommendationsRequest called with: ", recommendationName, ", context: ", context, ", pageNumber: ", pageNumber, ", pageSize: ", pageSize);

        return result;
    }
    //----------------------------------------------------------------------------------------------
    //endregion private function

    //region Visible functions
    //----------------------------------------------------------------------------------------------
    static public DYApi setContextAndSecret(Context context, String secret) {
        return setContextAndSecret(context, secret, null);
    }

    static public DYApi setContextAndSecret(Context context, String secret, DYSetSecretResult setContextAndSecretResult) {
        // The stored secret is read before the first instance is built, so it reflects the value
        // kept from an earlier run, not the one passed in now.
        String previousSecret = DYEngine.getSecret(context);
        if (sDYApi == null) {
            DYLogger.developer("DYApi start initializing");
            sDYApi = new DYApi(context, secret, previousSecret, setContextAndSecretResult);
        }

        // A null previous secret, as on a first run, or one equal to the new secret leaves the
        // sections alone. A different stored secret triggers switchSections, even on the same call
        // that just created the instance.
        if ((previousSecret != null) && !secret.equals(previousSecret)) {
            mEngine.switchSections(secret, setContextAndSecretResult);
        }

        return sDYApi;
    }

    /**
     * Returns null until setContextAndSecret has been called.
     */
    static public DYApi getInstance() {
        return sDYApi;
    }

    public boolean trackEvent(String event, JSONObject data) {
        return trackEvent(event, data, null);
    }

    public boolean trackEvent(String event, JSONObject data, DYTrackResult resultCallback) {

        String eventName;
        if (event != null) {
            try {
                // The UTF-8 bytes are decoded again as ISO-8859-1, giving one char per byte. ASCII
                // names come out unchanged, while "é" (bytes C3 A9) becomes the two chars "Ã©".
                eventName = new String(event.getBytes(Charset.forName("UTF-8")), "ISO8859-1");
            } catch (Exception ignore) {
                eventName = event;
            }
        } else
            eventName = null;


        DYLogger.developer("DYApi trackEvent called with eventName: ", eventName, " and properties: ", data);
        // The boolean is whatever the engine reports. A null event reaches the engine as null.
        return mEngine.onTrackEvent(eventName, data, resultCallback);
    }

    public boolean getProductActivityData(JSONArray itemsIDs, JSONArray timeframe, String includeProductInterest, boolean includeProductData, DYProductActivityDataListener listener) {
        boolean result = false;

        // A null or empty item id array returns false without contacting the engine.
        if (mEngine.initialized() && itemsIDs != null && itemsIDs.length() > 0) {
            mEngine.getProductActivityData(itemsIDs, timeframe, includeProductInterest, includeProductData, listener);
            result = true;
        }

        return result;
    }

    public void loadSmartObject(WebView webView, String smartObjectID, String data) {
        loadSmartObject(webView, smartObjectID, data, null);
    }

    /**
     * When the engine is not initialized, nothing happens: nothing is logged and this method does
     * not call the result listener.
     */
    public void loadSmartObject(WebView webView, String smartObjectID, String data, DYLoadSmartObjectResult resultListener) {
        if (mEngine.initialized()) {
            mEngine.loadSmartObject(smartObjectID, webView, data, resultListener);
            DYLogger.developer("DYApi loadSmartObject called with: ", smartObjectID);
        }
    }

    public void loadSmartObject(ImageView imageView, String smartObjectID, String data) {
        loadSmartObject(imageView, smartObjectID, data, null);
    }

    public void loadSmartObject(ImageView imageView, String smartObjectID, String data, DYLoadSmartObjectResult resultListener) {
        if (mEngine.initialized()) {
            mEngine.loadSmartObject(smartObjectID, imageView, data, resultListener);
            DYLogger.developer("DYApi loadSmartObject called with: ", smartObjectID);
        }
    }

    public boolean identifyUser(DYUserData dyUserData) {
        DYLogger.developer("DYApi identifyUser called with: ", dyUserData);

        boolean result = false;
        if (mEngine.initialized()) {
            // Returns the engine's result, or false before initialization. The call is logged
            // first in both cases.
            result = mEngine.setUserData(dyUserData);
        }

        return result;
    }

    public boolean subscribeToPushNotifications() {
        if (mEngine.initialized()) {
            // Subscribing and unsubscribing share one engine call; the flag selects the direction.
            return mEngine.subscribeToPushNotification(true);
        } else {
            return false;
        }
    }

    public boolean unSubscribeFromPushNotifications() {
        if (mEngine.initialized()) {
            return mEngine.subscribeToPushNotification(false);
        } else {
            return false;
        }
    }

    public boolean setPushNotificationId(String notificationId) {
        boolean result = false;

        // A null id is rejected. True only means the id was handed to the engine.
        if (mEngine.initialized() && notificationId != null) {
            mEngine.setPushNotificationId(notificationId);
            result = true;
        }

        return result;
    }

    /**
     * Static, so it works from a notification handler before any instance exists.
     */
    public static void trackNotificationClick(Bundle data, Context context) {
        if (null == data) {
            return;
        }
        // Bundle.getInt returns 0 when the key is missing, so the cancel step is skipped for
        // bundles without a positive id.
        int dyNotificationId = data.getInt("dyNotificationId");
        if (null != context && dyNotificationId > 0) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != manager) {
                manager.cancel(dyNotificationId);
            }
        }

        // The click report is sent even when no context was given or no notification was
        // cancelled, as long as data can be extracted from the bundle.
        JSONObject rep = DYPushNotifHandler.extractDataForClickReport(data);
        if (null != rep) {
            DYPushNotifHandler.sendReport(rep);
        }
    }

    public void enableDeveloperLogs(boolean show) {
        DYLogger.setShowDeveloperLogs(show);
    }

    public boolean trackRecomItemRealImpression(String recommendationName, String[] itemsId) {
        boolean result = false;

        // Both the recommendation name and the item ids must be non-null. The engine's answer
        // becomes the result.
        if (mEngine.initialized() && recommendationName != null && itemsId != null) {
            result = mEngine.trackRcomRealImpression(recommendationName, itemsId);
        }

        DYLogger.developer("DYApi trackRecomItemRealImpression called with: ", recommendationName, ", itemsId: ", itemsId);

        return result;
    }

    public boolean trackRecomItemClick(String recommendationName, String itemId) {
        boolean result = false;

        if (mEngine.initialized() && recommendationName != null && itemId != null) {
            result = mEngine.trackRcomClick(recommendationName, itemId);
        }

        DYLogger.developer("DYApi trackRecomItemClick called with: ", recommendationName, ", itemId: ", itemId);

        return result;
    }

    public boolean trackPageView(String pageType, DYPageContext context) {
        return trackPageView(pageType, context, null);
    }

    public boolean trackPageView(String pageType, DYPageContext context, DYTrackResult resultCallback) {
        String uniqueID;
        // pageType gets the same UTF-8 to ISO-8859-1 byte re-decoding as trackEvent before it is
        // used as the unique id.
        if (pageType != null) {
            try {
                uniqueID = new String(pageType.getBytes(Charset.forName("UTF-8")), "ISO8859-1");
            } catch (Exception ignore) {
                uniqueID = pageType;
            }
        } else
            uniqueID = null;

        DYLogger.developer("DYApi trackPageView called with uniqueID: ", uniqueID, " and context: ", context);

        // Short-circuits: the engine is called only when it is initialized.
        return mEngine.initialized() && mEngine.onTrackPageView(uniqueID, context, resultCallback);
    }

    public void trackSmartObjectImpression(String smartObjectID) {
        DYLogger.developer("DYApi trackSmartObjectImpression called with: ", smartObjectID);
        mEngine.trackSmartObject(smartObjectID, "imp");
    }

    public void trackSmartObjectClick(String smartObjectID) {
        DYLogger.developer("DYApi trackSmartObjectClick called with: ", smartObjectID);
        mEngine.trackSmartObject(smartObjectID, "c");
    }


    public String getDYId() {
        String usr = null;
        // Reads the user id straight from the user-data handler, not from the engine. Returns null
        // when there is no inner user data.
        DYInnerUserDataGetterItf userData = DYUserDataHandler.getInnerUserData();

        if (userData != null) {
            usr = userData.getUserID();
        }

        return usr;
    }

    public void getDYId(final DYStringParamHandler  callback) {
        // Runs the synchronous getDYId on the engine's API executor. A null callback means the
        // task does nothing.
        DYRunnable dyEngineExecutorTask = new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (callback != null) {
                    callback.onEnd(getDYId());
                }
            }
        };

        mEngine.runOnDYAPIExecutor(dyEngineExecutorTask);
    }

    public boolean setEvaluator(String name, JSONArray params, boolean saveBetweenSessions) {
        return setEvaluator(name, params, saveBetweenSessions, (DYEvaluatorSet)null);
    }

    public boolean setEvaluator(final String name, final JSONArray  params, final boolean saveBetweenSessions, final Runnable completionHandler) {
        // Adapts a plain Runnable to DYEvaluatorSet and ignores the callback's arguments. A null
        // handler passes null through, so no completion callback is registered.
        return setEvaluator(name, params, saveBetweenSessions, completionHandler != null ? new DYEvaluatorSet() {
            @Override
            public void onEvaluatorSet(String name, JSONArray params, boolean saveBetweenSessions) {
                completionHandler.run();
            }
        } : null);
    }

    public boolean setEvaluator(String name, JSONArray params, boolean saveBetweenSessions, DYEvaluatorSet evaluatorSet) {
        boolean result = false;

        // A null name is rejected. True only means the request was handed to the engine, not that
        // it finished; completion is reported through evaluatorSet.
        if (mEngine.initialized() && name != null) {
            mEngine.setEvaluator(name, params, saveBetweenSessions, evaluatorSet);
            result = true;
        }

        DYLogger.developer("DYApi setEvaluator called with: ", name, ", params: ", params, ", saveBetweenSessions: ", saveBetweenSessions);

        return result;
    }

    public Object getSmartVariable(String name, Object defaultValue) {
        // Before initialization the caller's default comes back unchanged. Afterwards the engine
        // decides, and it is given the default.
        Object result = defaultValue;

        if (mEngine.initialized()) {
            result = mEngine.getSmartVariableValue(name, defaultValue);
        }

        DYLogger.developer("DYApi getSmartVariable called with: ", name, " result is: ", result, " defaultValue: ", defaultValue);

        return result;
    }

    public void getSmartVariable(final String name, final DYObjectResult result) {
        DYRunnable dyEngineExecutorTask = new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (result != null) {
                    // The asynchronous form always passes a null default, so the callback gets
                    // null when there is no value or the engine is not initialized.
                    result.onEnd(getSmartVariable(name, (Object) null));
                }
            }
        };

        mEngine.runOnDYAPIExecutor(dyEngineExecutorTask);
    }

    public JSONObject getUserAffinityProfile(boolean isNormalized) {
        DYLogger.developer("DYApi getUserAffinity called");

        JSONObject result = null;
        if (mEngine.initialized()) {
            result = mEngine.getUserAffinityProfile(isNormalized);
        }

        return result;
    }

    public void getUserAffinityProfile(final boolean isNormalized, final DYJsonObjectResult result) {
        DYRunnable dyEngineExecutorTask = new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (result != null) {
                    // Computed on the engine executor. The callback gets null if the engine is not
                    // initialized.
                    result.onEnd(getUserAffinityProfile(isNormalized));
                }
            }
        };

        mEngine.runOnDYAPIExecutor(dyEngineExecutorTask);
    }

    public JSONArray getUserAudiences() {
        DYLogger.developer("DYApi getUserAudiences called");

        JSONArray result = null;
        if (mEngine.initialized()) {
            result = mEngine.getUserAudiences();
        }

        return result;
    }

    public void getUserAudiences(final DYJsonArrayResult result) {
        DYRunnable dyEngineExecutorTask = new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (result != null) {
                    // Same pattern as the other callback variants: the synchronous getter runs on
                    // the executor and its value, possibly null, is passed on.
                    result.onEnd(getUserAudiences());
                }
            }
        };

        mEngine.runOnDYAPIExecutor(dyEngineExecutorTask);
    }

    public JSONObject getSmartObjectData(String smartObjectId) {
        // Null before initialization; otherwise whatever the engine returns for the id.
        return mEngine.initialized() ? mEngine.getSmartObjectData(smartObjectId) : null;
    }

    public void getSmartObjectData(final String smartObjectID, final DYJsonObjectResult  result) {
        DYRunnable dyEngineExecutorTask = new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                if (result != null) {
                    // The lookup runs on the engine's API executor, not on the caller's thread.
                    result.onEnd(getSmartObjectData(smartObjectID));
                }
            }
        };

        mEngine.runOnDYAPIExecutor(dyEngineExecutorTask);
    }

    public boolean setRecommendationAffinities(JSONObject affinities) {
        boolean result = false;
        // Null affinities are rejected. The call is logged whether or not it reached the engine.
        if (mEngine.initialized() && affinities != null) {
            result = mEngine.setAffinities(affinities);
        }
        DYLogger.developer("DYApi setRecommendationAffinities called with: ", affinities);
        return result;
    }

    public void setListener(DYListenerItf listener) {
        // Only the listener's class name is logged. The listener is dropped if the engine is not
        // initialized yet.
        DYLogger.developer("DYApi setListener called with listener: ",listener != null ? listener.getClass().toString() : "null");
        if (mEngine.initialized()) {
            mEngine.onListenerSet(listener);
        }
    }

    /**
     * Static and forwarded directly to DYEngine, so it can run before setContextAndSecret.
     */
    static public void setCustomSettings(DYCustomSettings customSettings) {
        DYEngine.setCustomSettings(customSettings);
    }

    public boolean consentOptIn() {
        if (mEngine.initialized()) {
            // True means only that the opt-in was passed to the engine; the engine call returns
            // nothing here.
            mEngine.consentOpt(true);
            return true;
        } else {
            return false;
        }
    }

    public boolean consentOptOut() {
        if (mEngine.initialized()) {
            // Mirrors consentOptIn with false: true means only that the engine was told.
            mEngine.consentOpt(false);
            return true;
        } else {
            return false;
        }
    }

    public boolean  sendRecommendationsRequest(final String recommendationName, DYPageContext context, ArrayList<DYRcomFilter> dyRcomFilters, DYRecommendationListenerItf listener) {
        // Overloads with no paging pass -1 for both pageNumber and pageSize, and null for the
        // excluded ids.
        return sendRecommendationsRequest(recommendationName, context, dyRcomFilters, -1, -1, false, null, listener);
    }

    public boolean sendRecommendationsRequest(String recommendationName, DYPageContext context, DYRcomFilter dyRcomFilter, int pageNumber, int pageSize, DYRecommendationListenerItf listener) {
        // A single filter is wrapped in a one-element list. A null filter stays null rather than
        // becoming a list holding null.
        return sendRecommendationsRequest(recommendationName, context, dyRcomFilter == null ? null : new ArrayList<>(Arrays.asList(dyRcomFilter)), pageNumber, pageSize, false, null, listener);
    }

    public boolean sendRecommendationsRequest(String recommendationName, DYPageContext context, boolean itemsIdOnly, DYRecommendationListenerItf listener, int pageNumber, int pageSize) {
        // Note the different parameter order: the listener comes before the paging values here. No
        // filters and no excluded ids are sent.
        return sendRecommendationsRequest(recommendationName, context, null, pageNumber, pageSize, itemsIdOnly, null, listener);
    }

    public boolean sendRecommendationsRequest(String recommendationName, DYPageContext context, JSONArray excludedItemsIds, DYRecommendationListenerItf listener) {
        // Sends excluded ids with no filters, no paging (-1, -1) and full item data.
        return sendRecommendationsRequest(recommendationName, context, null, -1, -1, false, excludedItemsIds, listener);
    }

    public boolean sendRecommendationsRequest(final String recommendationName, DYPageContext context, boolean itemsIdOnly, DYRecommendationListenerItf listener) {
        return sendRecommendationsRequest(recommendationName, context, null, -1, -1, itemsIdOnly, null, listener);
    }

    public boolean sendRecommendationsRequest(final String recommendationName, DYPageContext context, DYRecommendationListenerItf listener) {
        return sendRecommendationsRequest(recommendationName, context, null, -1, -1, false, null, listener);
    }
    //----------------------------------------------------------------------------------------------
    //endregion visible functions
}
