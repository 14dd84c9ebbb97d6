/*
 * Wraps the outcome of one HTTP call, success or Volley failure, into a single object holding
 * status, timing, byte counts, headers, body text and parsed JSON. The success constructor copies
 * the message type first, then decodes the body, then judges the status. The failure constructor
 * records only timing and the error message. Both constructors catch any exception and log it, so
 * a partly filled object can still come back to the caller.
 */
package com.weldevex.http;

import android.text.TextUtils;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.json.DYJsonHelper;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONObject;

public class DYHttpResponse {

    public boolean mIsError = false;
    public String mErrorReason;
    public String mResponseString;
    public JSONObject mResponseJson;
    public int mStatusCode;
    public DYHttpBaseMsg mMsg;
    public DYHttpBaseMsg.DYHttpMsgType mMsgType;
    public long mTotalTimeMS;
    public NetworkResponse mResponse;
    public Map<String, String> mResponseHeaders;
    public int mBytesSent;
    public int mBytesReceived;


    public DYHttpResponse(NetworkResponse response, DYHttpBaseMsg msg, int bytesSent) {
        try {
            // The message type must be set before updateFullResponseText, which uses it to decide
            // whether the body is parsed as JSON.
            setMsg(msg);
            if (null != response) {
                mResponse = response;
                mTotalTimeMS = response.networkTimeMs;
                mBytesSent = bytesSent;

                updateFullResponseText();

                mStatusCode = mResponse.statusCode;
                mResponseHeaders = mResponse.headers;
                // Only 200 and 304 count as success, so a 201 or 204 that Volley hands over as a
                // normal response is still flagged as an error.
                if (mStatusCode != HttpURLConnection.HTTP_OK && mStatusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                    mIsError = true;
                }

                DYLogger.d("DYHttpResponse created: statusCode=", mStatusCode,
                        ", totalTime=", mTotalTimeMS, ", response=", mResponse);
            }
            // A non-empty "error" field in the JSON body marks the response as failed even with
            // status 200. optString yields an empty string when the field is absent, which leaves
            // the flag unchanged.
            if (!TextUtils.isEmpty(mErrorReason)) {
                mIsError = true;
            }
        } catch (Throwable e) {
            DYLogger.e(e, DYStrUtils.buildStr("Error in DYHttpResponse," + "Exception: ", e, ", URL: ", msg.getFullUrl()));
        }
    }

    public DYHttpResponse(VolleyError error, DYHttpBaseMsg msg, int bytesSent) {
        try {
            setMsg(msg);
            if (null != error) {
                // No status code or body is available here, so mStatusCode stays 0 and
                // mResponseJson stays null. mErrorReason may be null if the error carries no
                // message.
                mTotalTimeMS = error.getNetworkTimeMs();
                mBytesSent = bytesSent;
                mIsError = true;
                mErrorReason = error.getMessage();
            }
        } catch (Throwable e) {
            DYLogger.e(e, DYStrUtils.buildStr("Error in DYHttpResponse," + "Exception: ", e, ", URL: ", msg.getFullUrl()));
        }
    }

    private void setMsg(DYHttpBaseMsg msg) {
        // A null message leaves mMsg and mMsgType null, which makes every type check in
        // updateFullResponseText fall through to JSON parsing.
        if (null != msg) {
            mMsg = msg;
            mMsgType = msg.getMsgType();
        }
    }

    private void updateFullResponseText() {
        try {
            if (null != mResponse && null != mResponse.data) {
                // The byte count is the raw body length, and the text is always decoded as UTF-8,
                // whatever charset the headers name.
                mBytesReceived = mResponse.data.length;
                mResponseString = new String(mResponse.data, Charset.forName("UTF-8"));
            }
            if (null != mResponseString && !TextUtils.isEmpty(mResponseString.trim())) {
                // These three message types are not parsed as JSON, so they never get an error
                // reason from the body; a blank or whitespace-only body is skipped for every type.
                if (mMsgType != DYHttpBaseMsg.DYHttpMsgType.MSG_USER_IDENTIFIER &&
                        mMsgType != DYHttpBaseMsg.DYHttpMsgType.MSG_GET_SCRIPTS &&
                        mMsgType != DYHttpBaseMsg.DYHttpMsgType.MSG_GET_DATA) {
                    mResponseJson = DYJsonHelper.validJsonObject(mResponseString);
                }
                if (mResponseJson != null) {
                    mErrorReason = mResponseJson.optString("error");
                }
            }
        } catch (Throwable e) {
            DYLogger.d(e, "Http response exception: ", e, "ResponseString: ", mResponseString, "msgType: ", mMsgType);
        }
        DYLogger.d("Http ResponseString: ", mResponseString, ", msgType: ", mMsgType);

    }

    public boolean isError() {
        return mIsError;
    }

    public Map<String, String> getResponseHeaders() {
        return mResponseHeaders;
    }

    public Long getTotalTime() {
        return mTotalTimeMS;
    }

    public DYHttpBaseMsg.DYHttpMsgType getMsgType() {
        return mMsgType;
    }

    public JSONObject getResponseJson() {
        return mResponseJson;
    }

    public String getResponseString() {
        return mResponseString;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getErrorReason() {
        return mErrorReason;
    }

    public DYHttpBaseMsg getMsg() {
        return mMsg;
    }

    public int getBytesRecieved() {
        return mBytesReceived;
    }

    public int getBytesSent() {
        return mBytesSent;
    }
}
