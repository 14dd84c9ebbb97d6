package com.weldevex.http.messages;

import android.content.Intent;

import com.weldevex.activity.callback.DYActivityCallBackListener;
import com.weldevex.dyapi.DYApi;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.timer.DYTimer;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYCustomHttpMsg;
import com.weldevex.eventsdispatcher.msgs.DYDownloadFileMsg;
import com.weldevex.eventsdispatcher.msgs.DYErrorLogMsg;
import com.weldevex.eventsdispatcher.msgs.DYExperimentsReadyMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYPushNotifDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.eventsdispatcher.msgs.DYSendMsgsEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYStateHandler;
import com.weldevex.userdata.DYUserDataHandler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatcher stage that queues outgoing messages, flushes them to the server in batches, keeps the
 * script and data files refreshed, and holds push events until the JS handler is ready.
 */
public class DYMsgQueueHandler extends DYAbstractEventsDispatcher {
    //timer used for checking how much msgs ara in the queue and sending msgs to server
    public DYTimer mMsgTimer,

    //timer used for checking if need to download js files from server
    mFilesUpdateTimer;

    //holds true for each msg which returned, false for each msg which will be sent to server (depends on the msg type)
    public final boolean mMsgReturned[];

    //hold msgs which will be sent to server
    public DYMsgQueue mMsgQueue;

    //handle the sending of msgs to the server
    public DYMsgProcessor mMsgProcessor;

    //mark when to check the mobile script for updates
    public boolean mShouldDownloadMobileScript;

    //holds messages which are waiting for js handler to be ready before they are processed
    public ArrayList<DYEventMsgHolder> mPushEventsList;

    public DYMsgQueueHandler() {
        mMsgReturned = new boolean[DYHttpBaseMsg.DYHttpMsgType.values().length];

        //usually set to all true
        Arrays.fill(mMsgReturned, true);

        mMsgQueue = new DYMsgQueue();
        mMsgProcessor = new DYMsgProcessor();

        mShouldDownloadMobileScript = true;

        mPushEventsList = new ArrayList<>();
    }

    /**
     * extract json obj and add each url as DYDownloadFileMsg to the given list of msgs
     *
     * @param json    json obj which contain the urls
     * @param msgType type of the msg
     * @param msgs    list of msgs which will be added to
     */
    private void addDownloadMsgs(JSONObject json, DYHttpBaseMsg.DYHttpMsgType msgType,
                                 ArrayDeque<DYHttpBaseMsg> msgs) {
        // Each key names a file kind and each value is its URL. Entries whose value can't be read
        // are logged and skipped, and the rest are still added.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String fileType = keys.next();
            String url = null;
            try {
                url = json.getString(fileType);
            } catch (JSONException e) {
                DYLogger.e(e, e, "Failed to extract url from json err=" + e.getMessage());
            }

            //check if url is valid
            if (url != null) {
                //endpoint always returns script and data files with ending of URL inside a json
                //when saving to storage the end should be .bin
                String fileName = fileType.replace("URL", ".bin");

                DYDownloadFileMsg msg = new DYDownloadFileMsg(url, msgType, fileName);
                msgs.add(msg);
            }
        }
    }

    /**
     * split the given json(received from server) into 2 parts
     *
     * @param jsonMsg init response json holding the scripts and data urls
     */
    private void addUrlsAndSend(JSONObject jsonMsg) {
        ArrayDeque<DYHttpBaseMsg> msgs = new ArrayDeque<>();

        //scripts
        JSONObject urlsJson = jsonMsg.optJSONObject("scriptsURL");
        // When automation URLs are enabled they replace the scripts URLs from the init response;
        // data URLs always come from the response.
        if (DYSettingsHandler.useAutomationUrls()) {
            urlsJson = DYSettingsHandler.getAutomationUrlsJson();
        }

        if (urlsJson != null) {
            addDownloadMsgs(urlsJson, DYHttpBaseMsg.DYHttpMsgType.MSG_GET_SCRIPTS, msgs);
        }

        //get data
        urlsJson = jsonMsg.optJSONObject("dataURL");
        if (urlsJson != null) {
            addDownloadMsgs(urlsJson, DYHttpBaseMsg.DYHttpMsgType.MSG_GET_DATA, msgs);
        }

        mMsgProcessor.startSendingMsgsToServer(msgs);

        //both msgs are sent at the same time
        setMsgSent(DYHttpBaseMsg.DYHttpMsgType.MSG_GET_SCRIPTS);
        setMsgSent(DYHttpBaseMsg.DYHttpMsgType.MSG_GET_DATA);
        startAndConfigureFilesUpdateTimer();
    }

    /**
     * adding the given msg to the msg queue
     * if forceSend is true check int the post msg if to send the msg or not
     *
     * @param msg         msg which will be added to the queue
     * @param forceSend: whether or not to check if a msg should be sent after it will be added to the queue
     */
    private void addToQueue(final DYHttpBaseMsg msg, final boolean forceSend) {
        //execute on worker thread the following code
        DYRunnable task = new DYRunnable("addToQueue") {
            @Override
            public void onRun() {
                DYLogger.d("DYTime: ", DYLogger.getTimeSinceStartImMillis(),
                        ", MsgType ", msg.getMsgType(),
                        " added to queue,force check: ", forceSend);

                // Runs on the worker thread, so queue changes are ordered with the send checks
                // that the same executor runs.
                mMsgQueue.addToQueue(msg);

                // forceSend only decides whether a check runs. The check itself passes false, so a
                // new message flushes at once only when the queue has reached its max size;
                // otherwise the msg timer flushes it.
                if (forceSend) {
                    //check if to send for instant send
                    checkIfToSendMsg(false);
                }
            }
        };

        //run on worker thread
        getExecutor().execute(task);
    }

    /**
     * check on worker thread whether the queued msgs should be sent to server and send them
     *
     * @param forceSend send even if the queue didn't reach its max size
     */
    private void checkIfToSendMsg(final boolean forceSend) {
        // Size is read on the calling thread before the task is queued. An empty queue skips the
        // task, and the size logged and compared later is this snapshot.
        final int queueSize = mMsgQueue.size();
        if (queueSize == 0) {
            return;
        }

        DYRunnable task = new DYRunnable("sendMsgCheck") {
            @Override
            public void onRun() {
                DYLogger.v("checkIfToSendMsg started");
                boolean shouldSend;
                // haveInternet does a DNS lookup, which blocks, so it runs inside the worker task.
                if (!haveInternet()) {
                    DYLogger.d("No internet, waiting");
                    shouldSend = false;
                } else {
                    DYLogger.v("internet available, continuing");
                    shouldSend = true;
                }

                int maxQueueSize = DYSettingsHandler.getSettings().getMaxQueueSize();

                //the init msg has to be sent alone before the other msgs
                if (mMsgQueue.isInitFirst()) {
                    DYLogger.d("init first,sending init");
                    // Reports and file downloads wait until init has returned
                    setMsgSent(DYHttpBaseMsg.DYHttpMsgType.MSG_INIT);
                    sendMsgsToServer(1);
                    shouldSend = false;
                }

                // Reports wait until init has returned and user data is ready for reports, even
                // with internet.
                if (!getMsgReturned(DYHttpBaseMsg.DYHttpMsgType.MSG_INIT)
                        || !DYUserDataHandler.getInnerUserData().isUserDataReadyForReports()) {
                    DYLogger.d("init didn't returned ");
                    shouldSend = false;
                }

                DYLogger.d("queueSize: ", queueSize, ", maxQueueSize: ", maxQueueSize);

                if (shouldSend) {
                    // Threshold example: with maxQueueSize 10 and 3 queued, only a forced check
                    // (the msg timer) sends; with 10 queued any check sends.
                    shouldSend = queueSize >= maxQueueSize || forceSend;
                }

                if (shouldSend) {
                    sendMsgsToServer(DYSettingsHandler.getSettings().getMaxMsgToFlush());
                }

                DYLogger.d("sending msgs: ", shouldSend);
                DYLogger.v("checkIfToSendMsg ended");
            }
        };

        //run on worker thread
        getExecutor().execute(task);
    }

    /**
     * iterate over the postponed push events and handle them once the js handler is ready
     */
    private void checkPushRegistrationEvents() {
        // Postponed push events run only once the JS handler is ready. They run in arrival order,
        // and the list is cleared only after all of them, so none is lost while waiting.
        if (mPushEventsList.size() > 0 && DYJSHandler.getInstance().isReady()) {

            for (DYEventMsgHolder msgHolder : mPushEventsList) {
                switch (msgHolder.getEventType()) {
                    case DY_PUSH_NOTIFICATION_ID:
                        handlePushNotificationID(msgHolder.getDYPushNotifIdMsg());
                        break;
                    case DY_PUSH_NOTIFICATION_SUBSCRIPTION:
                        handleSubscribeToPushNotification(msgHolder.getDYPushNotifIdMsg());
                        break;
                }
            }

            mPushEventsList.clear();
        }
    }

    /**
     * get the files urls info from the state
     * similar map must be return from endpoint when requesting the files
     *
     * @param msgType find what kind of files to download
     * @return urls info
     */
    private HashMap<String, String> getFilesInfo(DYHttpBaseMsg.DYHttpMsgType msgType) {
        HashMap<String, String> filesInfo = null;

        // Only scripts and data have URL maps. Any other type returns null, and
        // sendFilesDownloadRequest then sends nothing.
        switch (msgType) {
            case MSG_GET_SCRIPTS:
                filesInfo = DYStateHandler.getState().getScriptUrls();
                break;
            case MSG_GET_DATA:
                filesInfo = DYStateHandler.getState().getDataUrls();
                break;
        }

        DYLogger.d("Get download files info list=", msgType, ", map=", filesInfo);
        return filesInfo;
    }

    /**
     * @param msgType type of the msg to check
     * @return true the msg was returned, false otherwise
     */
    private boolean getMsgReturned(DYHttpBaseMsg.DYHttpMsgType msgType) {
        boolean ans;

        // use sync cause the arr is accessed in different threads
        synchronized (mMsgReturned) {
            ans = mMsgReturned[msgType.ordinal()];
        }

        return ans;
    }

    /**
     * @return tasks which will be run every some seconds which decided on engine creation
     */
    private TimerTask getMsgTask() {
        return new TimerTask() {
            @Override
            public void run() {
                DYLogger.d("msgTimerTask triggered");

                // The timer forces a flush, so queued messages below the max size still go out
                // every interval.
                checkIfToSendMsg(true);
            }
        };
    }

    /**
     * @return the task which will run each deltaTime sec and check if to request new scripts and data files
     */
    private TimerTask getUpdateFilesTask() {
        return new TimerTask() {
            @Override
            public void run() {
                boolean haveInternet = haveInternet();
                // Init having returned is the sign that the vendor is configured; downloads wait
                // for it.
                boolean isVendorConfigured = getMsgReturned(DYHttpBaseMsg.DYHttpMsgType.MSG_INIT);

                if (!(haveInternet && isVendorConfigured)) {
                    DYLogger.d("Cant send  download files req internet=", haveInternet, ", initialized=", isVendorConfigured);
                } else {
                    // Each type is checked on its own, so a pending scripts request does not block
                    // the data request.
                    sendDownloadFilesReq(DYHttpBaseMsg.DYHttpMsgType.MSG_GET_SCRIPTS);
                    sendDownloadFilesReq(DYHttpBaseMsg.DYHttpMsgType.MSG_GET_DATA);
                }
            }
        };
    }

    /**
     * track a page view automatically when an activity is resumed
     *
     * @param msg activity life cycle change
     */
    private void handleActivityChange(DYActivityLifeCycleChangedMsg msg) {
        // A page view is tracked only on resume, with a live activity and auto page views turned
        // on in settings.
        boolean isActivityAvailable = msg.getState() == DYActivityCallBackListener.DYActivityLifeCycle.ACTIVITY_RESUMED &&
                msg.getActivity() != null &&
                msg.getActivity().get() != null &&
                DYSettingsHandler.getSettings().getAutoSendPageViews();

        if (isActivityAvailable) {
            // The page name is the activity's simple class name.
            String pageName = msg.getActivity().get().getClass().getSimpleName();
            DYLogger.d("tracking page views automatically");
            DYApi.getInstance().trackPageView(pageName, null);
        }
    }

    /**
     * queue error logging event
     *
     * @param dyErrorMsg: error msg to send
     */
    private void handleException(DYErrorLogMsg dyErrorMsg) {
        DYLogger.d("on handleException");
        addToQueue(dyErrorMsg, true);
    }

    /**
     * if the state is ready and updated or no need to update check if to send msgs
     *
     * @param msg contain the state
     */
    private void handleExperimentReady(DYExperimentsReadyMsg msg) {
        if (msg.getExperimentsState() == DYExperimentsState.DY_READY_AND_UPDATED ||
                msg.getExperimentsState() == DYExperimentsState.DY_READY_NO_UPDATE_NEEDED) {

            checkIfToSendMsg(false);
        }
    }

    /**
     * if the widget is found send the recommendation request to the server
     * otherwise report an empty recommendation response
     *
     * @param msg the request for the recommendation
     */
    private void handleGetRecommendation(DYGetRecommendationMsg msg) {
        String widgetId = msg.getWidgetId();

        // The widget is looked up with the real-time filters; a null result means there is nothing
        // to request.
        JSONObject widget = DYJSHandler.getInstance().getWidgetById(widgetId, msg.getRealTimeFilters());

        if (widget != null) {
            msg.setWidget(widget);

            ArrayDeque<DYHttpBaseMsg> msgs = new ArrayDeque<>();
            msgs.add(msg);

            // Recommendations skip the queue and are sent right away.
            mMsgProcessor.startSendingMsgsToServer(msgs);
        } else {
            // Without a widget a response holding null is still dispatched, so the requester
            // always gets an answer.
            DYEventMsgHolder event = new DYEventMsgHolder(DYEvents.DY_RECOMMENDATION_RESPONSE,
                    new DYRCOMResponseMsg(null, msg));

            mEventsDispatcher.onEvent(event);
        }

        //send to dy impl helper here

        sendDyImplHelperIntent(msg);
    }

    private void handleInitCalled(DYInitEventMsg msg) {
        DYLogger.d("Sending init msg to server");
        addToQueue(msg, true);
        // The msg timer is started or rescheduled on each init call, using the current send
        // interval.
        startAndConfigureMsgTimer();
    }

    private void handleInitResponse(DYHttpResponse response) {

        if (response == null) {
            return;
        }

        DYLogger.d("Server init response msg=", response.getResponseJson());

        // A failed init is queued again without a check; the next forced timer check retries it.
        if (response.isError()) {
            DYLogger.w("init msg has been added again");
            addToQueue(response.getMsg(), false);
        } else {
            JSONObject responseJson = response.getResponseJson();
            if (responseJson != null) {
                addUrlsAndSend(responseJson);
            }
        }
    }

    private void handlePageView(DYPageViewEventMsg msg) {
        addToQueue(msg, true);
    }

    /**
     * get request data from script and send to server , endpoint response will get posted by listener
     *
     * @param msg the request from external listener
     */
    private void handleProductActivityData(DYProductActivityDataMsg msg) {
        JSONObject requestData = DYJSHandler.getInstance().getProductActivityDataRequest(msg);

        // An empty or missing request from the script reports null to the listener and sends
        // nothing.
        if (requestData == null || requestData.length() <= 0) {
            msg.reportToListener(null);
            DYLogger.d("handleProductActivityData request data from script is empty or null");
            return;
        }

        msg.setRequestData(requestData);

        ArrayDeque<DYHttpBaseMsg> msgs = new ArrayDeque<>();
        msgs.add(msg);

        // Like recommendations, this request skips the queue.
        mMsgProcessor.startSendingMsgsToServer(msgs);


    }

    /**
     * save the pushNotifID on userData
     * send pushNotifID to dyApi
     *
     * @param msg pushNotifID
     */
    private void handlePushNotificationID(DYPushNotifDataMsg msg) {
        String pushNotifID = msg.getToken();

        // The token is saved first, because subscription changes only send when an ID is already
        // stored.
        DYUserDataHandler.getInnerUserData().setPushNotifId(pushNotifID);
        JSONObject pushNotifIDEventData = new JSONObject();
        try {
            pushNotifIDEventData.put("pushID", pushNotifID);
            pushNotifIDEventData.put("dyType", "message-optin-v1");

            sendPushNotifChanges(pushNotifIDEventData);
        } catch (Throwable t) { /* this will never happen */ }
    }

    private void handleScriptResponse(DYHttpResponse response) {
        if ((response == null) || !mShouldDownloadMobileScript) {
            return;
        }

        // Only a response for the stored mobileScript.bin URL counts. 200 or 304 means the script
        // is current, and later refreshes then skip that file.
        boolean isMobileScript = response.getMsg().getFullUrl()
                .equals(DYStateHandler.getState().getScriptUrls().get("mobileScript.bin"));

        if (isMobileScript && (response.getStatusCode() == HttpURLConnection.HTTP_NOT_MODIFIED || response.getStatusCode() == HttpURLConnection.HTTP_OK)) {
            mShouldDownloadMobileScript = false;
        }
    }


    /**
     * @param dyCustomHttpMsg msg custom
     */
    private void handleSendMsgs(DYCustomHttpMsg dyCustomHttpMsg) {
        addToQueue(dyCustomHttpMsg, true);
    }

    /**
     * process the received server response and do something with it
     *
     * @param response the server response
     */
    private void handleServerResponse(DYHttpResponse response) {
        if (response == null) {
            return;
        }

        DYLogger.d("Server response msg received: ", response.getMsgType());

        // The type is marked returned before dispatch, so handlers and timers may send that type
        // again.
        setMsgReturned(response.getMsgType());

        switch (response.getMsgType()) {
            case MSG_INIT:
                handleInitResponse(response);
                break;
            case MSG_SETTINGS:
                // A settings response may change the refresh interval, so the files timer is
                // reconfigured.
                startAndConfigureFilesUpdateTimer();
                break;
            case MSG_GET_SCRIPTS:
                handleScriptResponse(response);
                break;
            default:
        }
    }

    /**
     * queue the set user data msg
     *
     * @param msg user data msg
     */
    private void handleSetUserData(DYSetUserDataEventMsg msg) {
        addToQueue(msg, true);
    }

    /**
     * if a pushNotifID is already saved send the opt in or opt out event to dyApi
     *
     * @param msg holds whether to subscribe or unsubscribe
     */
    private void handleSubscribeToPushNotification(DYPushNotifDataMsg msg) {
        boolean subscribe = msg.getSubscribe();
        String pushNotifID = DYUserDataHandler.getInnerUserData().getPushNotifId();
        // With no push ID saved the opt-in or opt-out is dropped.
        if (pushNotifID != null) {
            JSONObject subscribeToPushEventData = new JSONObject();
            try {
                subscribeToPushEventData.put("pushID", pushNotifID);
                subscribeToPushEventData.put("dyType",
                        subscribe ? "message-optin-v1" : "message-optout-v1");

                sendPushNotifChanges(subscribeToPushEventData);
            } catch (Throwable t) { /* this will never happen */ }
        }
    }

    /**
     * @param msg2Send custom event msg
     */
    private void handleTrackEvent(DYTrackCustomEventMsg msg2Send) {
        addToQueue(msg2Send, true);
    }

    /**
     * @param event recommendation event
     */
    private void handleTrackRcomEvent(DYTrackRcomEvent event) {
        DYLogger.d("handleTrackRcomEvent called");
        addToQueue(event, true);
    }

    private void handleTrackSmartObj(DYTrackSmartTypeMsg msg2Send) {
        addToQueue(msg2Send, true);
    }

    /**
     * @return true if phone have Internet, false otherwise
     */
    private boolean haveInternet() {
        boolean haveInternet;

        try {
            // Any lookup failure counts as offline. A resolved address never prints as an empty
            // string, so a successful lookup means internet.
            haveInternet = !InetAddress.getByName(DYSettingsHandler.getSettings().getRestHost().split(":")[0]).toString().equals("");
        } catch (Throwable t) {
            haveInternet = false;
        }

        return haveInternet;
    }

    /**
     * start the msgs then send DY_REPORT_MSGS_SENT event to dyEngine
     *
     * @param msgs List of msgs which will be sent to server
     */
    private void sendAndNotifyMsgs(ArrayDeque<DYHttpBaseMsg> msgs) {
        if (msgs.size() > 0) {
            mMsgProcessor.startSendingMsgsToServer(msgs);

            // The sent event carries the same deque that was just handed to the processor.
            DYEventMsgHolder event = new DYEventMsgHolder(DYEvents.DY_REPORT_MSGS_SENT, new DYSendMsgsEventMsg(msgs));

            mEventsDispatcher.onEvent(event);
        }
    }

    /**
     * sending files download request to the server
     *
     * @param msgType if the request is for data or scripts
     */
    private void sendDownloadFilesReq(DYHttpBaseMsg.DYHttpMsgType msgType) {
        // A type is sent only when its last request has returned, so at most one download batch
        // per type is in flight.
        if (getMsgReturned(msgType)) {
            DYLogger.d("sending request: ", msgType);
            setMsgSent(msgType);
            sendFilesDownloadRequest(msgType, getFilesInfo(msgType));
        } else {
            DYLogger.d("Cant send ", msgType, " req, last req didnt returned yet");
        }
    }

    private void sendDyImplHelperIntent(DYGetRecommendationMsg msg) {
        Intent intent = new Intent("dy_impl_helper_rcom_request_notif");
        intent.putExtra("msg", msg);
        LocalBroadcastManager.getInstance(DYEngine.getContext()).sendBroadcast(intent);
    }

    /**
     * create DYDownloadFileMsg from the given info and start sending
     *
     * @param msgType  if it for data or script files
     * @param filesMap map which hold the urls and field names
     */
    private void sendFilesDownloadRequest(DYHttpBaseMsg.DYHttpMsgType msgType, HashMap<String, String> filesMap) {
        if (filesMap != null) {
            ArrayDeque<DYHttpBaseMsg> dyDownloadMsgs = new ArrayDeque<>();

            for (Map.Entry<String, String> e : filesMap.entrySet()) {

                // mobileScript.bin is skipped once a 200 or 304 for it has been seen.
                if (e.getKey().equals("mobileScript.bin") && !mShouldDownloadMobileScript) {
                    continue;
                }

                // Keys map to file names as in addDownloadMsgs, e.g. "dataURL" becomes "data.bin".
                String fileNameToSave = e.getKey().replace("URL", ".bin");
                DYDownloadFileMsg msg = new DYDownloadFileMsg(e.getValue(), msgType, fileNameToSave);
                dyDownloadMsgs.add(msg);
            }

            if (dyDownloadMsgs.size() > 0) {
                DYLogger.d("Start sending file downloading msgs to server msgType=", msgType);
                mMsgProcessor.startSendingMsgsToServer(dyDownloadMsgs);
            }
        }
    }

    /**
     * send the msgs to server
     *
     * @param numToFlush number of msgs to send
     */
    private void sendMsgsToServer(int numToFlush) {
        // The count is capped by maxMsgToFlush and by the queue size. Example: asking for 50 with
        // maxMsgToFlush 20 and 7 queued sends 7; with 30 queued it sends 20.
        numToFlush = Math.min(numToFlush, Math.min(DYSettingsHandler.getSettings().getMaxMsgToFlush(), mMsgQueue.size()));
        DYLogger.d("sending ", numToFlush, " msgs.");
        ArrayDeque<DYHttpBaseMsg> msgs2Send = new ArrayDeque<DYHttpBaseMsg>(mMsgQueue.getFromQueue(numToFlush));

        startSendingMsgs(msgs2Send);

    }

    /**
     * log event with pushNotifItem
     *
     * @param pushNotifEventData log event
     */
    private void sendPushNotifChanges(JSONObject pushNotifEventData) {
        try {
            // Opt-in and opt-out are tracked under the same event name; dyType in the data tells
            // them apart.
            pushNotifEventData.put("cuidType", "pushID");
            DYApi.getInstance().trackEvent("Push Notification Opt In", pushNotifEventData);
        } catch (Throwable t) { /* this will never happen */ }
    }

    /**
     * save the state of msg returned on mReturned
     *
     * @param msgType type of the returned msg
     */
    private void setMsgReturned(DYHttpBaseMsg.DYHttpMsgType msgType) {
        // use sync cause the arr is accessed in different threads
        synchronized (mMsgReturned) {
            mMsgReturned[msgType.ordinal()] = true;
        }
    }

    /**
     * save the state of msg sent on mReturned
     *
     * @param msgType type of the sent msg
     */
    private void setMsgSent(DYHttpBaseMsg.DYHttpMsgType msgType) {
        // use sync cause the arr is accessed in different threads
        synchronized (mMsgReturned) {
            mMsgReturned[msgType.ordinal()] = false;
        }
    }

    private void startAndConfigureFilesUpdateTimer() {
        // The interval setting is parsed as an int, so a non-numeric value throws
        // NumberFormatException here.
        int delta = Integer.parseInt(DYSettingsHandler.getSettings().getRefreshSettingsIntervalInSeconds());

        if (mFilesUpdateTimer != null) {
            // The timer is rescheduled only when the interval changed. An equal interval keeps the
            // running schedule and its current phase.
            if (delta != mFilesUpdateTimer.getTimerInterval()) {
                mFilesUpdateTimer.setTimerTask(getUpdateFilesTask());
                mFilesUpdateTimer.startFixRateTimer(delta);
                DYLogger.d("rescheduling files update timer");
            } else {
                DYLogger.d("doing nothing with files update timer");
            }
        } else {
            mFilesUpdateTimer = new DYTimer("SettingsTimer", getUpdateFilesTask());
            mFilesUpdateTimer.startFixRateTimer(delta);
            DYLogger.d("creating files update timer");
        }
    }

    private void startAndConfigureMsgTimer() {

        DYLogger.d("configuring msg timer ");

        // Same rules as the files timer: parsed as an int, and rescheduled only when the interval
        // changed.
        int msgQueueDelta = Integer.parseInt(DYSettingsHandler.getSettings().getSendMsgsIntervalSec());

        if (mMsgTimer != null) {
            if (msgQueueDelta != mMsgTimer.getTimerInterval()) {
                mMsgTimer.setTimerTask(getMsgTask());
                mMsgTimer.startFixRateTimer(msgQueueDelta);
                DYLogger.d("rescheduling  msg timer");
            } else {
                DYLogger.d("doing nothing with  msg timer");
            }
        } else {
            mMsgTimer = new DYTimer("MsgTimer", getMsgTask());
            mMsgTimer.startFixRateTimer(msgQueueDelta);
            DYLogger.d("creating msg timer");
        }
    }

    /**
     * calls sendAndNotifyMsgs which start the sending of msgs
     *
     * @param msgs msgs to send
     */
    private void startSendingMsgs(ArrayDeque<DYHttpBaseMsg> msgs) {
        //ready to send, start the process
        if (msgs.size() > 0) {
            sendAndNotifyMsgs(msgs);
        }
    }

    @Override
    public String getName() {
        return "DYMsgQueueHandler";
    }

    /**
     * called from dyEventDispatcher for each event from dyEngine
     *
     * @param msg event holder
     */
    @Override
    public void onEvent(DYEventMsgHolder msg) {

        //push events are postponed until the js handler is ready, handle them if it is
        checkPushRegistrationEvents();

        switch (msg.getEventType()) {
            case DY_SEND_MSGS_TO_SERVER:
                handleSendMsgs(msg.getDYCustomHttpMsg());
                break;
            case DY_TRACK_EVENT_CALLED:
                handleTrackEvent(msg.getDYTrackCustomEventMsg());
                break;
            case DY_TRACK_SMART_OBJECT:
                handleTrackSmartObj(msg.getDYTrackSmartTypeMsg());
                break;
            case DY_TRACK_SMART_ACTION:
                addToQueue(msg.getDYTrackSmartTypeMsg(), true);
                break;
            case DY_TRACK_RCOM_EVENT:
                handleTrackRcomEvent(msg.getDYTrackRcomEvent());

                break;
            case DY_PAGE_VIEW_CALLED:
                handlePageView(msg.getDYPageViewEventMsg());
                break;
            case DY_ON_SERVER_RESPONSE:
                handleServerResponse(msg.getDYServerResponseEventMsg().getHttpResponse());
                break;
            case DY_INIT_CALLED:
                handleInitCalled(msg.getDYInitEventMsg());
                break;
            case DY_ON_EXCEPTION_HAPPENED:
                handleException(msg.getDYErrorLogEventMsg());
                break;
            case DY_ACTIVITY_LIFE_CYCLE_CHANGED:
                handleActivityChange(msg.getDYActivityLifeCycleChangedMsg());
                break;
            case DY_PUSH_NOTIFICATION_ID:
            case DY_PUSH_NOTIFICATION_SUBSCRIPTION:
                // Push events are held first and handled at once if the JS handler is already
                // ready.
                mPushEventsList.add(msg);
                checkPushRegistrationEvents();
                break;
            case DY_GET_RECOMMENDATION:
                handleGetRecommendation(msg.getDYGetRecommendationMsg());
                break;
            case DY_ON_EXPERIMENTS_READY:
                handleExperimentReady(msg.getDYExperimentsReadyMsg());
                break;
            case DY_SET_USER_DATA:
                handleSetUserData(msg.getDYSetUserDataEventMsg());
                break;
            case DY_PRODUCT_ACTIVITY_DATA:
                handleProductActivityData(msg.getDYProductActivityDataMsg());
                break;
            case DY_REPORT_SCRIPT_DATA_TO_SERVER:
                addToQueue(msg.getDYReportScriptDataToServerMsg(), true);
                break;
            case DY_OPT_CONSENT:
                addToQueue(msg.getDYOptConsentMsg(), true);
                break;
        }
    }

    @Override
    public void shutDownNow() {

        super.shutDownNow();

        // The final flush is still capped by maxMsgToFlush in sendMsgsToServer, so a larger queue
        // is only partly sent.
        sendMsgsToServer(mMsgQueue.size());

        // Timers are cancelled after the flush so no timer task starts once shutdown has begun.
        if (mMsgTimer != null) {
            mMsgTimer.cancelTimer();
        }

        if (mFilesUpdateTimer != null) {
            mFilesUpdateTimer.cancelTimer();
        }
    }

}
