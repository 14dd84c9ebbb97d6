/*
 * Routes engine events to the app-facing listener, to completion handlers and to local broadcasts.
 * The listener lives in a static field shared by every instance, so setting it through the
 * constructor, a DY_LISTENER_SET event or reset() affects them all. Experiment-state changes take
 * one path: a local broadcast is sent first, then the listener is told. The init completion
 * handler is kept from the DY_INIT_CALLED event and is only answered when DY_ON_EXPERIMENTS_READY
 * arrives later, so that order is required for it to get a result.
 */
package com.weldevex.listener;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartActionLoadedMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartObjFinishLoadingMsg;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;

import org.json.JSONObject;

public class DYListenerHandler extends DYAbstractEventsDispatcher {

    /**
     * Static, so the latest assignment from any instance wins; null means listener callbacks are
     * skipped while broadcasts and completion handlers still run.
     */
    public static DYListenerItf sListener;
    /**
     * Stays null until a DY_INIT_CALLED event arrives; if experiments become ready before that, no
     * secret result is sent.
     */
    public DYSetSecretResult mSetSecretResult;

    public DYListenerHandler() {
    }

    public DYListenerHandler(DYListenerItf listener) {
        sListener = listener;
    }

    public static DYListenerItf getListener() {
        return sListener;
    }

    /**
     * Replays the current state to a listener registered after experiments were already ready,
     * since it missed the original ready event.
     */
    private void notifyIfNeeded() {
        if (DYJSHandler.getInstance().isReady()) {
            DYLogger.developer("Listener set,All experiments are ready! ");
            sendExperimentsUpdatedAndReady(DYJSHandler.getInstance().getExpState());
        }
    }

    /**
     * The recommendation listener is optional, but the broadcast below is sent whether or not it
     * exists.
     */
    private void notifyRCOMRespond(DYRCOMResponseMsg rcomResponse) {
        if (rcomResponse.getRcomMsg().getListener() != null) {
            rcomResponse.getRcomMsg().getListener().onRecommendationResult(rcomResponse.getSlots(), rcomResponse.getRcomMsg().getWidgetId());
            DYLogger.developer(DYStrUtils.buildStr("onRecommendationResult ", rcomResponse.getSlots()));
        }

        Intent rcomResponseNotification = new Intent("dy_impl_helper_rcom_response_notif");
        rcomResponseNotification.putExtra("msg", rcomResponse);
        LocalBroadcastManager.getInstance(DYEngine.getContext()).sendBroadcast(rcomResponseNotification);
    }

    /**
     * When no listener is set, the loaded action is dropped and not even logged.
     */
    private void notifySmartAction(DYSmartActionLoadedMsg dySmartActionLoaded) {
        if (sListener != null) {
            String actionId = dySmartActionLoaded.getSmartActionId();
            JSONObject actionData = dySmartActionLoaded.getSmartActionData();
            sListener.onSmartActionReturned(actionId, actionData);
            DYLogger.developer("Smart action has finished loading: ", actionId, ", data: ", actionData);
        }
    }

    /**
     * Logging happens unconditionally; the listener and the completion handler are each optional
     * and independent, so both may receive the same result.
     */
    private void notifySmartObjFinishLoading(DYSmartObjFinishLoadingMsg dySmartObjFinishLoadingEvent) {
        DYLogger.developer("Smart object has finished loading: ", dySmartObjFinishLoadingEvent.getSmartObjId(), ", with data:", dySmartObjFinishLoadingEvent.getData());

        if (sListener != null) {
            sListener.onSmartObjectLoadResult(dySmartObjFinishLoadingEvent.getSmartObjId(),
                    dySmartObjFinishLoadingEvent.getData(), dySmartObjFinishLoadingEvent.getView());
        }

        if (dySmartObjFinishLoadingEvent.getCompletionHandler() != null) {
            dySmartObjFinishLoadingEvent.getCompletionHandler().sendResult(dySmartObjFinishLoadingEvent.getSmartObjId(),
                    dySmartObjFinishLoadingEvent.getData(), dySmartObjFinishLoadingEvent.getView());
        }
    }

    /**
     * The broadcast and listener are notified before the secret result, so the completion handler
     * fires last.
     */
    private void onExperimentsReady(DYEventMsgHolder msgHolder) {
        DYExperimentsState expState = msgHolder.getDYExperimentsReadyMsg().getExperimentsState();
        sendExperimentsUpdatedAndReady(expState);

        DYLogger.developer("All experiments are ready!, state: " + expState);

        if (mSetSecretResult != null) {
            mSetSecretResult.sendResult(expState);
        }
    }

    /**
     * The broadcast goes out even when no listener is registered.
     */
    private void sendExperimentsUpdatedAndReady(DYExperimentsState experimentsState) {
        sendStateToImplHelper(experimentsState);

        if (sListener != null) {
            sListener.experimentsReadyWithState(experimentsState);
        }
    }

    /**
     * The intent carries the state, the send time in epoch milliseconds, and a readable
     * description of the state.
     */
    private void sendStateToImplHelper(DYExperimentsState experimentsState) {
        Intent experimentsReadyNotification = new Intent("dy_impl_helper_exps_ready_notif");
        experimentsReadyNotification.putExtra("state", experimentsState);
        experimentsReadyNotification.putExtra("timestamp", System.currentTimeMillis());

        // Any state not listed below keeps this empty description; for example
        // DY_READY_LOCAL_CACHE yields "Experiments loaded from local cache".
        String stateDescription = "";
        switch (experimentsState) {
            case DY_NOT_READY:
                stateDescription = "Experiments are not ready to use";
                break;

            case DY_READY_LOCAL_CACHE:
                stateDescription = "Experiments loaded from local cache";
                break;

            case DY_READY_AND_UPDATED:
                stateDescription = "Experiments has been updated from the server and ready to use";
                break;

            case DY_READY_NO_UPDATE_NEEDED:
                stateDescription = "Experiments loaded from local cache and no more update is needed";
                break;
			default://no-op
        }
        experimentsReadyNotification.putExtra("stateDescription", stateDescription);

        LocalBroadcastManager.getInstance(DYEngine.getContext()).sendBroadcast(experimentsReadyNotification);
    }


    @Override
    public void onEvent(DYEventMsgHolder msgHolder) {
        // Event types not listed fall into the default branch and are ignored.
        switch (msgHolder.getEventType()) {
            case DY_INIT_CALLED : {
                mSetSecretResult = (DYSetSecretResult)msgHolder.getDYInitEventMsg().getCompletionHandler();
            }
            break;

            case DY_LISTENER_SET : {
                // Replaces whatever listener was set before, for all instances, then may
                // immediately replay readiness to it.
                sListener = msgHolder.getDYDelegetaSetMsg().getListener();
                notifyIfNeeded();
            }
            break;

            case DY_ON_EXPERIMENTS_READY : {
                onExperimentsReady(msgHolder);
            }
            break;

            case DY_SMART_OBJECT_FINISH_LOADING : {
                notifySmartObjFinishLoading(msgHolder.getDYSmartObjFinishLoadingMsg());
            }
            break;

            case DY_RECOMMENDATION_RESPONSE : {
                notifyRCOMRespond(msgHolder.getDYRCOMResponseMsg());
            }
            break;

            case DY_SMART_ACTION_LOADED : {
                notifySmartAction(msgHolder.getDYSmartActionLoaded());
            }
            break;

            default : //do nothing
        }
    }

    @Override
    public String getName() {
        return "DYListenerHandler";
    }

    /**
     * Only the shared listener is cleared; the stored secret result is kept.
     */
    public void reset() {
        sListener = null;
    }
}
