/*
 * Carries the inputs for setting an evaluator: its ID, a JSON array of parameters, whether the
 * setting should be kept between sessions, and the handler to call on completion. All fields are
 * public and non-final, so they can be replaced after construction, and the getters return
 * whatever the fields hold at that moment.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.DYApiResults.DYEvaluatorSet;

import org.json.JSONArray;

public class DYSetEvaluatorMsg implements DYEventBaseMsgItf {
    
    public boolean mSaveBetweenSessions;
    public JSONArray mParams;
    public DYEvaluatorSet mCompletionHandler;
    public String mEvaluatorID;


    public DYSetEvaluatorMsg(String evaluatorID, JSONArray params, boolean saveBetweenSessions,
                             DYEvaluatorSet completionHandler) {
        mParams = params;    
        mEvaluatorID = evaluatorID;
        mSaveBetweenSessions = saveBetweenSessions;
        mCompletionHandler = completionHandler;

    }


    public DYEvaluatorSet getCompletionHandler() {
        return mCompletionHandler;
    }

    public String getEvaluatorID() {
        return mEvaluatorID;
    }

    public JSONArray getParams() {
        return mParams;
    }

    public boolean getSaveBetweenSessions() {
        return mSaveBetweenSessions;
    }

}
