/*
 * Pairs an event type with its message payload so one object can travel from the dispatcher to
 * every listener. Listeners read getEventType() to decide which typed getter to call; each getter
 * only casts the same stored payload and checks nothing against the event type. The dispatcher
 * hands this single instance to all listeners on their own threads, so the public fields are
 * shared and a change made by one listener is seen by the others.
 */
package com.weldevex.eventsdispatcher;

import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYBatteryChangeMsg;
import com.weldevex.eventsdispatcher.msgs.DYClearSiteVarsEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYCustomHttpMsg;
import com.weldevex.eventsdispatcher.msgs.DYDelegetaSetEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYErrorLogMsg;
import com.weldevex.eventsdispatcher.msgs.DYEventBaseMsgItf;
import com.weldevex.eventsdispatcher.msgs.DYExperimentsReadyMsg;
import com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYInitEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYLoadSmartObjectMsg;
import com.weldevex.eventsdispatcher.msgs.DYMobileBridgeMsg;
import com.weldevex.eventsdispatcher.msgs.DYNetworkTypeChangeMsg;
import com.weldevex.eventsdispatcher.msgs.DYOnNewLocationEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYOptConsentMsg;
import com.weldevex.eventsdispatcher.msgs.DYPageViewEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYProductActivityDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYPushNotifDataMsg;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.eventsdispatcher.msgs.DYReportScriptDataToServerMsg;
import com.weldevex.eventsdispatcher.msgs.DYRunJSEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSendMsgsEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYServerResponseEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetAffinitiesMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetEvaluatorMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetSiteVarsEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSetUserDataEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartActionLoadedMsg;
import com.weldevex.eventsdispatcher.msgs.DYSmartObjFinishLoadingMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackCustomEventMsg;
import com.weldevex.eventsdispatcher.msgs.DYTrackRcomEvent;
import com.weldevex.eventsdispatcher.msgs.DYTrackSmartTypeMsg;

public class DYEventMsgHolder {

    /**
     * Stored as the common interface; a null payload makes every getter return null, since casting
     * null succeeds.
     */
    public DYEventBaseMsgItf mMsg;
    /**
     * Drives both the consent filter in the dispatcher and which getter a listener should call.
     */
    public DYEvents mEventType;

    /**
     * Neither argument is checked, so a type and payload that do not belong together are accepted
     * here and only fail later at the cast.
     */
    public DYEventMsgHolder(DYEvents eventType, DYEventBaseMsgItf msg){
        mMsg = msg;
        mEventType = eventType;
    }

    /**
     * Read this first; apart from an instanceof test on mMsg, it is the only way the holder tells
     * which payload type it carries.
     */
    public DYEvents getEventType(){
       return mEventType;
   }


    /**
     * Each getter casts without an instanceof check; calling one that does not match the stored
     * payload throws ClassCastException, for example getDYPageViewEventMsg() on a holder carrying
     * a DYInitEventMsg.
     */
    public DYRCOMResponseMsg getDYRCOMResponseMsg() {
        return (DYRCOMResponseMsg) mMsg;
    }

    public DYReportScriptDataToServerMsg getDYReportScriptDataToServerMsg() { return (DYReportScriptDataToServerMsg)  mMsg; }

    public DYActivityLifeCycleChangedMsg getDYActivityLifeCycleChangedMsg() {
        return (DYActivityLifeCycleChangedMsg) mMsg;
    }

    /**
     * The getter name drops the Msg suffix of the returned DYGestureRecognizedMsg, as does
     * getDYStateChanged below, so search by the returned type.
     */
    public DYGestureRecognizedMsg getDYGestureRecognized() {
        return (DYGestureRecognizedMsg) mMsg;
    }

    public DYStateChangedMsg getDYStateChanged() {
        return (DYStateChangedMsg) mMsg;
    }

    public DYSmartObjFinishLoadingMsg getDYSmartObjFinishLoadingMsg() {
        return (DYSmartObjFinishLoadingMsg) mMsg;
    }

    public DYMobileBridgeMsg getDYMobileBridgeMsg() { return (DYMobileBridgeMsg) mMsg; }

    public DYBatteryChangeMsg getDYBatteryChangeMsg() { return (DYBatteryChangeMsg) mMsg; }

    public DYLoadSmartObjectMsg getDYLoadSmartObjectMsg() { return (DYLoadSmartObjectMsg) mMsg; }

    public DYCustomHttpMsg getDYCustomHttpMsg() { return (DYCustomHttpMsg)  mMsg; }

    public DYSendMsgsEventMsg getDYSendMsgsEventMsg() {
        return (DYSendMsgsEventMsg) mMsg;
    }

    public DYRunJSEventMsg getDYRunJSEventMsg() {
        return (DYRunJSEventMsg) mMsg;
    }

    public DYServerResponseEventMsg getDYServerResponseEventMsg() { return (DYServerResponseEventMsg) mMsg;
    }

    public DYInitEventMsg getDYInitEventMsg() {
        return (DYInitEventMsg) mMsg;
    }

    public DYClearSiteVarsEventMsg getDYClearSiteVarsEventMsg() {
        return (DYClearSiteVarsEventMsg) mMsg;
    }

    /**
     * Returns DYDelegetaSetEventMsg although the getter name leaves out Event.
     */
    public DYDelegetaSetEventMsg getDYDelegetaSetMsg() {
        return (DYDelegetaSetEventMsg) mMsg;
    }

    public DYOnNewLocationEventMsg getDYOnNewLocationEventMsg() {
        return (DYOnNewLocationEventMsg) mMsg;
    }

    public DYNetworkTypeChangeMsg getDYNetworkTypeChangeMsg() { return (DYNetworkTypeChangeMsg) mMsg;
    }

    public DYPageViewEventMsg getDYPageViewEventMsg() {
        return (DYPageViewEventMsg) mMsg;
    }

    public DYSetSiteVarsEventMsg getDYSetSiteVarsEventMsg() {
        return (DYSetSiteVarsEventMsg) mMsg;
    }

    public DYSetUserDataEventMsg getDYSetUserDataEventMsg() {
        return (DYSetUserDataEventMsg) mMsg;
    }

    public DYTrackCustomEventMsg getDYTrackCustomEventMsg() {
        return (DYTrackCustomEventMsg) mMsg;
    }

    public DYGetRecommendationMsg getDYGetRecommendationMsg() {
        return  (DYGetRecommendationMsg) mMsg ;
    }

    public DYExperimentsReadyMsg getDYExperimentsReadyMsg() {
        return  (DYExperimentsReadyMsg) mMsg ;
    }

    public DYSetAffinitiesMsg getDYSetAffinitiesMsg() {
        return  (DYSetAffinitiesMsg) mMsg ;
    }

    public DYTrackRcomEvent getDYTrackRcomEvent() {
        return  (DYTrackRcomEvent) mMsg ;
    }

    public DYSetEvaluatorMsg getDYSetEvaluatorMsg() {
        return  (DYSetEvaluatorMsg) mMsg ;
    }
    public DYTrackSmartTypeMsg getDYTrackSmartTypeMsg() {
        return  (DYTrackSmartTypeMsg) mMsg ;
    }

    public DYSmartActionLoadedMsg getDYSmartActionLoaded() {
        return  (DYSmartActionLoadedMsg) mMsg ;
    }

    /**
     * Returns DYErrorLogMsg; the getter name adds Event.
     */
    public DYErrorLogMsg getDYErrorLogEventMsg() {
        return  (DYErrorLogMsg) mMsg ;
    }

    /**
     * Returns DYPushNotifDataMsg even though the getter name says Id.
     */
    public DYPushNotifDataMsg getDYPushNotifIdMsg() { return  (DYPushNotifDataMsg) mMsg; }

    public DYProductActivityDataMsg getDYProductActivityDataMsg() { return  (DYProductActivityDataMsg) mMsg; }

    /**
     * As with every getter here, the cast yields the shared payload object itself, so a listener
     * that changes it affects every other listener handling the same event.
     */
    public DYOptConsentMsg getDYOptConsentMsg() { return  (DYOptConsentMsg) mMsg; }
}
