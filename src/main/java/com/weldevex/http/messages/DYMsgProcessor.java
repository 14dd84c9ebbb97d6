/*
 * Turns a queue of outgoing messages into JSON request bodies and hands each body to the async
 * HTTP sender. startSendingMsgsToServer walks the queue once and skips null messages and any
 * message older than the configured delay tolerance. Custom events and page views, smart-type
 * events, and recommendation tracking events are collected into three arrays. Each array is sent
 * as one batch after the loop. Every other message type is sent right away, in queue order. Every
 * send goes through launchTask, which also broadcasts each non-null body locally. Most bodies
 * start from shared user data or per-event timing fields built by the helpers below.
 */
package com.weldevex.http.messages;

import android.annotation.SuppressLint;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.json.DYJsonHelper;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.msgs.DYCustomHttpMsg;
import com.weldevex.eventsdispatcher.msgs.DYErrorLogMsg;
import com.weldevex.eventsdispatcher.msgs.DYEventsMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYReportScriptDataToServerMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSettingsMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;
import com.weldevex.http.DYAsyncHttpRequest;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.state.DYOptConsent;
import com.weldevex.userdata.DYUserDataHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state. Each body is rebuilt from the message and from the current user
 * data returned by DYUserDataHandler each time it is needed, so two runs over the same queue can
 * produce different bodies if that user data changes in between.
 */
public class DYMsgProcessor {

    /**
     * Sent as "version" in the recommendation-tracking and smart-type batch bodies, but not in the
     * general events batch. The field is public, static and not final, so other code can change
     * the value before a batch is built.
     */
    public static String BATCH_EVENTS_VERSION = "2";

    public DYMsgProcessor() {
        super();
        DYLogger.d("Building DYMsgProcessor");
    }


    /**
     * Stamps only the section, user and session ids onto a recommendation batch root, rather than
     * the full user-data map used by the other batches. If a put fails, the root is left partly
     * filled and no error is reported.
     */
    private void addBatchEventsDataForRcom(JSONObject jsonRoot) {
        try {
            jsonRoot.put("sectionID", DYUserDataHandler.getInnerUserData().getSectionID());
            jsonRoot.put("userID", DYUserDataHandler.getInnerUserData().getUserID());
            jsonRoot.put("sessionID", DYUserDataHandler.getInnerUserData().getSessionID());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Copies the fields that can change per event. "exps" and "audience" are added only when they
     * are non-null. "expSes" is left out when the session load sequence is the string "-1". If the
     * same key is already present, put replaces it.
     */
    private void addMutableEventParams(JSONObject jsonObject, DYHttpBaseMsg baseMsg){
        try {
            String exps = baseMsg.getExperiments();
            JSONArray audience = baseMsg.getAudiences();
            String sesLoadSeq = baseMsg.getSesLoadSeq();

            if(exps != null)
                jsonObject.put("exps", exps);

            if(audience != null)
                jsonObject.put("audience", audience);

            if(!sesLoadSeq.equals("-1"))
                jsonObject.put("expSes", sesLoadSeq);

        } catch (JSONException ignored) {
        }
    }

    /**
     * Builds one entry of the general events batch. It starts from the shared timing fields and
     * then adds the action "customEvent", the event name and its properties.
     */
    private JSONObject getCustomEventObject(DYTrackCustomEventMsg trackEventMsg) {
        JSONObject jsonData = getJsonForEvents(trackEventMsg);

        try {
            jsonData.put("action", "customEvent");
            jsonData.put("eventName", trackEventMsg.getEventName());
            jsonData.put("eventProps", trackEventMsg.getProps());
            addMutableEventParams(jsonData, trackEventMsg);
        } catch (JSONException ignored) {
        }
        return jsonData;
    }

    /**
     * Combines the per-event timing fields with the full inner user-data map into one body. It is
     * the starting point for the init, settings, user-identifier, error-log, custom and
     * script-report requests.
     */
    private JSONObject getFullMapForMsg(DYHttpBaseMsg baseMsg) {
        return DYJsonHelper.mergeJsonObjects(getJsonForEvents(baseMsg), getJsonInnerUserDataMap());
    }

    @SuppressLint("SimpleDateFormat")
    private JSONObject getJsonForEvents(DYHttpBaseMsg baseMsg) {
        JSONObject jsonData = new JSONObject();

        // Measured once, before the puts, so that createdBefore and the timestamp both come from
        // the same creation time.
        long createdBefore = System.currentTimeMillis() - baseMsg.getTimeCreated();

        try {
            jsonData.put("timestamp", Long.toString(baseMsg.getTimeCreated()));
            jsonData.put("createdBefore", Long.toString(createdBefore));
            jsonData.put("pageViewsCounter", Integer.toString(baseMsg.getPageViews()));
            jsonData.put("time",  new SimpleDateFormat("HH:mm",Locale.getDefault()).format(new Date()));
            addMutableEventParams(jsonData, baseMsg);
        } catch (JSONException ignored) {
        }
        return jsonData;
    }

    /**
     * Returns whatever toJson produces on each call. The batch senders then add "events" and
     * "version" to that object.
     */
    private JSONObject getJsonInnerUserDataMap() {
        return DYUserDataHandler.getInnerUserData().toJson();
    }

    /**
     * Builds a page-view entry for the general events batch, with the action "pageViews", the
     * unique id and the page context.
     */
    private JSONObject getPageViewObject(DYPageViewEventMsg pageViewEventMsg) {
        JSONObject jsonData = getJsonForEvents(pageViewEventMsg);
        try {
            jsonData.put("action", "pageViews");
            jsonData.put("uniqueID", pageViewEventMsg.getUniqueID());
            jsonData.put("ctx", pageViewEventMsg.getContext());
            addMutableEventParams(jsonData, pageViewEventMsg);
        } catch (JSONException ignored) {
        }
        return jsonData;
    }

    /**
     * Builds one recommendation-tracking entry. Its shape is data.ctx plus data.widgets keyed by
     * widget id, and each widget holds expData, fId and an events array. PCLICK and PRIMP produce
     * a single event whose slotsData lists the matching slots. WIMP uses the events array the
     * message already carries. Any other type leaves the events array empty. A JSONException stops
     * the build and returns whatever was filled in so far.
     */
    private JSONObject getRcomEventObject(DYTrackRcomEvent trackRcomEvent) {
        JSONObject jsonData = getJsonForEvents(trackRcomEvent);

        try {
            // Put directly, even when the value is null, so this replaces the audience written by
            // the shared timing fields.
            jsonData.put("audience", trackRcomEvent.getAudiences());
            if(!trackRcomEvent.getSesLoadSeq().equals("-1"))
                jsonData.put("expSes", trackRcomEvent.getSesLoadSeq());

            JSONObject data = new JSONObject();
            data.put("ctx", trackRcomEvent.getContext());
            JSONObject widgets = new JSONObject();

            JSONObject widgetData = new JSONObject();
            widgetData.put("expData", trackRcomEvent.getRecommendations().optJSONObject("expData"));
            widgetData.put("fId", trackRcomEvent.getFeedId());

            JSONArray events = new JSONArray();
            switch (trackRcomEvent.getType()) {
                case DYTrackRcomEvent.PCLICK:
                case DYTrackRcomEvent.PRIMP:
                    JSONObject event = new JSONObject();
                    event.put("type", trackRcomEvent.getType());
                    event.put("slotsData", getRcomSlotsData(trackRcomEvent));

                    events.put(event);
                    break;
                case DYTrackRcomEvent.WIMP:
                    events = trackRcomEvent.getEventsFromWIMP();
                    break;
            }

            widgetData.put("events", events);

            // The widget id is used as the key, so each entry describes exactly one widget.
            widgets.put(trackRcomEvent.getWidgetId(), widgetData);
            data.put("widgets", widgets);
            jsonData.put("data", data);
        } catch (JSONException e) {
            DYLogger.w("can't get RCOM data");
        }

        return jsonData;
    }

    /**
     * For each SKU, in the message's order, scans every slot of the recommendation and keeps the
     * slots whose item.sku matches. Each kept slot gets "pos", its index in the slots array. For
     * example, skus [B, A] and slots [A, B, C] give [B with pos 1, A with pos 0]. A SKU listed
     * twice adds its slot twice.
     */
    private JSONArray getRcomSlotsData(DYTrackRcomEvent trackRcomEvent) {
        // starting to build the 'slotsData'
        String[] skus = trackRcomEvent.getSkus();

        JSONArray neededSlotData = null;
        JSONArray slots = null;

        try {
            JSONObject recommendations = trackRcomEvent.getRecommendations();
            slots = recommendations.optJSONArray("slots");

        } catch (Exception err) {
            DYLogger.w("can't get slots data");
        }

        // When the recommendation has no "slots" array, the result stays null, and slotsData is
        // then put as null.
        if (slots != null) {
            try {
                neededSlotData = new JSONArray();

                for (String id : skus) {
                    for (int i = 0; i < slots.length(); i++) {

                        // A slot without an "item" object or a "sku" string throws here. The loop
                        // then stops and returns only the slots matched so far.
                        JSONObject object = slots.getJSONObject(i);
                        JSONObject itemObject = object.getJSONObject("item");
                        String sku = itemObject.getString("sku");

                        if (sku.equals(id)) {
                            // found result with current id!
                            object.put("pos", i);
                            neededSlotData.put(object);
                        }
                    }
                }

            } catch (Throwable t) {
                DYLogger.e(t, "getRcomSlotsData err= ", t.getMessage());
            }
        }
        return neededSlotData;
    }

    /**
     * Builds one smart-type entry from the experiment, version, variation and mechanism fields. It
     * is used for both smart-object and smart-action messages, which go into the same batch. Any
     * failure is swallowed, and the partly built object is still added to the batch.
     */
    private JSONObject getTrackSmartTypeObject(DYTrackSmartTypeMsg trackSmartTypeMsg) {
        JSONObject jsonData = getJsonForEvents(trackSmartTypeMsg);
        try {
            jsonData.put("type", trackSmartTypeMsg.getType());
            jsonData.put("exp", trackSmartTypeMsg.getExpId());
            jsonData.put("pageViewsNum", trackSmartTypeMsg.getPageViewsNum());
            jsonData.put("ver", trackSmartTypeMsg.getVerId());
            jsonData.put("vars", trackSmartTypeMsg.getVarsToReport());
            jsonData.put("expVisitId", trackSmartTypeMsg.getExpVisitId());
            jsonData.put("mech", trackSmartTypeMsg.getMechanism());
            jsonData.put("smech", trackSmartTypeMsg.getSubMechanisms());
            jsonData.put("eri", trackSmartTypeMsg.getExpRi());
            addMutableEventParams(jsonData, trackSmartTypeMsg);
        } catch (Throwable e) {
        }
        return jsonData;
    }

    /**
     * Starts from the merged event and user-data map, then copies every payload key on top of it.
     * A payload key with the same name replaces the earlier value. If reading the payload throws,
     * nothing is sent for this message.
     */
    private void handleSendScriptDataToServer(DYReportScriptDataToServerMsg scriptMsg) {
        DYLogger.d("Sending DYReportScriptDataToServerMsg msg");

        JSONObject jsonObject = getFullMapForMsg(scriptMsg);
        try {
            Iterator<String> keys = scriptMsg.getPayload().keys();
            while (keys.hasNext()) {
                String key = keys.next();
                jsonObject.put(key, scriptMsg.getPayload().get(key));
            }
            launchTask(scriptMsg, jsonObject);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sends the body, then broadcasts it locally as a "dy_impl_helper_event_notif" intent with the
     * body text and the message attached. The broadcast happens only for a non-null body, so
     * script and data fetches, which pass null, are sent without one. Those two types are also the
     * only ones that are not logged as "sending". Any exception from sending or broadcasting is
     * logged and not rethrown.
     */
    private void launchTask(DYHttpBaseMsg msg, JSONObject jsonObject) {
        DYHttpBaseMsg.DYHttpMsgType msgType = msg.getMsgType();
        switch (msgType) {
            case MSG_GET_SCRIPTS:
            case MSG_GET_DATA:
                break;
            default:
                DYLogger.developer("sending msg ", msgType);
        }
        try {
            DYAsyncHttpRequest.sendHttpReq(msg, jsonObject);

            if (jsonObject != null) {
                Intent intent = new Intent("dy_impl_helper_event_notif");
                intent.putExtra("params", jsonObject.toString());
                intent.putExtra("msg", msg);

                LocalBroadcastManager.getInstance(DYEngine.getContext()).sendBroadcast(intent);
            }
        } catch (Throwable t) {
            DYLogger.e(t, "Failed to start http post req err=" + t.getMessage());
        }
    }

    /**
     * String params, when present, are put one by one over the base map and replace keys with the
     * same name. paramsJson is used only when params is null, and then only if it is non-null.
     */
    private void sendCustomMsg(DYCustomHttpMsg msg) {
        JSONObject jsonObject = getFullMapForMsg(msg);

        HashMap<String, String> params = msg.getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    jsonObject.put(entry.getKey(), entry.getValue());
                } catch (JSONException ignored) {
                }
            }
        } else {
            JSONObject paramsJson = msg.getParamsJson();
            if (paramsJson != null)
                jsonObject = DYJsonHelper.mergeJsonObjects(jsonObject, paramsJson);
        }

        launchTask(msg, jsonObject);
    }


    /**
     * The general batch body is the inner user-data map plus "events". It is sent under a newly
     * created MSG_EVENTS message, so per-message fields such as the creation time come from that
     * new message, not from the queued ones.
     */
    private void sendEvents(JSONArray eventsArray) {

        JSONObject jsonObject = getJsonInnerUserDataMap();

        try {
            jsonObject.put("events", eventsArray);
        } catch (JSONException ignored) {
        }

        DYLogger.d("Events Data: ", jsonObject);
        launchTask(new DYEventsMsg(DYHttpBaseMsg.DYHttpMsgType.MSG_EVENTS), jsonObject);
    }

    private void sendIdToServer(DYInitEventMsg initEventMsg) {
        try {
            JSONObject jsonObject = getFullMapForMsg(initEventMsg);
            // logged before the secret is added so the secret never reaches the log
            DYLogger.d("init data: \n", jsonObject);
            // If getting the secret or putting it fails with a JSONException, the init request is
            // not sent at all.
            jsonObject.put("secret", DYUserDataHandler.getInnerUserData().getSecret());
            launchTask(initEventMsg, jsonObject);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Starts from the merged map, removes personal and rule-related keys, and then attaches the
     * error. putOpt leaves "errorMsg" out when the error is null. The request is sent even if
     * building it failed partway.
     */
    private void sendLogToServer(DYErrorLogMsg errorMsg) {
        JSONObject jsonRequest = getFullMapForMsg(errorMsg);
        try {
            // user and client-side keys are left out of the error report
            ArrayList<String> errorExclusions = new ArrayList<>();
            errorExclusions.add("audienceRules");
            errorExclusions.add("chc");
            errorExclusions.add("email");
            errorExclusions.add("firstName");
            errorExclusions.add("lastName");
            errorExclusions.add("age");
            errorExclusions.add("gender");
            errorExclusions.add("pushID");
            errorExclusions.add("userInitData");
            errorExclusions.add("svars");
            errorExclusions.add("externalUserID");

            for (String key : errorExclusions) {
                jsonRequest.remove(key);
            }

            jsonRequest.putOpt("errorMsg", errorMsg.getJsonError());

        } catch (JSONException ignored) {

        }
        launchTask(errorMsg, jsonRequest);
    }

    /**
     * The consent is encoded as "given": "1" only for OPT_IN, and "0" for every other value.
     */
    private void sendOptConsent(DYOptConsentMsg optConsentMsg) {

        JSONObject requestJson = getJsonInnerUserDataMap();
        String consentStr = optConsentMsg.getConsent() == DYOptConsent.OPT_IN ? "1" : "0";

        try {
            requestJson.put("given", consentStr);
            launchTask(optConsentMsg, requestJson);

        } catch (Throwable ignored) {
        }
    }

    /**
     * The message supplies its own finished body, so no user-data or timing fields are added here.
     */
    private void sendProductActivityDataReq(DYProductActivityDataMsg activityDataMsg) {
        launchTask(activityDataMsg, activityDataMsg.getRequestData());
    }

    /**
     * Unlike the other batches, this body carries only the three ids, the version and the events.
     * Failures are reported through the error-log path rather than just being logged as a warning.
     */
    private void sendRcomEvents(JSONArray eventsArray) {
        JSONObject jsonObject = new JSONObject();

        try {
            addBatchEventsDataForRcom(jsonObject);
            jsonObject.put("version", BATCH_EVENTS_VERSION);
            jsonObject.put("events", eventsArray);
            DYLogger.d("Events rcom Data: ", jsonObject);

            launchTask(new DYEventsMsg(DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_RCOM), jsonObject);

        } catch (Throwable t) {
            DYLogger.sendErrorLogMsg(t, "Failed to sendRcomEvents");
        }
    }

    /**
     * Builds a recommendation fetch. The top level holds sec, uid, skusOnly and ctx, and "data" is
     * a one-element array describing the widget request. optInt gives 0 when the widget lacks
     * "feedId" or "numOfItems". Malformed affinity text throws a JSONException, and then no
     * request is sent.
     */
    private void sendRecommendationRequest(DYGetRecommendationMsg rcomMsg) {
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("sec", DYUserDataHandler.getInnerUserData().getSectionID());
            jsonRequest.put("uid", DYUserDataHandler.getInnerUserData().getUserID());
            jsonRequest.put("skusOnly", rcomMsg.getItemsIdOnly());
            jsonRequest.put("ctx", rcomMsg.getContext());

            int page = rcomMsg.getPageNumber();
            int pageSize = rcomMsg.getPageSize();


            JSONObject widget = rcomMsg.getWidget();
            JSONObject rcomRequest = new JSONObject();

            rcomRequest.put("wId", rcomMsg.getWidgetId());
            rcomRequest.put("fId", widget.optInt("feedId"));
            rcomRequest.put("maxProducts", widget.optInt("numOfItems"));

            rcomRequest.put("rules", widget.optJSONArray("rules"));

            // Paging is sent only when both the page and the page size differ from -1. For
            // example, page 2 with pageSize -1 sends neither value.
            if (page != -1 && pageSize != -1) {
                rcomRequest.put("page", page);
                rcomRequest.put("pageSize", pageSize);
            }

            String affinity = rcomMsg.getAffinities();
            if (affinity != null) {
                JSONObject affinityJson = new JSONObject(affinity);
                rcomRequest.put("affinities", affinityJson);
            }

            if (rcomMsg.getFilters() != null) {

                JSONArray filteringArray = new JSONArray();
                // Each filter serializes itself. When getFilters returns null, "filtering" is left
                // out entirely.
                for (DYRcomFilter filter : rcomMsg.getFilters()) {
                    filteringArray.put(filter.createJSON());
                }

                rcomRequest.put("filtering", filteringArray);

            }

            JSONArray rcomRequestArray = new JSONArray();
            rcomRequestArray.put(rcomRequest);
            jsonRequest.put("data", rcomRequestArray);

            launchTask(rcomMsg, jsonRequest);

        } catch (JSONException ignored) {
        }
    }

    /**
     * The settings request body is the merged event and user-data map, with nothing added to it.
     */
    private void sendSettingsMsg(DYSettingsMsg settingsMsg) {
        JSONObject jsonObject = getFullMapForMsg(settingsMsg);
        DYLogger.d("settings data: \n", jsonObject);
        launchTask(settingsMsg, jsonObject);
    }

    /**
     * The smart-type batch body is the user-data map plus "version" and "events". It is sent under
     * a new MSG_TRACK_SMART_OBJECT message, even when the array also holds smart-action entries.
     */
    private void sendSmartTypeEvent(JSONArray eventsArray) {
        JSONObject jsonObject = getJsonInnerUserDataMap();

        try {
            jsonObject.put("version", BATCH_EVENTS_VERSION);
            jsonObject.put("events", eventsArray);
            launchTask(new DYEventsMsg(DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_OBJECT), jsonObject);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Adds the user properties and the external user id to the merged map. A JSONException means
     * this update is not sent.
     */
    private void sendUserDataToServer(DYSetUserDataEventMsg setUserDataMsg) {
        try {
            JSONObject jsonObject = getFullMapForMsg(setUserDataMsg);
            jsonObject.put("properties", setUserDataMsg.getUserData());
            jsonObject.put("customerUserIdentifier", setUserDataMsg.getExternalUserID());
            DYLogger.d("user data: \n", jsonObject);
            launchTask(setUserDataMsg, jsonObject);
        } catch (JSONException ignored) {
        }
    }

    /**
     * The tolerance setting is multiplied by 1000 and compared with the age in milliseconds. With
     * a tolerance of 30, a message aged 31000 ms is dropped, while one aged exactly 30000 ms is
     * still sent.
     */
    private boolean timeOutPassed(DYHttpBaseMsg msg) {
        long diff = System.currentTimeMillis() - msg.getTimeCreated();
        long timeOutTime = DYSettingsHandler.getSettings().getMessageDelayTolerance() * 1000L;
        return diff > timeOutTime;

    }

    /**
     * Reads the deque without removing anything from it. Immediate sends happen as each message is
     * met. The three batches are sent only after the loop, in this order: general events,
     * recommendation tracking, smart type. A batch with no entries is not sent.
     */
    public void startSendingMsgsToServer(ArrayDeque<DYHttpBaseMsg> dataArrayDeque) {
        JSONArray eventsJSONArray = new JSONArray();
        JSONArray rcomEventsArray = new JSONArray();
        JSONArray smartTypeEventsArray = new JSONArray();


        for (DYHttpBaseMsg msg : dataArrayDeque) {
            if (msg == null) {
                DYLogger.w("message is null??");
                continue;
            }

            // Expired messages are skipped before dispatch, so they add nothing to any batch.
            if(timeOutPassed(msg)){
                DYLogger.d("message is too much time in the queue,not sending");
                continue;
            }

            DYHttpBaseMsg.DYHttpMsgType msgType = msg.getMsgType();

            DYLogger.developer("Processing msg ", msgType);
            switch (msgType) {

                case MSG_INIT:
                    sendIdToServer((DYInitEventMsg) msg);
                    break;
                case MSG_OPT_CONSENT:
                    sendOptConsent((DYOptConsentMsg) msg);
                    break;
                case MSG_CUSTOM_EVENT:
                    DYTrackCustomEventMsg trackEventMsg = (DYTrackCustomEventMsg) msg;
                    eventsJSONArray.put(getCustomEventObject(trackEventMsg));
                    break;
                case MSG_PAGE_VIEW:
                    DYPageViewEventMsg pageViewEventMsg = (DYPageViewEventMsg) msg;
                    eventsJSONArray.put(getPageViewObject(pageViewEventMsg));
                    break;
                case MSG_SETTINGS:
                    sendSettingsMsg((DYSettingsMsg) msg);
                    break;
                case MSG_USER_IDENTIFIER:
                    sendUserDataToServer((DYSetUserDataEventMsg) msg);
                    break;
                case MSG_ERROR_LOG:
                    sendLogToServer((DYErrorLogMsg) msg);
                    break;
                // These requests carry no body, which also means launchTask skips the local
                // broadcast for them.
                case MSG_GET_SCRIPTS:
                case MSG_GET_DATA:
                    launchTask(msg, null);
                    break;
                case MSG_CUSTOM_MSG:
                    sendCustomMsg((DYCustomHttpMsg) msg);
                    break;
                case MSG_TRACK_SMART_OBJECT: {
                    DYTrackSmartTypeMsg smartTypeMsg = (DYTrackSmartTypeMsg) msg;
                    smartTypeEventsArray.put(getTrackSmartTypeObject(smartTypeMsg));
                }
                break;
                case MSG_TRACK_SMART_ACTION: {
                    DYTrackSmartTypeMsg smartTypeMsg = (DYTrackSmartTypeMsg) msg;
                    smartTypeEventsArray.put(getTrackSmartTypeObject(smartTypeMsg));
                }
                break;
                case MSG_GET_RECOMMENDATION:
                    sendRecommendationRequest((DYGetRecommendationMsg) msg);
                    break;
                case MSG_TRACK_RCOM:
                    DYTrackRcomEvent rcomEvent = (DYTrackRcomEvent) msg;
                    rcomEventsArray.put(getRcomEventObject(rcomEvent));

                    break;
                case MSG_REPORT_DATA_TO_SERVER:
                    handleSendScriptDataToServer((DYReportScriptDataToServerMsg)msg);
                    break;
                case MSG_PRODUCT_ACTIVITY_DATA:
                    sendProductActivityDataReq((DYProductActivityDataMsg)msg);
                    break;
                // A message type that is not listed here is silently ignored.
                default:
                    break;
            }
        }

        // Custom events and page views share this one batch, in queue order.
        if (eventsJSONArray.length() > 0) {
            int msgArraySize = eventsJSONArray.length();
            DYLogger.d("Sending ", msgArraySize, " msgs");

            sendEvents(eventsJSONArray);
        }

        int rcomEventArraySize = rcomEventsArray.length();
        if (rcomEventArraySize > 0) {
            DYLogger.d("Sending rcom events ", rcomEventArraySize, " msgs");

            sendRcomEvents(rcomEventsArray);
        }
        int smartObjectArraySize = smartTypeEventsArray.length();
        if (smartObjectArraySize > 0) {
            DYLogger.d("Sending smartType events ", smartObjectArraySize, " msgs");
            sendSmartTypeEvent(smartTypeEventsArray);
        }

    }


}
