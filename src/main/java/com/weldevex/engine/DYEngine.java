/*
 * Central entry point of the SDK. Public API calls are checked against the opt-out consent state
 * and, when accepted, wrapped as event messages that go to the shared static dispatcher on one of
 * two single-thread pausable executors. The constructor either builds the handler set from scratch
 * or, when an initialized engine receives a different secret, shuts handlers down, wipes cached
 * files and selected preferences, and registers new handlers that keep the current user ID. Both
 * paths register handlers first, then dispatch DY_INIT_CALLED and start the dispatcher. The engine
 * registers itself as a handler and resumes both executors when DY_ON_EXPERIMENTS_READY arrives.
 * Handler references and the initialized flag are static and shared by every instance.
 */
package com.weldevex.engine;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;
import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;
import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyapi.DYApiResults.DYTrackResult;
import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyjshandler.DYJSStorageUtils;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.preferences.DYPreferencesHelper;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.threads.PausableExecutorService;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYDelegetaSetEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYLoadSmartObjectMsg;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYPushNotifDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetAffinitiesMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.gestures.DYGestureHandler;
import com.weldevex.http.DYAsyncHttpRequest;
import com.weldevex.http.messages.DYMsgQueueHandler;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.weldevex.listener.DYListenerHandler;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.location.DYLocationHandler;
import com.weldevex.mobilebridge.DYMobileBridgeHandler;
import com.weldevex.settings.DYSettingsDefaults;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.smartaction.DYSmartActionHandler;
import com.weldevex.smartobject.DYSmartObjectHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYInitState;
import com.weldevex.state.DYOptConsent;
import com.weldevex.state.DYRecommendationHolder;
import com.weldevex.state.DYState;
import com.weldevex.state.DYStateHandler;
import com.weldevex.statistics.DYStatisticsMgr;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.userdata.DYInnerUserDataGetterItf;
import com.weldevex.userdata.DYUserDataHandler;
import com.weldevex.userdata.external.DYUserData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The class is public and please try not to change the signature!
 */
public class DYEngine extends DYAbstractEventsDispatcher {

    /**
     * Held weakly so the engine does not keep the Context alive; getContext, the location handler
     * and the notification calls receive null once it has been collected.
     */
    public static WeakReference<Context> sContext;
    /**
     * Single dispatcher shared by every engine instance; all handlers register here and every API
     * message goes through its onEvent.
     */
    public static DYEventsDispatcher sDispatcher = new DYEventsDispatcher();
    /**
     * Handler references are static so that static methods such as updateGlobalSettings can reach
     * them; they stay null until the first registerHandlers and are replaced on each section
     * switch.
     */
    public static DYListenerHandler mListenerHandler = null;
    public static DYSettingsHandler mSettingsHandler = null;
    public static DYStateHandler mStateHandler = null;
    public static DYUserDataHandler mUserDataHandler = null;
    public static DYJSHandler mJSHandler = null;
    public static DYMsgQueueHandler mMsgQueueHandler = null;
    public static DYMobileBridgeHandler mMobileBridgeHandler = null;
    public static DYGestureHandler mGestureHandler = null;
    public static DYSmartObjectHandler mSmartObjectHandler = null;
    public static DYSmartActionHandler mSmartActionHandler = null;

    /**
     * Set true only after build or switchSections finishes without throwing; resetHandlers reads
     * it to decide whether there are handlers to shut down, and setCustomSettings to decide
     * whether to apply settings at once.
     */
    public static boolean mInitialized = false;
    /**
     * Kept across section switches and reapplied by switchSections; null when no custom settings
     * were supplied.
     */
    public static DYCustomSettings mCustomSettings = null;
    /**
     * Runs the setUserData tasks; resumed together with the API executor in onEvent.
     */
    public static PausableExecutorService sDYEngineExecutor;
    /**
     * Runs nearly every public API call, through runOnDYAPIExecutor.
     */
    public static PausableExecutorService sDYAPIExecutor;

    static {
        // Each executor gets one thread, so its tasks run one at a time in the order they were
        // scheduled.
        sDYEngineExecutor = new PausableExecutorService(1, new DYThreadFactory("DYEngineExecutor"), true);
        sDYAPIExecutor = new PausableExecutorService(1, new DYThreadFactory("DYAPIs"), true);
    }

    /**
     * Goes to switchSections only when an engine is already initialized and the secret differs
     * from a non-null previous secret; a first start, a null previousSecret or an unchanged secret
     * all go through build, which registers a new set of handlers.
     */
    public DYEngine(Context context, String secret, String previousSecret, DYSetSecretResult completionHandler) {
        // Stored before building because registerHandlers and the notification channel setup read
        // it.
        sContext = new WeakReference<>(context);

        // Print some init info
        DYLogger.w("*** DYApi Ver ", DYSettingsDefaults.SDK_VERSION, " initiated ***");

        // Build with secret params
        if(previousSecret != null && !secret.equals(previousSecret) && mInitialized) {
            switchSections(secret, completionHandler);
        }else {
            build(secret, completionHandler);
        }
    }

    /**
     * Registers handlers, applies custom server settings and the notification channel, then marks
     * the engine initialized. If any step throws, it dispatches a state change carrying
     * INIT_FAILED instead, but still sends DY_INIT_CALLED and starts the dispatcher, so the
     * completion handler is passed on in both cases.
     */
    private void build(String secret, DYSetSecretResult completionHandler) {
        try {
            // Register and build handlers
            registerHandlers(secret, null);
            DYLogger.w("finished creating handlers");

            // Update custom/static params
            updateGlobalSettings(mCustomSettings);
            // Runs after the settings update and before the flag is set, so the channel name from
            // mCustomSettings is used, with the fixed default label when none is given.
            registerNotificationChannel();

            // Reached only if nothing above threw, so a failed build leaves the flag false.
            mInitialized = true;
        } catch (Throwable t) {
            DYLogger.sendErrorLogMsg(t, "Engine init failed");
            DYLogger.e(t, "DYEngine failed to start");
            DYState state = new DYState();
            state.setInitState(DYInitState.INIT_FAILED);
            // A new DYState with only the init state set is sent with an empty JSON payload so
            // that listeners learn the start failed.
            sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(state, DYStateChangedMsg.DYStateEnum.INIT_STATE, new JSONObject())));
        }

        // From here on it is a go for the handlers to process events
        sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_INIT_CALLED, new DYInitEventMsg(completionHandler)));
        // Reached on both the success and failure paths, so the dispatcher runs even when handler
        // creation stopped part way.
        sDispatcher.startWorking();
    }

    /**
     * Registers every handler on the shared dispatcher and keeps the named ones in the static
     * fields. userId is null on a first build and the current user id on a section switch. The
     * engine registers itself last so it receives DY_ON_EXPERIMENTS_READY, and the secret is
     * written to preferences so getSecret can fall back to it.
     */
    private void registerHandlers(String secret, String userId) {
        // Create the listener handler, keeping an already set listener
        createListenerHandler();
        // The listener handler is registered before the others.
        sDispatcher.register(mListenerHandler);

        // Register handlers
        sDispatcher.register((mSettingsHandler = new DYSettingsHandler()));
        sDispatcher.register((mStateHandler = new DYStateHandler()));
        sDispatcher.register((mUserDataHandler = new DYUserDataHandler(secret, userId)));
        // The JS handler comes from a singleton, so the same instance is registered again after a
        // switch, while the other handlers are new objects.
        sDispatcher.register((mJSHandler = DYJSHandler.getInstance()));
        sDispatcher.register((mMsgQueueHandler = new DYMsgQueueHandler()));
        sDispatcher.register((mMobileBridgeHandler = new DYMobileBridgeHandler()));
        // Location, statistics and UI utility handlers are not kept in fields, so nothing in this
        // class can reach them after registration.
        sDispatcher.register(new DYLocationHandler(sContext.get()));
        sDispatcher.register(new DYStatisticsMgr());
        sDispatcher.register((mGestureHandler = new DYGestureHandler()));
        sDispatcher.register((mSmartObjectHandler = new DYSmartObjectHandler()));
        sDispatcher.register((mSmartActionHandler = new DYSmartActionHandler()));
        sDispatcher.register(DYUIUtils.getInstance());

        sDispatcher.register(this);
        setSecretToPref(secret);
    }

    /**
     * Prefers the secret held by the inner user data and falls back to the stored preference when
     * getInnerUserData returns null.
     */
    public static String getSecret(Context context){
        DYInnerUserDataGetterItf innerUserData = DYUserDataHandler.getInnerUserData();
        if(innerUserData != null)
            return innerUserData.getSecret();

        return new DYPreferencesHelper(context).getSecret();
    }

    /**
     * Uses a preferences helper built without a Context, unlike getSecret, which passes one.
     */
    public static void setSecretToPref(String secret){
        DYPreferencesHelper dyPreferencesHelper = new DYPreferencesHelper();
        dyPreferencesHelper.setSecret(secret);
    }

    /**
     * Same lookup order as getSecret: inner user data first, then the stored preference;
     * switchSections uses it to carry the user over to the new section.
     */
    public static String getUserId(){
        DYInnerUserDataGetterItf innerUserData = DYUserDataHandler.getInnerUserData();
        if(innerUserData != null) {
            return innerUserData.getUserID();
        }

        DYPreferencesHelper dyPreferencesHelper = new DYPreferencesHelper();
        return dyPreferencesHelper.getUserId();
    }

    /**
     * Writes the value that getUserId reads when no inner user data is present.
     */
    public static void setUserIdToPref(String userId){
        DYPreferencesHelper dyPreferencesHelper = new DYPreferencesHelper();
        dyPreferencesHelper.setUserId(userId);
    }

    public static Context getContext() {
        return sContext.get();
    }

    public static DYEventsDispatcher getDispatcher() {
        return sDispatcher;
    }

    /**
     * Always stores the settings for the next build or switch. When the engine is already
     * initialized it also updates the notification channel and server hosts right away; otherwise
     * build applies them later.
     */
    public static void setCustomSettings(DYCustomSettings customSettings) {
        mCustomSettings = customSettings;

        if(mInitialized){
            DYEngine.updateNotificationChannel(mCustomSettings);
            updateGlobalSettings(mCustomSettings);
        }
    }

    // Update server params according to settings
    public static void updateGlobalSettings(DYCustomSettings customSettings) {
        // Set urls according to new server type
        if(customSettings != null) {
            // SERVER_NOT_SETED leaves the current hosts unchanged, the other two cases overwrite
            // both the REST host and the mobile connector host and its port, and any unmatched
            // value also changes nothing. mSettingsHandler must already exist, which
            // registerHandlers ensures before build calls this.
            int serverType = customSettings.getServerType();

            switch(serverType){
                case DYCustomSettings.SERVER_NOT_SETED:
                    break;
                case DYCustomSettings.USE_EU_SERVER:
                    mSettingsHandler.updateRestHost("rest-eu.weldevex.com");
                    mSettingsHandler.updateMobileConnectorHost("mobile-connector-eu.weldevex.com", 54040);
                    break;
                case DYCustomSettings.USE_OTHER_SERVER:
                    mSettingsHandler.updateRestHost("rest.weldevex.com");
                    mSettingsHandler.updateMobileConnectorHost("mobile-connector.weldevex.com", 54040);
                    break;
            }
        }
    }

    /**
     * Always registers a channel. With custom settings it uses their name, defaulting to the fixed
     * label when the name is null, and their description, which may be null. Without settings it
     * uses the label and no description.
     */
    public static void registerNotificationChannel(){
        if(mCustomSettings != null) {
            String notifChannelName = mCustomSettings.getNotifChannelName();
            notifChannelName = notifChannelName != null ? notifChannelName : "Personalized Notification";
            String notifChannelDescription = mCustomSettings.getNotifChannelDescription();
            DYNotificationHandler.registerNotificationChannel(notifChannelName, notifChannelDescription, sContext.get());
        }else {
            DYNotificationHandler.registerNotificationChannel("Personalized Notification", null, sContext.get());
        }
    }

    /**
     * Unlike registerNotificationChannel, does nothing unless a custom channel name is set, so a
     * null name keeps the existing channel values.
     */
    public static void updateNotificationChannel(DYCustomSettings customSettings){
        // notif channel
        if(customSettings != null) {
            String notifChannelName = customSettings.getNotifChannelName();
            if (notifChannelName != null) {
                DYNotificationHandler.updateNotificationChannelVars(notifChannelName, customSettings.getNotifChannelDescription(), sContext.get());
            }
        }
    }

    public boolean initialized() {
        return mInitialized;
    }

    public void onListenerSet(DYListenerItf listener) {
        // Sent straight to the dispatcher instead of through an executor.
        sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_LISTENER_SET, new DYDelegetaSetEventMsg(listener)));
    }

    /**
     * Rejects a null or empty event name and any call made while consent is opted out. A rejected
     * call reports back at once through the completion handler with the given name, and an
     * accepted one is queued on the API executor. For example, an empty name with a handler
     * returns false and calls sendResult with the empty name.
     */
    public boolean onTrackEvent(String eventName, JSONObject props, DYTrackResult completionHandler) {
        boolean isValid = !TextUtils.isEmpty(eventName);
        // A null state counts as not opted out, so events are accepted while the state handler
        // holds no state.
        if(DYStateHandler.getState() != null && DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT){
            isValid = false;
        }

        if(isValid) {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_EVENT_CALLED, new DYTrackCustomEventMsg(eventName, props, completionHandler)));
                }
            });
        }else if(completionHandler != null) {
            completionHandler.sendResult(eventName);
        }

        return isValid;
    }

    /**
     * Same flow as onTrackEvent, applied to page views. The page context is taken from pageData
     * before queuing, and a null pageData sends a null context.
     */
    public boolean onTrackPageView(String uniqueID, DYPageContext pageData, DYTrackResult completionHandler) {
        boolean isValid = checkLegalString(uniqueID);

        if(DYStateHandler.getState() != null && DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT){
            isValid = false;
        }

        if(isValid) {
            final JSONObject finalPageCtx = pageData != null ? pageData.getContext() : null;
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_PAGE_VIEW_CALLED, new DYPageViewEventMsg(uniqueID, finalPageCtx, completionHandler)));
                }
            });
        }else if(completionHandler != null) {
            completionHandler.sendResult(uniqueID);
        }

        return isValid;
    }

    @Override
    public void onEvent(DYEventMsgHolder msg) {
        if(msg.getEventType() == DYEvents.DY_ON_EXPERIMENTS_READY) {
            sDYEngineExecutor.resume();
            sDYAPIExecutor.resume();
        }
    }

    /**
     * Returns false when opted out, when userData is null or when its data has length zero.
     * Otherwise it queues the data on the engine executor rather than the API executor and returns
     * true.
     */
    public boolean setUserData(DYUserData userData) {
        boolean dataSetSuccess;

        if(DYStateHandler.getState() != null && DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT){
            dataSetSuccess = false;
        }else {
            dataSetSuccess = userData != null && userData.getUserData().length() > 0;
            if (dataSetSuccess) {
                sDYEngineExecutor.schedule(new DYRunnable("sDYEngineExecutorTask") {
                    @Override
                    public void onRun() {
                        // getUserData is called again when the task runs, not only at call time.
                        sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SET_USER_DATA, new DYSetUserDataEventMsg(userData.getUserData())));
                    }
                });
            }
        }
        return dataSetSuccess;
    }

    /**
     * Only the opt-out state is checked; a null affinities object is still queued and the call
     * returns true.
     */
    public boolean setAffinities(JSONObject affinities) {
        if(DYStateHandler.getState() != null && DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT)
            return false;

        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SET_AFFINITIES, new DYSetAffinitiesMsg(affinities)));
            }
        });
        return true;
    }

    /**
     * Reads from the smart object handler on the caller's thread; a null id returns null without a
     * lookup.
     */
    public JSONObject getSmartObjectData(String smartObjectId) {
        DYLogger.d(DYStrUtils.buildStr("getSmartObjectData called Id=", smartObjectId));

        if (smartObjectId != null) {
            return mSmartObjectHandler.getRawSmartObjectData(smartObjectId);
        }
        return null;
    }

    public void loadSmartObject(final String smartObjId, final View view, final String fallBackUrl,
                                final DYLoadSmartObjectResult completionHandler) {

        DYLogger.d(DYStrUtils.buildStr("loadSmartObject called Id=", smartObjId));

        // A null id queues nothing, and the completion handler is not called.
        if (smartObjId != null) {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_LOAD_SMART_OBJECT, new DYLoadSmartObjectMsg(smartObjId, view, fallBackUrl, completionHandler)));
                }
            });
        }
    }

    /**
     * Returns false only when opted out. The message is built on the caller's thread and
     * dispatched later on the API executor.
     */
    public boolean subscribeToPushNotification(boolean isSubscribed) {
        if(DYStateHandler.getState() != null && DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT)
            return false;

        final DYPushNotifDataMsg pushNotifDataMsg = new DYPushNotifDataMsg(isSubscribed);
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_PUSH_NOTIFICATION_SUBSCRIPTION, pushNotifDataMsg));
            }
        });

        return true;
    }

    /**
     * Same flow as the subscription call but with no return value, so an opted-out caller gets no
     * signal.
     */
    public void setPushNotificationId(String id) {
        if(DYStateHandler.getState() != null && DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT)
            return;

        final DYPushNotifDataMsg pushNotifDataMsg = new DYPushNotifDataMsg(id);
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_PUSH_NOTIFICATION_ID, pushNotifDataMsg));
            }
        });
    }

    /**
     * Not checked against consent or arguments: the evaluator message is always queued.
     */
    public void setEvaluator(String evaluatorId, JSONArray data, boolean storeInLocal, DYEvaluatorSet evaluatorSetHandler) {
        runOnDYAPIExecutor(new DYRunnable("setEvaluatorCompletionHandler") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SET_EVALUATOR, new DYSetEvaluatorMsg(evaluatorId, data, storeInLocal, evaluatorSetHandler)));
            }
        });
    }

    /**
     * Not checked against consent; the listener travels inside the message and is reached only
     * through the handlers.
     */
    public void getProductActivityData(JSONArray skus, JSONArray timeframe, String includeProductInterest, boolean includeProductData, DYProductActivityDataListener listener) {
        final DYProductActivityDataMsg msg = new DYProductActivityDataMsg(skus, timeframe, includeProductInterest, includeProductData, listener);
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_PRODUCT_ACTIVITY_DATA, msg));
            }
        });
    }

    /**
     * Falls back to defaultValue both when variable is null and when the JS handler returns null;
     * for example a null variable with default 5 returns 5.
     */
    public Object getSmartVariableValue(String variable, Object defaultValue) {
        DYLogger.d(DYStrUtils.buildStr("getDynamicVariableValue called variable=", variable, ", defaultValue=", defaultValue));
        Object ret = null;
        if (variable != null) {
            ret = mJSHandler.getSmartVariableValue(variable, defaultValue);
        }
        return ret != null ? ret : defaultValue;
    }

    /**
     * Queues the request unless the experiments state is DY_READY_LOCAL_CACHE. In that case the
     * listener is called at once on the caller's thread with a null result and the widget id.
     */
    public void getRecommendations(final String widgetId, final JSONObject context, final ArrayList<DYRcomFilter> filters, final boolean itemsIdOnly,
                                   final DYRecommendationListenerItf listener, final int pageNumber, final int pageSize, final JSONArray realTimeFilters) {
        DYExperimentsState expState = DYJSHandler.getInstance().getExpState();
        if(expState != DYExperimentsState.DY_READY_LOCAL_CACHE) {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_GET_RECOMMENDATION, new DYGetRecommendationMsg(widgetId, context, filters, itemsIdOnly,
                            listener, pageNumber, pageSize, realTimeFilters)));
                }
            });
        }else {
            listener.onRecommendationResult(null, widgetId);
        }
    }

    /**
     * Runs the tracking call itself on the API executor instead of dispatching a message, so only
     * the smart object handler sees it.
     */
    public void trackSmartObject(final String smartObjectID, final String objectState) {
        runOnDYAPIExecutor(new DYRunnable("DYEngine:trackSmartObject") {
            @Override
            public void onRun() {
                mSmartObjectHandler.trackSmartObject(smartObjectID, objectState);
            }
        });
    }

    /**
     * Reads the audiences from the JS handler on the caller's thread.
     */
    public JSONArray getUserAudiences() {
        return mJSHandler.getAudiences();
    }

    /**
     * Blocks the calling thread with no timeout until the response or error arrives. Any failure,
     * including a network or parse error, is swallowed and gives null. The request goes through
     * the shared request queue.
     */
    public JSONObject getUserAffinityProfile(boolean normalizedScores) {
        JSONObject result = null;
        DYInnerUserDataGetterItf innerUserData = DYUserDataHandler.getInnerUserData();
        String sectionID = innerUserData != null ? innerUserData.getSectionID() : null;
        String userID = innerUserData != null ? innerUserData.getUserID() : null;

        // Both the section id and the user id must be known; otherwise no request is made and null
        // is returned.
        if (sectionID != null && userID != null) {
            try {
                RequestFuture<JSONObject> future = RequestFuture.newFuture();
                DYSettingsGetterItf settings = DYSettingsHandler.getSettings();
                String backendScheme = settings.getBackendScheme();
                String rcomHost = settings.getRcomHost();

                // For example, section s1, user u1 and normalizedScores true give the scheme and
                // rcom host followed by /userAffinities?sec=s1&uid=u1&normalized_scores=true.
                String url = backendScheme + rcomHost + "/userAffinities?sec="+ sectionID +"&uid=" + userID +
                        "&normalized_scores="+ (normalizedScores ? "true" : "false");

                // A null request body makes Volley send a GET. The future serves as both the
                // response and the error listener, so future.get returns the JSON or throws on
                // error.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(url, null ,future,
                        future);
                DYAsyncHttpRequest.sRequestQueue.add(jsObjRequest);

                result = future.get();
                if (result != null) {
                    try {
                        // Errors while logging are ignored, so a logging problem does not discard
                        // a result already received.
                        DYLogger.developer(result.toString());
                    } catch (Throwable t) {
                    }
                }
            } catch (Throwable t) {
            }
        }

        return result;
    }

    /**
     * Returns false when opted out or when the state holds no recommendation widget with this id.
     */
    public boolean trackRcomRealImpression(String widgetId, String[] productIDs) {
        return sendRcomEvent(DYTrackRcomEvent.PRIMP, widgetId, productIDs);
    }

    public boolean trackRcomClick(String widgetId, String productID) {
        // Wraps the single product id in a one-element array so that clicks and impressions share
        // sendRcomEvent.
        return sendRcomEvent(DYTrackRcomEvent.PCLICK, widgetId, new String[] {productID});
    }

    private boolean checkLegalString(String str) {
        // True for any non-null, non-empty string; a string of only spaces passes.
        return !TextUtils.isEmpty(str);
    }

    /**
     * Looks up the stored recommendation widget on the caller's thread. If one is found, it queues
     * a track event built from the widget's context and recommendations, read from the captured
     * holder when the task runs, together with the event type and line items.
     */
    private boolean sendRcomEvent(final String eventType, final String widgetId, final String[] lineItems) {
        if(DYStateHandler.getState() != null && DYStateHandler.getState().getOptConsent() == DYOptConsent.OPT_OUT)
            return false;

        final DYRecommendationHolder dyRecommendationHolder = DYStateHandler.getState() != null ? DYStateHandler.getState().getRecommendationWidget(widgetId): null;
        boolean eventTriggered = false;

        if(dyRecommendationHolder != null) {
            runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
                @Override
                public void onRun() {
                    sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_RCOM_EVENT,
                            new DYTrackRcomEvent(dyRecommendationHolder.getContext(), widgetId, dyRecommendationHolder.getRecommendations(), eventType, lineItems)));
                }
            });
            eventTriggered = true;
        }

        return eventTriggered;
    }

    // Create new handler and delete existing one if needed
    private void createListenerHandler() {
        // When a handler already exists, the listener currently set is read before reset and
        // passed to the new handler, so a section switch keeps the app's listener.
        if(mListenerHandler != null) {
            DYListenerItf listenerItf = DYListenerHandler.getListener();
            mListenerHandler.reset();
            mListenerHandler = new DYListenerHandler(listenerItf);
        }else{
            mListenerHandler = new DYListenerHandler();
        }
    }

    /**
     * Calls pauseAndClear on the dispatcher, shuts down the old handlers, wipes DY files, JS
     * storage and two preference entries, then registers new handlers with the current user id so
     * the user carries over. Custom settings are applied again after mInitialized is set, because
     * setCustomSettings applies them only when the engine is initialized.
     */
    public void switchSections(String secret, DYSetSecretResult completionHandler) {
        try {
            sDispatcher.pauseAndClear();
            resetHandlers();
            clearCache();
            registerHandlers(secret, DYEngine.getUserId());
            mInitialized = true;
            setCustomSettings(mCustomSettings);
        } catch (Throwable t) {
            // If any step fails, mInitialized stays false, because resetHandlers clears it first
            // and the line that sets it is never reached.
            DYLogger.sendErrorLogMsg(t, "Engine switch section failed");

            DYState state = new DYState();
            state.setInitState(DYInitState.INIT_FAILED);
            sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, new DYStateChangedMsg(state, DYStateChangedMsg.DYStateEnum.INIT_STATE, new JSONObject())));
        }

        // From here on it is a go for the handlers to process events
        sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_INIT_CALLED, new DYInitEventMsg(completionHandler)));
        // As in build, DY_INIT_CALLED is sent and the dispatcher started on both the success and
        // failure paths.
        sDispatcher.startWorking();
    }

    private void clearCache() {
        // The logged result is true only when both the file reset and the storage clear report
        // success; a false result is logged, not raised.
        boolean dyFilesCleared = DYFilePaths.resetDYFiles();
        boolean jsStorageCleared = DYJSStorageUtils.clearData();
        clearDefaultSharedPreferences();
        DYLogger.d("Switch sections, clearCache result: ", dyFilesCleared && jsStorageCleared);
    }

    private void clearDefaultSharedPreferences() {
        // Removes only these two named entries; other preferences stay in place.
        DYPreferencesHelper prefHelper = new DYPreferencesHelper();
        ArrayList<String> prefNames = new ArrayList<>();
        prefNames.add("DYUrlsBackup");
        prefNames.add("DYFileName");
        prefHelper.remove(prefNames);
    }

    private void resetHandlers() {
        // Does nothing unless initialized, so a switch after a failed build skips the shutdown
        // calls. The flag is cleared first, and the gesture handler unregisters its listeners
        // before shutting down.
        if(mInitialized) {
            mInitialized = false;
            mMsgQueueHandler.shutDownNow();
            mListenerHandler.shutDownNow();
            mStateHandler.shutDownNow();
            mUserDataHandler.shutDownNow();
            mMobileBridgeHandler.shutDownNow();
            mJSHandler.shutDownNow();
            mSmartObjectHandler.shutDownNow();
            mSmartActionHandler.shutDownNow();
            mGestureHandler.unRegisterListeners();
            mGestureHandler.shutDownNow();
        }
    }

    @Override
    public String getName() {
        return "DYEngine";
    }

    public void runOnDYAPIExecutor(DYRunnable runnable) {
        // Every task sent here runs on the single API thread, in the order the calls were made.
        sDYAPIExecutor.schedule(runnable);
    }

    public void consentOpt(final boolean optIn) {
        // Not checked against the current consent, so a user who is opted out can still opt back
        // in; the choice is queued like other API calls.
        runOnDYAPIExecutor(new DYRunnable("sDYEngineExecutorTask") {
            @Override
            public void onRun() {
                sDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_OPT_CONSENT, new DYOptConsentMsg(optIn ? DYOptConsent.OPT_IN : DYOptConsent.OPT_OUT)));
            }
        });
    }
}
