/*
 * Carries a product-activity query (SKUs, timeframe, an interest string and a product-data flag)
 * as a POST request and hands the JSON result to a listener at most once. The request body and the
 * target URL are supplied later through setRequestData, which reads the URL from the body's
 * "urlEndpoint" key. Results reach the listener either from completeFunc after the HTTP round trip
 * or directly through reportToListener. Both paths clear the listener after calling it, so
 * whichever runs first is the only one that notifies it.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYProductActivityDataListener;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYProductActivityDataMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public JSONObject mReqData;
    public DYProductActivityDataListener mListener;
    public JSONArray mSkus;
    public JSONArray mTimeframe;
	public String mIncludeProductInterest;
    public boolean mIncludeProductData;

    public DYProductActivityDataMsg(JSONArray skus, JSONArray timeframe, String includeProductInterest, boolean includeProductData, DYProductActivityDataListener listener) {
        mSkus = skus;
        mTimeframe = timeframe;
        mIncludeProductInterest = includeProductInterest;
        mIncludeProductData = includeProductData;
        mListener = listener;
    }


    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    public String getIncludeProductInterest() {
        return mIncludeProductInterest;
    }

    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_PRODUCT_ACTIVITY_DATA;
    }

    public JSONObject getRequestData() {
        return mReqData;
    }

    public JSONArray getSkus() {
        return mSkus;
    }

    public JSONArray getTimeframe() {
        return mTimeframe;
    }

    public boolean isIncludeProductData() {
        return mIncludeProductData;
    }

    /**
     * Delivers results without a network response. Nulling the listener afterwards stops a later
     * completeFunc from reporting a second time.
     */
    public void reportToListener(JSONObject resultsMap) {
        if (mListener != null) {
            mListener.onProductActivityDataResults(resultsMap);
        }
        mListener = null;
    }

    /**
     * setUrl runs here so the request URL always matches the latest request data; storing the body
     * without it would leave mFullUrl unset.
     */
    public void setRequestData(JSONObject requestData) {
        mReqData = requestData;
        setUrl(mReqData);
    }


    private void setUrl(JSONObject requestData) {
        try{
            // optString returns an empty string when the key is absent, so a missing endpoint
            // gives an empty URL rather than an exception; a null requestData throws
            // NullPointerException, which the catch logs.
            mFullUrl = requestData.optString("urlEndpoint");

        }catch (Throwable t) {
            DYLogger.e(t, "DYProductActivityDataMsg Cant extract url from json");
        }

    }
	
	/**
	 * Base handling runs first. Only an HTTP 200 response passes its JSON on; a null or non-200
	 * response (for example 404) reports null to the listener.
	 */
	public void completeFunc(final DYHttpResponse resp) {
		super.completeFunc(resp);
		
		JSONObject json = null;
		if(resp != null && resp.getStatusCode() == HttpURLConnection.HTTP_OK){
			json = resp.getResponseJson();
		}

		if (mListener != null) {
			mListener.onProductActivityDataResults(json);
		}
		mListener = null;
	}
	
}
