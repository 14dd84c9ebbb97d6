/*
 * GET request that downloads a file and saves it under a folder picked by its message type. On a
 * 200 reply the body string is written to the built path and the outcome is logged. A 304 is only
 * logged, and other codes write nothing. Whatever the outcome, including a null response, a
 * DY_ON_SERVER_RESPONSE event wrapping the response is then sent to the dispatcher.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

import java.io.File;
import java.net.HttpURLConnection;

public class DYDownloadFileMsg extends DYHttpBaseMsg {

    public String mName;
    public DYHttpMsgType mType;

    public DYDownloadFileMsg(String fullUrl, DYHttpMsgType type, String name) {
        mFullUrl = fullUrl;
        mType = type;
        mName = name;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.GET; 
    }

    @Override
    public void completeFunc(DYHttpResponse response) {
        if (response != null) {
            switch (response.getStatusCode()) {
                case HttpURLConnection.HTTP_OK: {
                    String data = response.getResponseString();
                    String path = buildPath(mName);
                    if (DYFileWriter.writeToFile(data, path)) {
                        DYLogger.d(DYStrUtils.buildStr("DYTime: ", DYLogger.getTimeSinceStartImMillis(),", file download completed, path =",path)); 
                    } else {
                        DYLogger.e(null,DYStrUtils.buildStr("DYTime: ", DYLogger.getTimeSinceStartImMillis(),", file download failed, path =",path));
                    }
                    break;
                }
                case HttpURLConnection.HTTP_NOT_MODIFIED: {
                    DYLogger.d("Got NOT_MODIFIED from server file=" + mName);
                    break;
                }
            }

        }
        // Runs outside the null check, so the event is sent for failed or empty replies too.
        mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_SERVER_RESPONSE, new DYServerResponseEventMsg(response)));
    }

    /**
     * Joins the folder, a slash and the name: MSG_GET_SCRIPTS with name "a.js" gives the scripts
     * folder followed by "/a.js". For any other type the error is logged and the result is just
     * "/" plus the name.
     */
    private String buildPath(String fileName) {
        File file = null;
        StringBuilder res = new StringBuilder();
        switch (mType) {
            case MSG_GET_SCRIPTS:
                file = DYFilePaths.getScriptsFolder();
                res.append(file);
                break;
            case MSG_GET_DATA:
                file = DYFilePaths.getDataFolder();
                res.append(file);
                break;
            default: {
                DYLogger.e(null,"Http msg type does not match file download msg" + mType);
            }

        }
        res.append("/").append(fileName);
        return res.toString();
    }

    public String getName() {
        return mName;
    }

    @Override
    public DYHttpMsgType getMsgType() {

        // A message built with a null type reports MSG_UNDEFINED instead of null.
        if (mType == null) {
            return DYHttpMsgType.MSG_UNDEFINED;
        }
        return mType;
    }
}
