/*
 * Sends a JSON request to a validation backend on a background thread and passes the reply text to
 * a callback. getData picks the URL path by call type and builds the address from the settings
 * scheme, validation host and port. It removes every "exps" key from the entries of an "events"
 * array, adds the session key and value held by this object, then writes the body and reads the
 * reply. The callback gets the reply, or an empty string after a non-200 status or any exception,
 * and it runs on the worker thread.
 */
package com.weldevex.ui.implhelper;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.settings.DYSettingsHandler;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYImplHelperNetwork {

    /**
     * Sent with every request as sessionKey and sessionValue. Both are read on the worker thread
     * when the body is built, so a change made after getData returns can still reach a pending
     * request.
     */
    public String mSessionKey = "";
    public String mSessionValue = "";

    public void getData(JSONObject vDataToSend, final DY_CALL_TYPE vCallType,
                        final DYStringParamHandler vOnCompletion) {

        // A non-null argument is the caller's own object, so the exps removal and the session
        // entries added below change it in place.
        final JSONObject httpData = vDataToSend != null ? vDataToSend : new JSONObject();

        new Thread(new DYRunnable("DYImplHelperNetwork") {
            @Override
            public void onRun() {
                HttpURLConnection con = null;
                try {

                    // Only objects inside an events array lose exps, and a missing events value is
                    // skipped. An element that is not an object throws, which ends the call with
                    // an empty result.
                    JSONArray events = httpData.optJSONArray("events");
                    if (events != null) {
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject jsonObject = events.getJSONObject(i);
                            jsonObject.remove("exps");
                        }
                    }

                    StringBuilder strBld = new StringBuilder();
                    String path;
                    strBld.append(DYSettingsHandler.getSettings().getBackendScheme());
                    strBld.append(DYSettingsHandler.getSettings().getValidationHost());
                    strBld.append(":");
                    strBld.append(DYSettingsHandler.getSettings().getValidationPort());
                    switch (vCallType) {
                        case VALIDATE_EVENTS_CALL:
                            path = DYSettingsHandler.getSettings().getValidateData();
                            break;
                        case AUDIENCE_CALL:
                            path = DYSettingsHandler.getSettings().getAudienceNames();
                            break;
                        case IS_AUTHORIZED_CALL:
                            path = DYSettingsHandler.getSettings().getIsAuthorized();
                            break;
                        default:
                            // This wont happen
                            path = "";
                    }
                    strBld.append(path);

                    URL url = new URL(strBld.toString());
                    con = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    con.setUseCaches(false);
                    con.setRequestProperty("Content-Type", "application/json");
                    con.connect();
                    httpData.put("sessionKey", mSessionKey);
                    httpData.put("sessionValue", mSessionValue);

                    // The body is sent as UTF-8, so text outside ASCII reaches the server intact.
                    try (DataOutputStream wr = new DataOutputStream(con.getOutputStream())) {
                        wr.write(httpData.toString().getBytes(Charset.forName("UTF-8")));
                        wr.flush();
                    }

                    StringBuilder sb = new StringBuilder();
                    String line;

                    // Any status other than 200 leaves sb empty, so the callback gets "" just as
                    // it does on failure. On 200, each line is re-joined with a trailing newline,
                    // so a body "a\nb" arrives as "a\nb\n".
                    int responseCode = con.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        try (BufferedReader br = new BufferedReader(
                                new InputStreamReader(con.getInputStream(), Charset.forName("UTF-8")))) {
                            while ((line = br.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                        }
                    }
                    if (vOnCompletion != null) {
                        vOnCompletion.onEnd(sb.toString());
                    }

                } catch (Exception e) {
                    DYLogger.d("dyexception: " + e.toString());
                    if (vOnCompletion != null) {
                        vOnCompletion.onEnd("");
                    }
                } finally {
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    public void setSessionKey(String vSessionKey) {
        mSessionKey = vSessionKey;
    }

    public void setSessionValue(String vSessionValue) {
        mSessionValue = vSessionValue;
    }
}
