package com.weldevex.listener.itf;

import android.view.View;

import com.weldevex.state.DYExperimentsState;

import org.json.JSONObject;

/**
 * The app's listener, set through DYApi.setListener; called on the DYListenerHandler thread.
 */
public interface DYListenerItf {

    void experimentsReadyWithState(DYExperimentsState state);

    void onSmartObjectLoadResult(String smartObjectID, String data, View view);

    void onSmartActionReturned(String smartActionID, JSONObject data);
}
