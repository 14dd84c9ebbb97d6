/*
 * Turns each HTTP message into a string request and enqueues it on one of two uncached Volley
 * queues. sendHttpReq is the entry point: it routes by message type, and getRequest builds the
 * request with its timeout policy. The main queue starts when the class loads, while the
 * recommendation queue is created on first use.
 */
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
 * Recommendation requests get their own queue; all other message types share sRequestQueue.
 */
public class DYAsyncHttpRequest {

    public static RequestQueue sRequestQueue;
    public static RequestQueue sRecommendationRequestQueue;


    static {
        // Volley's third RequestQueue argument is the network thread pool size, so a value of 1
        // makes this queue run one request at a time.
        BasicNetwork network = new BasicNetwork(new HurlStack());
        int maxNumOfNetworkRequestAttempts = 1;
        sRequestQueue = new RequestQueue(new NoCache(), network, maxNumOfNetworkRequestAttempts);
        sRequestQueue.start();
    }


    public static synchronized void assignToRecommendationQueue(DYHttpBaseMsg dyHttpBaseMsg, JSONObject jsonBody) {
        // Creating the queue lazily under the class lock keeps two concurrent callers from each
        // building and starting a queue.
        if (sRecommendationRequestQueue == null) {
            BasicNetwork recommendationNetwork = new BasicNetwork(new HurlStack());
            int maxNumOfNetworkRequestAttempts = 1;
            sRecommendationRequestQueue = new RequestQueue(new NoCache(), recommendationNetwork, maxNumOfNetworkRequestAttempts);
            sRecommendationRequestQueue.start();
        }
        DYHttpStringRequest dyHttpStringRequest = getRequest(dyHttpBaseMsg, jsonBody);
        sRecommendationRequestQueue.add(dyHttpStringRequest);


    }

    public static DYHttpStringRequest getRequest(DYHttpBaseMsg dyHttpBaseMsg, JSONObject jsonBody) {

        DYHttpStringRequest request = new DYHttpStringRequest(dyHttpBaseMsg, jsonBody);
        // DefaultRetryPolicy counts retries, not attempts, so a failed request is tried once more.
        // With the default backoff multiplier of 1, the second try waits 60000 + 60000 × 1 =
        // 120000 ms.
        int timeoutMS = 60000;
        int maxNumOfNetworkRequestAttempts = 1;
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMS, maxNumOfNetworkRequestAttempts, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return request;
    }


    public static void sendHttpReq(DYHttpBaseMsg dyHttpBaseMsg, JSONObject jsonBody) {

        if (dyHttpBaseMsg.getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_GET_RECOMMENDATION) {
            assignToRecommendationQueue(dyHttpBaseMsg, jsonBody);
        } else {
            DYHttpStringRequest dyHttpStringRequest = getRequest(dyHttpBaseMsg, jsonBody);
            sRequestQueue.add(dyHttpStringRequest);
        }
    }
}
