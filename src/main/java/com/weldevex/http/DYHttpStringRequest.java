/*
 * Volley request that carries one message and its optional JSON body, adds per-type headers, and
 * hands the result back to the message's completeFunc. On the network thread, parseNetworkResponse
 * builds the DYHttpResponse and stores it. Volley then calls a deliver method, which moves
 * onResponse or onError onto one shared single-thread executor, so completions from all requests
 * run one after another. getBody records the bytes sent so that the response built later can
 * report them.
 */
package com.weldevex.http;

import android.text.TextUtils;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.eventsdispatcher.msgs.DYDownloadFileMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.weldevex.http.volley.toolbox.StringRequest;
import com.weldevex.state.DYStateHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DYHttpStringRequest extends StringRequest {
    public DYHttpBaseMsg mMsg;
    public JSONObject mJsonBody;
    public Map<String, String> mRespondHeaders = new HashMap<>();
    public Map<String, String> mRequestHeaders = new HashMap<>();
    public int mBytesSent;
    /**
     * Static and single-threaded, so every instance's callbacks queue here in delivery order, and
     * message completion runs off Volley's delivery thread.
     */
    public static ExecutorService sSerialExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory("DYHttpStringRequest"));
    /**
     * Written by parseNetworkResponse or onError and read by onResponse and getStats; it stays
     * null until one of those has run.
     */
    public DYHttpResponse mHttpResponse;


    public DYHttpStringRequest(DYHttpBaseMsg dyHttpBaseMsg, JSONObject jsonBody) {
        // No listeners are passed, so results reach the message only through the overridden
        // deliver methods.
        super(dyHttpBaseMsg.getHTTPMethod(), dyHttpBaseMsg.getFullUrl(), null, null);
        mMsg = dyHttpBaseMsg;
        mJsonBody = jsonBody;
        DYHttpBaseMsg.DYHttpMsgType msgType = dyHttpBaseMsg.getMsgType();
        DYLogger.d("init DYHttpStringRequest,fullURL: ", mMsg.getFullUrl(), ", msgType: ", msgType, ",DYTime: ", DYLogger.getTimeSinceStartImMillis());
        switch (msgType) {
            case MSG_GET_SCRIPTS:
                setHeaders("If-Modified-Since", mMsg);
                break;
            case MSG_GET_DATA:
                setHeaders("hashedExps", mMsg);
                break;
            default:
                break;
        }
        if (dyHttpBaseMsg.getHTTPMethod() == Method.POST) {
            mRequestHeaders.put("Content-Type", "application/json");
        }
    }

    private String getStats(String responsedResult) {
        // Status reads "error" and time reads -1 when no response object exists yet.
        String status = mHttpResponse == null ? "error" : DYStrUtils.buildStr(mHttpResponse.getStatusCode());
        String body = "nullBody";
        // In the log, bodies of these four types are replaced by a placeholder; other types print
        // their JSON body, or "nullBody" when there is none.
        switch (mMsg.getMsgType()) {
            case MSG_ERROR_LOG:
            case MSG_GET_SCRIPTS:
            case MSG_GET_DATA:
            case MSG_GET_RECOMMENDATION:
                body = "data body, not printed";
                break;
            default: //all other mMsg types
                if (mJsonBody != null) {
                    body = mJsonBody.toString();
                }
                break;
        }
        return DYStrUtils.buildStr("DYTime: ", DYLogger.getTimeSinceStartImMillis(), ", Http call got - result: ", status,
                ", msg: ", mMsg.getMsgType(), ", Time took: ", mHttpResponse == null ? -1L : mHttpResponse.getTotalTime().longValue(), "ms" + ", url:", mMsg.getFullUrl(),
                ",Body: ", body, ", response from server: ", responsedResult,"\n respond headers: ", mRespondHeaders == null ? null :mRespondHeaders.toString(),"\n Request Header: ",mRequestHeaders == null ? null :mRequestHeaders.toString());
    }

    // Adds the stored file modification value of the downloaded file as a request header
    private void setHeaders(String headerName,DYHttpBaseMsg msg) {
        // The cast requires the message to be a DYDownloadFileMsg, which the two types the
        // constructor calls this for must satisfy. A null or empty stored value adds no header.
        String name = ((DYDownloadFileMsg) msg).getName();
        String headerValue = DYStateHandler.getState().getFileModification(name);
        if (!TextUtils.isEmpty(headerValue)){
            mRequestHeaders.put(headerName, headerValue);
        }
    }

    private void volleyErrorLog(VolleyError error) {
        if (1 <= DYLogger.getLogLevel()) {
            StringBuilder volleyErrorMsg = new StringBuilder("Volley network error");
            if (error.getClass().equals(TimeoutError.class) || error instanceof TimeoutError) {
                volleyErrorMsg.append("-timeout");
            }
            DYLogger.sendErrorLogMsg(new Throwable(volleyErrorMsg.toString()), error.getMessage());
        }
    }

    @Override
    public void deliverError(final VolleyError error) {
        DYRunnable dyRunnable = new DYRunnable("DYHttpStringRequest onError") {
            @Override
            public void onRun() {
                DYHttpStringRequest.this.onError(error);
            }
        };
        sSerialExecutor.execute(dyRunnable);
    }

    @Override
    public void deliverResponse(final String response) {
        DYRunnable dyRunnable = new DYRunnable("DYHttpStringRequest onResponse") {
            @Override
            public void onRun() {
                DYHttpStringRequest.this.onResponse(response);
            }
        };
        sSerialExecutor.execute(dyRunnable);
    }

    @Override
    public byte[] getBody() {
        byte[] bytesBody = null;
        try {
            if (mJsonBody != null) {
                // The bytes use the platform default charset. Their length is stored as a side
                // effect so the response built later reports it. With no JSON body, null is
                // returned and mBytesSent stays 0.
                bytesBody = mJsonBody.toString().getBytes();
                mBytesSent = bytesBody.length;
            }
        } catch (Throwable e) {
            DYLogger.sendErrorLogMsg(e, DYStrUtils.buildStr("DYHttpStringRequest error in getBody(), msgType=", mMsg != null ? mMsg.getMsgType() : null));
            mBytesSent = 0;
        }
        return bytesBody;
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        // Headers from the superclass are copied over the ones set in the constructor, so a
        // same-named header from the superclass wins; the returned map is this request's own
        // field.
        Map<String, String> originalRequestHeaders = super.getHeaders();
        mRequestHeaders.putAll(originalRequestHeaders);
        return mRequestHeaders;
    }

    public void onError(VolleyError error) {
        mHttpResponse = new DYHttpResponse(error, mMsg, mBytesSent);
        DYLogger.w("error while talking to server: ", getStats(mHttpResponse.getErrorReason()));
        mMsg.completeFunc(mHttpResponse);
    }

    public void onResponse(String response) {
        DYHttpBaseMsg.DYHttpMsgType msgType = mMsg.getMsgType();
        String logMsg;
        switch (msgType) {
            case MSG_GET_SCRIPTS:
            case MSG_GET_DATA:
                logMsg = DYStrUtils.buildStr("file download ended");
                break;
            default:
                // This branch reads mHttpResponse, set earlier by parseNetworkResponse, for both
                // the OK flag and the logged text.
                DYLogger.developer(msgType.toString(), " returned OK: ", !(mHttpResponse.isError()));
                logMsg = mHttpResponse.getResponseString();
                break;
        }
        DYLogger.d(getStats(logMsg));
        mMsg.completeFunc(mHttpResponse);
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        // BasicNetwork turns statuses outside 200–299 into a VolleyError that goes to
        // deliverError, so this sees only 2xx or 304 responses. mBytesSent holds whatever getBody
        // recorded while the request was written.
        mHttpResponse = new DYHttpResponse(response, mMsg, mBytesSent);
        mRespondHeaders = response.headers;
        // The cache entry is computed, but neither queue keeps it, since both use NoCache.
        return Response.success(mHttpResponse.getResponseString(), HttpHeaderParser.parseCacheHeaders(response));
    }


}
