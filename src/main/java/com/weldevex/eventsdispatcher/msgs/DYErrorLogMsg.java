/*
 * POST request reporting a Throwable, also usable as a dispatcher event. The constructor fills a
 * JSON object with the exception class name, its message and a stack string that adds the app name
 * and version, the device and the OS. When the server answers 200 and file logging is on, an
 * "errorStatus" of "log_missing" makes the message attach the log file content and dispatch itself
 * once more as DY_ON_EXCEPTION_HAPPENED. When file logging is off, a 200 reply turns on forced log
 * writing instead.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.userdata.DYInnerUserDataGetterItf;
import com.weldevex.userdata.DYUserDataHandler;
import com.android.volley.Request;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DYErrorLogMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public JSONObject errorJson;
    /**
     * Counts resends after "log_missing"; any non-zero value stops this message from being resent
     * again.
     */
    public int mRetries = 0;

    public DYErrorLogMsg(Throwable e) {
        errorJson = new JSONObject();
        createJson(e);
    }

    private void createJson(Throwable e) {
        // Any exception here is swallowed, so the JSON keeps only the keys put before it; a
        // failure while reading user data leaves just "name" and "reason".
        try {
            errorJson.put("name", e.getClass().getName());
            errorJson.put("reason", e.getMessage());
            DYInnerUserDataGetterItf userData = DYUserDataHandler.getInnerUserData();
            String appName = userData.getHostingAppName();
            String appVersion = userData.getHostingAppVersion();
            String deviceName = userData.getDeviceName();
            String os = userData.getPlatformOS();
            String stackTrace = DYLogger.getStackTrace(e);
            String stack = "AppName= " + appName + "_" + appVersion + ", Device=" + deviceName + ", OS=" + os + ", Stack=" + stackTrace;
            errorJson.put("stack", stack);
        } catch (Exception ex) {
        }
    }

    @Override
    public void completeFunc(DYHttpResponse response) {
        if (response != null) {
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                if (DYSettingsHandler.getSettings().getWriteLogToFile() == 1) {
                    JSONObject jsonObject = response.getResponseJson();
                    String errorStatus = null;

                    if (jsonObject != null) {
                        // optString returns an empty string when the key is missing, so
                        // errorStatus stays null only when the body has no JSON.
                        errorStatus = jsonObject.optString("errorStatus");//have value
                    }

                    if (errorStatus != null && errorStatus.equals("log_missing") && mRetries == 0) {
                        DYLogger.d("log file is missing on server,trying to send");
                        String fullLog = DYFilePaths.getLogFileContent();
                        setFullLog(fullLog);
                        DYEngine.getDispatcher().onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXCEPTION_HAPPENED, this));
                        mRetries++;//make sure its sent one time
                    }
                } else {
                    DYSettingsHandler.setForceWriteLogTofile();
                }
            }
        }
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_ERROR_LOG;
    }

    /**
     * True until setFullLog stores a non-null log; in org.json, putting a null value removes the
     * key.
     */
    public boolean isFullLogNull() {
        return errorJson.opt("fullLog") == null;
    }

    public void setFullLog(String log) {
        try {
            errorJson.put("fullLog", log);
        } catch (JSONException e) {
        }
    }


    public JSONObject getJsonError() {
        return errorJson;
    }
}
