package com.weldevex.http;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.json.JSONObject;

/**
 * Sends every HTTP message through one of two request queues, neither of which caches responses.
 * Recommendation requests get their own queue; all other message types share mRequestQueue.
 */
public class DYAsyncHttpRequest {

    public static RequestQueue mRequestQueue;
    public static RequestQueue mRecommendationRequestQueue;


    static {
        // The shared queue is built and started once, when the class loads, so sendHttpReq can add
        // to it without checking for null.
        BasicNetwork network = new BasicNetwork(new HurlStack());
        int maxNumOfNetworkRequestAttempts = 1;
        mRequestQueue = new RequestQueue(new NoCache(), network, maxNumOfNetworkRequestAttempts);
        mRequestQueue.start();
    }


    public static synchronized void assignToRecommendationQueue(DYHttpBaseMsg dyHttpBaseMsg, JSONObject jsonBody) {
        // The recommendation queue is created on the first recommendation request and reused after
        // that.
        if (mRecommendationRequestQueue == null) {
            BasicNetwork recommendationNetwork = new BasicNetwork(new HurlStack());
            int maxNumOfNetworkRequestAttempts = 1;
            mRecommendationRequestQueue = new RequestQueue(new NoCache(), recommendationNetwork, maxNumOfNetworkRequestAttempts);
            mRecommendationRequestQueue.start();
        }
        DYHttpStringRequest dyHttpStringRequest = getRequest(dyHttpBaseMsg, jsonBody);
        mRecommendationRequestQueue.add(dyHttpStringRequest);


    }

    public static DYHttpStringRequest getRequest(DYHttpBaseMsg dyHttpBaseMsg, JSONObject jsonBody) {

        DYHttpStringRequest request = new DYHttpStringRequest(dyHttpBaseMsg, jsonBody);
        int timeoutMS = 60000;
        int maxNumOfNetworkRequestAttempts = 1;
        // Every request from either queue gets this policy, with a 60000 ms timeout, instead of
        // the queue's default.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMS, maxNumOfNetworkRequestAttempts, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }


    public static void sendHttpReq(DYHttpBaseMsg dyHttpBaseMsg, JSONObject jsonBody) {

        // Only MSG_GET_RECOMMENDATION uses the second queue.
        if (dyHttpBaseMsg.getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_GET_RECOMMENDATION) {
            assignToRecommendationQueue(dyHttpBaseMsg, jsonBody);
        } else {
            DYHttpStringRequest dyHttpStringRequest = getRequest(dyHttpBaseMsg, jsonBody);
            mRequestQueue.add(dyHttpStringRequest);
        }
    }
}
