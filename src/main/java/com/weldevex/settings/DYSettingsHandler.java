/*
 * Keeps the process-wide settings in static fields: the constructor loads a serialized backup or
 * creates defaults, and a server init response later replaces them. Server responses reach
 * handleInitMsg through onEvent and handleServerResponse; it builds new settings, carries over
 * locally set values, writes the result to the backup file and reapplies the logger settings.
 * Lifecycle events update only the page-view flag. A separate path reads an automation JSON config
 * and exposes its script URLs. getSettings returns null until an instance has been constructed.
 */
package com.weldevex.settings;

import android.Manifest;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFileHelper;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileReader;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.dyutils.permission.DYPermissionHelper;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.http.DYHttpResponse;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DYSettingsHandler extends DYAbstractEventsDispatcher {

    /**
     * Set by the constructor, replaced by handleInitMsg, and written to and read from the backup
     * file.
     */
    public static DYSettings sSettings = null;
    public static JSONObject sAutomationJson;
    public static boolean sUseAutoUrls;

    /**
     * Automation config is read before the backup. A null sSettings after readSettingsFromFile
     * means there was no backup path or the read failed; either way defaults are created.
     */
    public DYSettingsHandler() {
        automationConfig();
        readSettingsFromFile();
        // if its null it means there was no saved file
        if (sSettings == null) {
            DYLogger.d("No settings backup found, creating new DYSettings");
            sSettings = new DYSettings();
        } else {
            try {
                // A stored log level that fails to parse is ignored, so the logger keeps its
                // current level.
                DYLogger.setLogLevel(Integer.parseInt(sSettings.getLogLevel()));
            } catch (Exception e) {
            }
        }
    }

    // **************************  Automation URLs  ****************************

    public static void automationConfig(){
        // Runs only when the storage permission is granted. A failed read or a JSON parse error is
        // logged and leaves sUseAutoUrls false.
        try {
            if (DYPermissionHelper.permissionExist(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Read from the app's private files, which other apps cannot write
                String automationDir = DYStrUtils.buildPath(DYEngine.getContext().getFilesDir().toString(), "DYAutomation");
                if (automationDir == null) {
                    DYLogger.d("No file path for automation");
                    return;
                }
                String realPath = automationDir + "/" + "automationConfig.txt";
                File realPathAsFile = new File(realPath);
                if (realPathAsFile.exists() && realPathAsFile.isFile()) {
                    String jsonStr = DYFileReader.getStringFromFile(realPathAsFile);
                    sAutomationJson = new JSONObject(jsonStr);
                    sUseAutoUrls = true;
                    DYLogger.w(" Using Automation config ");
                } else {
                    DYLogger.d("Not using automation config");
                }

            }
        } catch (Throwable e) {
            DYLogger.e(e,"Error!");
        }
    }

    public static boolean useAutomationUrls(){
        return sUseAutoUrls;
    }

    /**
     * Fills the map all or nothing. getString throws if any of the three keys is missing, so a
     * config with staticURL and dynamicURL but no mobileScriptURL yields an empty map.
     */
    public static HashMap<String, String> getAutomationUrls(){
        HashMap<String, String> result = new HashMap<>();
        JSONObject automationJson = null;
        if(sAutomationJson != null) {
            automationJson = sAutomationJson.optJSONObject("scriptsURL");
        }
        if(automationJson != null){
            try {
                result.put("static.bin", automationJson.getString("staticURL"));
                result.put("mobileScript.bin", automationJson.getString("mobileScriptURL"));
                result.put("dynamic.bin", automationJson.getString("dynamicURL"));
            } catch (Throwable   e) { // Prevent RuntimeException
                DYLogger.d(DYStrUtils.buildStr("Cant build automation map automationJson=", sAutomationJson));
                result = new HashMap<>();
            }
        }
        return result;
    }

    /**
     * Returns null when no config was loaded or when it has no scriptsURL object.
     */
    public static JSONObject getAutomationUrlsJson(){
        JSONObject scriptsUrl = null;
        if(sAutomationJson != null) {
            scriptsUrl = sAutomationJson.optJSONObject("scriptsURL");
            if(scriptsUrl == null){
                DYLogger.d(DYStrUtils.buildStr("Didn't find scriptsURL in automationJson=", sAutomationJson));
            }
        }
        return  scriptsUrl;
    }

    // **************************  Settings Update  ****************************

    private void readSettingsFromFile(){
        File backupFile = null;
        try {
            backupFile =  DYFilePaths.getBackupSettingsFilePath();
            if (backupFile != null) {
                // If the cast or deserialization throws, the catch below deletes the backup file
                // so that the next start falls back to defaults.
                sSettings = (DYSettings) DYFileReader.deserializeObjectFromFile(backupFile);
                DYLogger.d("readSettingsFromFile from path ", backupFile.getAbsolutePath());
            }
        } catch (Throwable e) {
            DYLogger.e(e,"Failed to readSettingsFromFile");
            DYLogger.sendErrorLogMsg(e, "Failed to readSettingsFromFile");
            sSettings = null;
            DYFileHelper.removeFile(backupFile); // we probably have a settings file that is crashing us, delete it
        }
    }

    /**
     * Assumes sSettings is non-null, which the constructor guarantees.
     */
    private void handleActivityChangedMSG(DYActivityLifeCycleChangedMsg msg){
        if(sSettings.getAutoSendPageViews() !=  msg.getAutoSendPageViews()){
            sSettings.setAutoSendPageViews(msg.getAutoSendPageViews());
        }
    }

    /**
     * getJSONObject throws if "settings" is absent. handleServerResponse catches that, so the
     * current settings stay unchanged.
     */
    private void handleInitMsg(DYHttpResponse httpResponse) throws JSONException {
        if(httpResponse == null || httpResponse.getResponseJson() == null) {
            DYLogger.w("Failed to set settings init JSON is null");
            return;
        }
        JSONObject jsonResponse = httpResponse.getResponseJson();
        // The force-write timestamp is passed into the new settings so that a forced log write
        // survives an init.
        Long forceWriteToFileLong = sSettings.getForceWriteToFileTimestamp();
        JSONObject entryPoints = jsonResponse.optJSONObject("entryPoints");
        DYSettings settings = new DYSettings( jsonResponse.getJSONObject("settings"),
                entryPoints, forceWriteToFileLong);
        // A reply that names no restHost keeps the current one (e.g. from updateRestHost)
        if (!jsonResponse.getJSONObject("settings").has("restHost") && (entryPoints == null || !entryPoints.has("restHost"))) {
            settings.setRestHost(sSettings.getRestHost());
        }

        // These values are set locally rather than sent by the server, so they are copied from the
        // old settings before the swap.
        settings.setAutoSendPageViews(sSettings.getAutoSendPageViews());
        settings.setMobileConnectorPort(sSettings.getMobileConnectorPort());
        settings.setMobileConnectorHost(sSettings.getMobileConnectorHost());
        settings.setMobileConnectorWebSocketPort(sSettings.getMobileConnectorWebSocketPort());

        sSettings = settings;
        writeSettingsToFile();

        // Writing logs to a file forces the level down to at most 1. For example, logLevel "3"
        // with writeLogToFile 1 ends at level 1.
        boolean writeLogToFile = sSettings.getWriteLogToFile() == 1;
        DYLogger.setLogLevel(Integer.parseInt(sSettings.getLogLevel()));
        if(writeLogToFile &&DYLogger.getLogLevel() > 1){
            DYLogger.setLogLevel(1);
        }
        DYLogger.setWriteLogsToFile(writeLogToFile);
        DYLogger.d("settings from init JSON: ", sSettings);
    }

	/**
	 * Changes the settings in memory only. It is persisted on the next writeSettingsToFile, and
	 * handleInitMsg copies these values across.
	 */
	public void updateMobileConnectorHost(String host, int port) {
		sSettings.setMobileConnectorHost(host);
		sSettings.setMobileConnectorPort(port);
	}

	public void updateRestHost(String restHost) {
        sSettings.setRestHost(restHost);
    }

    /**
     * Persists whatever sSettings currently is, including null if called before construction.
     */
    public static void writeSettingsToFile(){
        File backupFile = DYFilePaths.getBackupSettingsFilePath();
        DYFileWriter.serializeToFile(sSettings, backupFile);
    }

    public static DYSettingsGetterItf getSettings(){
        return sSettings;
    }

    /**
     * Does nothing before settings exist. Otherwise it turns on file logging at level 1 and
     * persists the flag.
     */
    public static void setForceWriteLogTofile(){

        if(sSettings != null) {
            sSettings.setForceWriteLogTofile();
            DYLogger.setWriteLogsToFile(true);
            DYLogger.setLogLevel(1);
            writeSettingsToFile();
        }

    }

    // ***********************  Events listener  ****************************

    @Override
    public String getName() {
        return "DYSettingsHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder eventMsg) {

        // Any other event type is ignored.
        switch (eventMsg.getEventType()){
            case DY_ON_SERVER_RESPONSE:
                handleServerResponse(eventMsg.getDYServerResponseEventMsg().getHttpResponse());
                break;
            case DY_ACTIVITY_LIFE_CYCLE_STATUS_CHANGE:
                handleActivityChangedMSG(eventMsg.getDYActivityLifeCycleChangedMsg());
                break;
        }
    }

    /**
     * Error responses and message types other than MSG_INIT are skipped. Any exception during
     * parsing is logged and not rethrown, so one bad response cannot break event dispatch.
     */
    public void handleServerResponse(DYHttpResponse httpResponse){
        try {
            if(httpResponse != null && !httpResponse.isError()){
                switch (httpResponse.getMsgType()){
                    case MSG_INIT:
                        handleInitMsg(httpResponse);
                }
            }
        }catch (Throwable ex){
            DYLogger.e(ex,"Exception in parsing settings: ",ex);
        }

    }
}
