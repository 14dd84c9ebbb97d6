/*
 * Keeps one static user-data record in step with app events and saves it to a backup file. The
 * constructor loads any saved record, sets the secret and optional user ID on it, calls costruct
 * and saves it. Each event is handled in onEvent by a helper, and the file is rewritten only when
 * that helper returns true. Activity changes and clearSessionID write the file themselves. Other
 * code reads the record through getInnerUserData, which returns null until a handler has been
 * constructed.
 */
package com.weldevex.userdata;

import android.location.Location;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFileHelper;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileReader;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.location.DYLocationHandler;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class DYUserDataHandler extends DYAbstractEventsDispatcher {
    /**
     * Static, so every instance and the static methods share one record; it is null until the
     * constructor or readDataFromFile sets it.
     */
    public static DYInnerUserData sUserData;

    public DYUserDataHandler(String secret, String userId) {
        // Reading first keeps every saved field of an existing record; only the secret, and the
        // user ID when it is non-null, are overwritten. If the read fails, sUserData is null and a
        // new record is built.
        readDataFromFile();

        if (sUserData != null) {
            sUserData.setSecret(secret);
            if (userId != null) {
                sUserData.setUserID(userId);
            }
        } else {
            sUserData = new DYInnerUserData(secret, userId);
        }
        // costruct runs on both a loaded and a new record, and the save that follows makes the
        // file hold the new secret.
        sUserData.costruct();
        writeDataToFile();
    }

    /**
     * Needs the constructor to have run first, because it uses sUserData directly; as a static
     * method it writes the file itself rather than through writeDataToFile.
     */
    public static void clearSessionID(){
        sUserData.setSessionID(null);
        DYFileWriter.serializeToFile(sUserData, DYFilePaths.getBackupUserDataFilePath());
    }

    @Override
    public String getName() {
        return "DYUserDataHandler";
    }

//region onEvent

    @Override
    public void onEvent(DYEventMsgHolder eventMsgHolder) {
        // Page-view and site-var changes leave this false, so they stay in memory until a later
        // event or an activity change rewrites the file.
        boolean writeToFile = false;

        switch(eventMsgHolder.getEventType()) {
            case DY_ON_NEW_LOCATION: {
                writeToFile = updateUserLocation(eventMsgHolder);
                break;
            }
            case DY_PAGE_VIEW_CALLED: {
                DYPageViewEventMsg dyPageViewEventMsg = eventMsgHolder.getDYPageViewEventMsg();
                sUserData.setPageViewUniqueID(dyPageViewEventMsg.getUniqueID());
                // Each page view adds one to the counter, so a count of 4 becomes 5, and the
                // unique ID is replaced with the latest one.
                sUserData.setPageViewCounter(sUserData.getPageViewCounter() + 1);
                break;
            }
            case DY_SET_USER_DATA: {
                writeToFile = updateUserData(eventMsgHolder.getDYSetUserDataEventMsg().getUserData());
                break;
            }
            case DY_ON_SERVER_RESPONSE: {
                DYHttpResponse response = eventMsgHolder.getDYServerResponseEventMsg().getHttpResponse();
                writeToFile = updateUserDataFromInit(response);
                break;
            }
            case DY_SET_AFFINITIES: {
                writeToFile = setUserAffinities(eventMsgHolder.getDYSetAffinitiesMsg().getAffinities());
                break;
            }
            case DY_SET_SITE_VARS: {
                setSiteVars(eventMsgHolder.getDYSetSiteVarsEventMsg().getSiteVars());
                break;
            }
            case DY_CLEAR_SITE_VARS: {
                clearSiteVars(eventMsgHolder.getDYClearSiteVarsEventMsg().getNames());
                break;
            }
            // handleActivityChange writes the file itself, so writeToFile stays false here.
            case DY_ACTIVITY_LIFE_CYCLE_CHANGED:
                handleActivityChange(eventMsgHolder.getDYActivityLifeCycleChangedMsg());
                break;
        }

        if (writeToFile) {
            writeDataToFile();
        }
    }

//endregion //onEvent

//region toolboxAPI

    public static DYInnerUserDataGetterItf getInnerUserData() {
        return sUserData;
    }


//endregion //toolboxAPI

//region private

    private void handleActivityChange(DYActivityLifeCycleChangedMsg msg) {
        if (msg.getActivitiesList() != null) {
            int numOfActivitys = msg.getActivitiesList().size();
            // Zero live activities is treated as the app going to the background. The current time
            // in milliseconds is stored as a decimal string and cleared again by the next init
            // response.
            if (numOfActivitys == 0) {
                String timeInMillis = Long.toString(System.currentTimeMillis());
                sUserData.setMovedToBackgroundTime(timeInMillis);
                DYLogger.d("NumOfActivitys: " , numOfActivitys, ", Setting MovedToBackgroundTime to " , timeInMillis);
                writeDataToFile();
            }
        }
    }

    private boolean updateUserLocation(DYEventMsgHolder eventMsgHolder) {
        return decodeLocation(eventMsgHolder.getDYOnNewLocationEventMsg().getLocation());
    }

    private boolean decodeLocation(Location location) {
        HashMap<String, String> data = DYLocationHandler.getMapAddressFromLocation(location);
        // A null address map leaves the stored address unchanged and skips the file write.
        if (data != null) {
            sUserData.setAddress(data);
            return true;
        }

        return false;
    }

    private boolean updateUserDataFromInit(DYHttpResponse response) {
        boolean wasSet = false;
        // Only a successful MSG_INIT response whose JSON has at least one key is used;
        // JSONObject.length() counts keys.
        if(response != null && !response.isError() && response.getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_INIT && response.getResponseJson() != null && response.getResponseJson().length() > 0) {

            // The null default tells a missing key apart from a present one. The user ID is also
            // handed to DYEngine.setUserIdToPref.
            if (response.getResponseJson().optString("userID", null) != null) {
                String userID = response.getResponseJson().optString("userID");
                sUserData.setUserID(userID);
                DYEngine.setUserIdToPref(userID);
                wasSet = true;
                DYLogger.d("userID set: ", userID);
            }

            String sessionID = response.getResponseJson().optString("sessionID", null);
            if (sessionID != null) {
                sUserData.setSessionID(sessionID);
                wasSet = true;
                DYLogger.d("sessionID set: ", sessionID);
            }

            String sectionID = response.getResponseJson().optString("sectionID", null);
            if (sectionID != null) {
                sUserData.setSectionID(sectionID);
                wasSet = true;
                DYLogger.d("sectionID set: ", sectionID);
            }

            // The init reply ends the background period recorded in handleActivityChange, so the
            // timestamp is cleared and the change is saved.
            if (sUserData.getMovedToBackgroundTime() != null) {
                sUserData.setMovedToBackgroundTime(null);
                wasSet = true;
                DYLogger.d("Init returned, Setting MovedToBackgroundTime to null");
            }
        }
        return wasSet;
    }

    private boolean updateUserData(JSONObject userDataJson) {
        // Always reports a change, so every DY_SET_USER_DATA event rewrites the file.
        sUserData.addJsonObject(userDataJson);
        return true;
    }

    private boolean setUserAffinities(JSONObject userAffinities) {
        sUserData.setAffinities(userAffinities);
        return true;
    }

    private void setSiteVars(HashMap<String, String> siteVars) {
        // The JSONObject(Map) constructor copies the map's entries; the result is passed to
        // setSvars without a file write.
        JSONObject siteVarsJson = new JSONObject(siteVars);
        sUserData.setSvars(siteVarsJson);
    }

    private void clearSiteVars(String[] names){
        sUserData.clearSiteVars(names);
    }

    private void writeDataToFile() {
        DYLogger.d("write user data to file");
        DYFileWriter.serializeToFile(sUserData, DYFilePaths.getBackupUserDataFilePath());
    }


    private void readDataFromFile() {
        File userDataFile = null;
        try {
            userDataFile = DYFilePaths.getBackupUserDataFilePath();
            // A file holding another type fails the cast with ClassCastException. Any Throwable
            // resets the record to null and deletes the file, so the same file is not read again
            // on the next start.
            sUserData = (DYInnerUserData)DYFileReader.deserializeObjectFromFile(userDataFile);
        } catch (Throwable t) {
            DYLogger.e(t, "Failed to readDataFromFile DYUserDataHandler");
            DYLogger.sendErrorLogMsg(t, "Failed to readDataFromFile DYUserDataHandler");
            sUserData = null;
            DYFileHelper.removeFile(userDataFile);
        }
    }

//endregion //private
}
