/*
 * Turns a data push payload into a shown notification and reports impression and click events to
 * the backend. handlePushMessage parses the "notificationData" JSON and builds an impression
 * report from the "tracking" JSON through extractDataForReport. It then raises the notification
 * and posts that report with sendReport. extractDataForClickReport builds a similar report from
 * the extras of a tapped notification, marking each event as a click. Each report is the tracking
 * object with a "type" field stamped on every entry of its "events" array, sent as a JSON POST
 * body to the logVar endpoint.
 */
package com.weldevex.dypush;

import android.content.Context;
import android.os.Bundle;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldevex.http.DYAsyncHttpRequest;
import com.weldevex.http.volley.toolbox.StringRequest;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.ui.DYNativeNotifHolder;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;

import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYPushNotifHandler {
    /**
     * Lazily created shared instance; the class keeps no other state, so its methods act only on
     * their arguments.
     */
    public static DYPushNotifHandler INSTANCE;
    
    public static DYPushNotifHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DYPushNotifHandler();
        }
        return INSTANCE;
    }
    
    public void handlePushMessage(RemoteMessage remoteMessage, Context context) {
        try {
            Map<String, String> remoteMsgHashMap = remoteMessage.getData();
            // Payloads without a notificationData key are ignored without logging.
            String notificationData = remoteMsgHashMap.get("notificationData");
            if (notificationData != null) {
                JSONObject notifJSON = new JSONObject(notificationData);
                // If the tracking JSON fails to parse, this is null and sendReport sends nothing,
                // but the notification is still raised.
                JSONObject impressionDataJSON = extractDataForReport(remoteMsgHashMap, "imp");
                DYNativeNotifHolder nativeNotifHolder = new DYNativeNotifHolder(notifJSON, impressionDataJSON);
                // The notification is raised before the report is sent, so an exception while
                // raising skips the impression report.
                DYNotificationHandler.raiseNotification(nativeNotifHolder, context);
                sendReport(impressionDataJSON);
            }
        } catch (Throwable tb) {
            // Any failure, including malformed notificationData, is logged here rather than thrown
            // back into the messaging service.
            DYLogger.sendErrorLogMsg(tb, "Handle push message failed");
        }
    }

    /**
     * Parses the "tracking" value and sets "type" on every event; for example, type "imp" turns
     * {"events":[{"id":1}]} into {"events":[{"id":1,"type":"imp"}]}.
     */
    public static JSONObject extractDataForReport(Map<String, String> remoteMsgHashMap , String type) {
        JSONObject returnJSON = null;
        try {
            String tracking = remoteMsgHashMap.get("tracking");
            // Assigned before the events are read, so a missing events array or a non-object entry
            // still returns the object as parsed and stamped so far.
            returnJSON = new JSONObject(tracking);
            JSONArray events = returnJSON.getJSONArray("events");

            for (int i = 0; i < events.length(); i++) {
                events.getJSONObject(i).put("type", type);
            }
        } catch (Throwable tb) {
            DYLogger.sendErrorLogMsg(tb, "extractDataForReport for push notification failed ");
        }
        return returnJSON;
    }


    /**
     * Builds a click report from a notification's extras. It returns null unless the
     * dyNotification flag is true and dyTrackingData is present and parses. Each event gets type
     * "c" and useExpSessionPlaceholder set to the string "true".
     */
    public static JSONObject extractDataForClickReport(Bundle extras) {
        JSONObject returnJSON = null;
        // getBoolean yields false when the key is absent, so bundles from other notifications
        // return null.
        boolean isDYNotification = extras.getBoolean("dyNotification");
        if (isDYNotification) {
            try {
                String tracking = extras.getString("dyTrackingData");

                if (tracking != null) {
                    returnJSON = new JSONObject(tracking);
                    JSONArray events = returnJSON.getJSONArray("events");

                    for (int i = 0; i < events.length(); i++) {
                        events.getJSONObject(i).put("type", "c");
                        events.getJSONObject(i).put("useExpSessionPlaceholder", "true");
                    }
                }
            } catch (Throwable tb) {
                DYLogger.sendErrorLogMsg(tb, "extractDataForClickReport from push notification failed ");
            }
        }

        return returnJSON;
    }

    /**
     * Null or empty data and preview mode send nothing. Reports go through the SDK's shared request
     * queue, and all errors are swallowed.
     */
    public static void sendReport(final JSONObject data) {
        if (data == null || data.length() == 0) {
            return;
        }
        // Preview sessions are skipped, so previewing a notification adds nothing to the reports.
        if (DYUIUtils.getInstance().inPreviewMode()) {
            return;
        }
        try {
            // Adds to the static queue shared with DYAsyncHttpRequest rather than creating a queue
            // per report.
            RequestQueue requestQueue = DYAsyncHttpRequest.sRequestQueue;
            // The endpoint is joined from the backend scheme, the REST host and the logVar path,
            // read from the settings on every report.
            String strEP = DYStrUtils.buildStr(DYSettingsHandler.getSettings().getBackendScheme(), DYSettingsHandler.getSettings().getRestHost(), "/services/customer/logVar");

            StringRequest stringRequest = new StringRequest(Request.Method.POST, strEP,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Outcomes are only logged; nothing is passed back to the caller of
                            // sendReport.
                            DYLogger.d("Push sendReport response ", response);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            DYLogger.d("Push sendReport error ", error.toString());

                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    // Declares the body as UTF-8 JSON, matching how getBody encodes the report.
                    return "application/json; charset=utf-8";
                }

                @Override
                public byte[] getBody() {
                    byte[] bytes = null;
                    try {
                        if (data != null) {
                            // Serializes the captured report object at the moment Volley asks for
                            // the body.
                            bytes = data.toString().getBytes(Charset.forName("UTF-8"));
                        }
                    } catch (Throwable tb) {
                    }

                    return bytes;
                }

                // The reply body is ignored: the parsed result is the HTTP status code as text,
                // for example "200", with the cache headers of the reply.
                @Override
                public Response<String> parseNetworkResponse(NetworkResponse response) {

                    String dataString = "";
                    if (response != null) {
                        dataString = String.valueOf(response.statusCode);
                    }
                    return Response.success(dataString, HttpHeaderParser.parseCacheHeaders(response));
                }
            };

            // Only enqueues the request; sendReport returns before the POST completes.
            requestQueue.add(stringRequest);
        } catch (Throwable error) {

        }

    }
}
