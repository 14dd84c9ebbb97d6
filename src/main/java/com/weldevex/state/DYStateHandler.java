/*
 * Keeps one process-wide DYState, loads it from a serialized backup file when constructed, and
 * writes it back after selected changes. As an events-dispatcher participant it reacts to events
 * for sent init messages, server responses (init, scripts, data, recommendation), dev-mode state
 * changes, activity lifecycle, opt consent and evaluators. Init responses set the init state,
 * URLs, init data and consent, and each init-state change is broadcast as a DY_STATE_CHANGED
 * event. setEventDispatcher must run before events arrive, because it provides mEventsDispatcher
 * to the broadcasts and the OS receivers. Receivers are registered on attach and on activity
 * resume, and unregistered when all activities are gone.
 */
package com.weldevex.state;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFileHelper;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileReader;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYDownloadFileMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.os.info.DYBatteryChangeReceiver;
import com.weldevex.os.info.DYNetworkChangeReceiver;
import com.weldevex.ui.DYUiThreadExecutor;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYStateHandler extends DYAbstractEventsDispatcher {
    /**
     * Static and shared by every instance; each constructor overwrites it with the file contents.
     * getState and setUrlsFromJson read it without needing an instance.
     */
    public static DYState sState;
    /**
     * While true, handleServerResponse skips its file writes. Consent and evaluator changes are
     * still written.
     */
    public boolean mDevMode = false;
    /**
     * True means the receivers are not registered right now. It goes false after registering and
     * back to true when unregistering, so repeated resumes register only once.
     */
    public boolean mRegisterReceivers = true;

    public DYNetworkChangeReceiver mNetChangeReceiver;
    public DYBatteryChangeReceiver mBatteryChangeReceiver;

    /**
     * readDataFromFile leaves sState null when loading fails. In that case a fresh DYState
     * replaces it, so sState is non-null once construction ends.
     */
    public DYStateHandler() {
        // Reading the sate from internal storage
        readDataFromFile();

        if (sState == null) {
            DYLogger.d("No state was retrieved from file, initializing a new state");
            sState = new DYState();
        }
    }

    /**
     * Returns null if no DYStateHandler has been constructed yet.
     */
    public static DYStateItf getState() {
        return sState;
    }

    @Override
    public String getName() {
        return "DYStateHandler";
    }

    @Override
    public void setEventDispatcher(DYEventsDispatcher eventsDispatcher) {
        // The super call comes first because the callback and receivers below are built with
        // mEventsDispatcher.
        super.setEventDispatcher(eventsDispatcher);

        // Registering to features that needs to be used by the state
        registerActivityCallback();
        registerOsReceivers();
    }


    @Override
    public void onEvent(DYEventMsgHolder msg) {

        switch (msg.getEventType()) {
            case DY_REPORT_MSGS_SENT:
                // Only the first message of the sent batch is checked. If it is an init request,
                // INIT_CALLED is broadcast before any server response comes back.
                DYHttpBaseMsg firstMsg = msg.getDYSendMsgsEventMsg().getMsgsToSend().getFirst();
                if (firstMsg.getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_INIT) {
                    sState.setInitState(DYInitState.INIT_CALLED);
                    sendInitState();
                }
                break;

            case DY_ON_SERVER_RESPONSE:
                DYHttpResponse httpResponse = msg.getDYServerResponseEventMsg().getHttpResponse();
                handleServerResponse(httpResponse);
                break;

            case DY_STATE_CHANGED:
                handleStateChanged(msg);
                break;

            case DY_ACTIVITY_LIFE_CYCLE_CHANGED:
                DYActivityLifeCycleChangedMsg activityMsg = msg.getDYActivityLifeCycleChangedMsg();
                handleActivityChanged(activityMsg);
                break;

            case DY_OPT_CONSENT:
                setOptConsent(msg.getDYOptConsentMsg());
                break;

            case DY_SET_EVALUATOR:
                DYSetEvaluatorMsg evaluatorMsg = msg.getDYSetEvaluatorMsg();
                handleSetEvaluator(evaluatorMsg);
                break;

            default:
                break;
        }
    }

    private void handleActivityChanged(DYActivityLifeCycleChangedMsg msg) {
        DYActivityCallBackListener.DYActivityLifeCycle state = msg.getState();

        // Lifecycle states other than these two are ignored.
        switch (state){
            case ACTIVITY_RESUMED:
                registerOsReceivers();
                break;

            case ALL_ACTIVITIES_REMOVED:
                unRegisterReceivers();
                break;
        }
    }

    private void handleInit(DYHttpResponse response) {
        if (response != null) {
            JSONObject responseJson = response.getResponseJson();
            // The init state is set and dispatched before the URLs, init data and consent from the
            // same response are stored.
            setAndDispatchInitState(responseJson, response.isError());
            setURLs(responseJson);
            sState.setInitData(responseJson);
            setOptConsentFromServer(responseJson);
        }
    }

    private void setOptConsentFromServer(JSONObject resJson) {
        if (resJson == null) {
            return;
        }

        // optBoolean returns false when the key is missing, so a response without "isBlacklisted"
        // sets OPT_IN. Every init response replaces any consent stored earlier.
        boolean isBlackListedInServer = resJson.optBoolean("isBlacklisted");
        sState.setOptConsent(isBlackListedInServer ? DYOptConsent.OPT_OUT : DYOptConsent.OPT_IN);
    }

    private void setOptConsent(DYOptConsentMsg msg) {
        // The state is written only when DYState.setOptConsent returns true. This path does not
        // check dev mode.
        if (sState.setOptConsent(msg.getConsent())) {
            writeDataToFile();
        }
    }

    private void handleServerResponse(DYHttpResponse response) {
        if (response == null) {
            return;
        }

        boolean shouldSaveStateToFile = false;

        // MSG_INIT always requests a save. Scripts and data save only when setFileModification
        // finds its key. Recommendations are never written to file here.
        switch (response.getMsgType()) {

            case MSG_INIT:
                handleInit(response);
                shouldSaveStateToFile = true;
                break;

            case MSG_GET_SCRIPTS:
                shouldSaveStateToFile = setFileModification(response, "Last-Modified");
                break;

            case MSG_GET_DATA:
                shouldSaveStateToFile = setFileModification(response, "hashedExps");
                break;

            case MSG_GET_RECOMMENDATION:
                setRecommendationWidget(response);
                break;

            default:
                break;
        }

        if (shouldSaveStateToFile && !mDevMode) {
            writeDataToFile();
        }

    }

    private void setAndDispatchInitState(JSONObject responseJson, boolean responseError) {
        // On error, only an exact match of sectionID with the inactive message gives
        // SECTION_INACTIVE. A null body or any other text gives INIT_FAILED.
        if (responseError) {
            String sectionInactiveValue = "Section  is inactive.";
            if (responseJson != null && responseJson.optString("sectionID").equals(sectionInactiveValue)) {
                sState.setInitState(DYInitState.SECTION_INACTIVE);
            } else {
                sState.setInitState(DYInitState.INIT_FAILED);
            }
        } else {
            // A successful response with a null body leaves the init state unchanged, but it is
            // still dispatched below.
            if (responseJson != null) {
                String sectionId = responseJson.optString("sectionID");
                String userId = responseJson.optString("userID");

                // optString returns "" for missing keys. For example,
                // {"sectionID":"12","userID":""} fails this test and gives INIT_FAILED.
                if (!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(userId)) {
                    sState.setInitState(DYInitState.INIT_FINISHED);
                } else {
                    sState.setInitState(DYInitState.INIT_FAILED);
                }
            }
        }

        sendInitState();
    }

    private void sendInitState() {
        DYLogger.d("sending init state: ", sState.getInitState());

        // No change data goes with an INIT_STATE change; listeners read the state object itself.
        DYStateChangedMsg stateChangedMsg = new DYStateChangedMsg(sState, DYStateChangedMsg.DYStateEnum.INIT_STATE, null);
        DYEventMsgHolder eventMsgHolder = new DYEventMsgHolder(DYEvents.DY_STATE_CHANGED, stateChangedMsg);
        mEventsDispatcher.onEvent(eventMsgHolder);
    }

    private void handleStateChanged(DYEventMsgHolder msg) {
        // Other state enums, including the INIT_STATE this class broadcasts itself, fall through
        // unhandled.
        switch (msg.getDYStateChanged().getStateEnum()) {

            case DEV_MODE_CONNECTED:
                mDevMode = true;
                JSONObject changeData = msg.getDYStateChanged().getChangeData();
                if (changeData != null) {

                    // Dev mode replaces the script URLs with those in the change data. They are
                    // not written to file here.
                    JSONObject urlsJson = changeData.optJSONObject("scriptsURL");
                    setUrlsFromJson(urlsJson, "scriptsURL");
                }
                break;

            case DEV_MODE_DISCONNECTED:
                mDevMode = false;
                break;
        }
    }

    /**
     * Stores the value of the given response header as the modification
     * marker of the downloaded file in the state.
     *
     * @param response (Expecting a DYHttpResponse of a file download)
     * @return true if the state was updated
     */
    private boolean setFileModification(DYHttpResponse response, String key) {
        // The key is the header name: "Last-Modified" for scripts, "hashedExps" for data. A
        // non-200 status or a missing header leaves the state unchanged and returns false.
        boolean shouldSaveStateToFile = false;
        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {

            Map<String, String> headers = response.getResponseHeaders();
            String lastModified = headers.get(key);
            if (lastModified != null) {

                // Assumes the response came from a DYDownloadFileMsg. The stored value is keyed by
                // that message's file name.
                DYDownloadFileMsg downloadFileMsg = (DYDownloadFileMsg) response.getMsg();
                String fileName = downloadFileMsg.getName();
                sState.setFileModification(fileName, lastModified);
                shouldSaveStateToFile = true;
            }
        }

        return shouldSaveStateToFile;
    }

    private void setRecommendationWidget(DYHttpResponse response) {
        if (response == null) {
            return;
        }

        // A missing "response" array or a null body causes an exception that is swallowed here.
        // Only the first widget in the array is used.
        try {
            JSONObject responseJson = response.getResponseJson();
            JSONArray recArr = responseJson.optJSONArray("response");
            JSONObject widgetJson = recArr.optJSONObject(0);

            if (widgetJson != null) {
                DYGetRecommendationMsg msgToSend = (DYGetRecommendationMsg) response.getMsg();
                JSONObject context = msgToSend.getContext();
                // The null fallback lets a widget without "wId" be skipped rather than stored
                // under an empty id.
                String wId = widgetJson.optString("wId", null);
                if (wId == null) {
                    return;
                }

                sState.setRecommendationWidget(wId, widgetJson, context);
            }
        } catch (Throwable err) {
            // Malformed recommendation responses are ignored
        }
    }


    private void handleSetEvaluator(DYSetEvaluatorMsg msg) {
        // Writes only when the evaluator update reports a change, whether or not dev mode is on.
        if (sState.setBetweenSessionsEvaluator(msg)) {
            writeDataToFile();
        }
    }


    /**
     * Setting the the scripts URLs and DataURLs in the state.
     *
     * @param msgJson (Expecting a JSONObject with "scriptsURL" and "dataURL")
     */
    private void setURLs(JSONObject msgJson) {
        if (msgJson != null) {

            String urlType;
            JSONObject urlsJson;

            /* Script URLs */
            urlsJson = msgJson.optJSONObject("scriptsURL");
            urlType = "scriptsURL";
            if (urlsJson != null) {
                setUrlsFromJson(urlsJson, urlType);
            }

            /* Data URLs */
            urlsJson = msgJson.optJSONObject("dataURL");
            urlType = "dataURL";
            if (urlsJson != null) {
                setUrlsFromJson(urlsJson, urlType);
            }
        }
    }

    /**
     * Each key becomes a file name by replacing every "URL" with ".bin", so {"mainURL":"…"} stores
     * the URL under "main.bin". A type other than "scriptsURL" or "dataURL" is ignored. A key
     * whose value can't be read is logged and skipped, and the other keys still go through.
     */
    public static void setUrlsFromJson(JSONObject urlsJson, String urlType) {
        if (urlsJson == null || urlsJson.length() <= 0) {
            return;
        }

        Iterator<String> keys = urlsJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {

                String url = urlsJson.getString(key);
                String fileName = key.replace("URL", ".bin");

                DYLogger.d("setting url: ", url, ", to: ", urlType, ", FileName: ", fileName);

                if (urlType.equals("scriptsURL")) {
                    sState.setScriptUrl(fileName, url);
                } else if (urlType.equals("dataURL")) {
                    sState.setDataUrl(fileName, url);
                }

            } catch (JSONException err) {
                DYLogger.e(err, "Failed to extract url from json err=" + err.getMessage());
            }
        }
    }


    private void readDataFromFile() {
        File stateFilePath = null;
        try {
            // The path is resolved inside the try, so a failure here leaves stateFilePath null
            // when the catch reaches removeFile.
            stateFilePath = DYFilePaths.getBackupStateFilePath();

            // Reading the sate
            sState = (DYState) DYFileReader.deserializeObjectFromFile(stateFilePath);

            // A restored state gets initNonSerializableMembers before anything uses it. A null
            // result is left for the constructor to replace.
            if (sState != null) {
                sState.initNonSerializableMembers();
            }

        } catch (Throwable err) {
            DYLogger.e(err, "Failed to readSettingsFromFile");
            DYLogger.sendErrorLogMsg(err, "Failed to readDataFromFile");

            // Any read or cast failure throws the state away and deletes the file, so the next
            // start does not read the same file again.
            sState = null;

            DYFileHelper.removeFile(stateFilePath);
        }
    }

    private void writeDataToFile() {
        // Writes the whole state to the same path that readDataFromFile loads from.
        DYFileWriter.serializeToFile(sState, DYFilePaths.getBackupStateFilePath());
    }


    private void registerActivityCallback() {
        try {
            // Registration is posted to the front of the UI thread queue and runs later. This
            // catch covers only the posting, not onRun. Each call adds another listener.
            DYUiThreadExecutor.postAtFrontOfQueue(new DYRunnable("registerActivityCallback") {
                @Override
                public void onRun() {
                    Application app = ((Application) DYEngine.getContext().getApplicationContext());
                    DYActivityCallBackListener callBackListener = new DYActivityCallBackListener(mEventsDispatcher);

                    app.registerActivityLifecycleCallbacks(callBackListener);
                }
            });
        } catch (Throwable err) {
            DYLogger.sendErrorLogMsg(err, "Faild to register activity callback");
        }
    }

    private void registerOsReceivers() {
        try {

            // When the receivers are already registered, this does nothing but log.
            if (mRegisterReceivers) {

                // Creating Filters
                IntentFilter netChangeFilter = new IntentFilter();
                IntentFilter batteryChangeFilter = new IntentFilter();

                // Adding actions to filters
                netChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                batteryChangeFilter.addAction(Intent.ACTION_BATTERY_CHANGED);

                // Creating receivers
                mNetChangeReceiver = new DYNetworkChangeReceiver(mEventsDispatcher);
                mBatteryChangeReceiver = new DYBatteryChangeReceiver(mEventsDispatcher);

                // Registering receivers
                DYEngine.getContext().registerReceiver(mNetChangeReceiver, netChangeFilter);
                DYEngine.getContext().registerReceiver(mBatteryChangeReceiver, batteryChangeFilter);

                mRegisterReceivers = false;

                DYLogger.d("Registering os receivers");
            } else {
                DYLogger.d("Registering os receivers is set false");
            }
        } catch (Throwable err) {
            DYLogger.sendErrorLogMsg(err, "Faild to register os receivers");
        }
    }

    private void unRegisterReceivers() {
        try {
            if (!mRegisterReceivers) {
                // The flag is reset before unregistering, so if an unregister call throws, the
                // next resume still registers fresh receivers.
                mRegisterReceivers = true;

                DYEngine.getContext().unregisterReceiver(mNetChangeReceiver);
                DYEngine.getContext().unregisterReceiver(mBatteryChangeReceiver);

                DYLogger.d("Unregistering os receivers");
            }
        } catch (Throwable err) {
            DYLogger.sendErrorLogMsg(err, "faild to unregister os receivers");
        }
    }

}
