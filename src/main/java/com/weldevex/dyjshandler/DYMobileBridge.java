package com.weldevex.dyjshandler;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYMobileBridgeMsg;
import com.weldevex.eventsdispatcher.msgs.DYReportScriptDataToServerMsg;

import org.json.JSONObject;

/**
 * Reached by the scripts as DYO.MobileBridge. Each call only posts an event to the dispatcher:
 * the scripts run while the DYJSHandler lock is held, so nothing here calls back into it.
 */
public class DYMobileBridge {

    /**
     * A smart action the script chose for the current screen (JSON text), shown by
     * DYSmartActionHandler.
     */
    public static void smartAction(String json) {
        DYEngine.getDispatcher().onEvent(new DYEventMsgHolder(DYEvents.DY_SMART_ACTION, new DYMobileBridgeMsg(json)));
    }

    /**
     * Data the script reports to the server (a JSON object as text), queued as a logVar request.
     */
    public static void reportDataToServer(String json) {
        try {
            DYEngine.getDispatcher().onEvent(new DYEventMsgHolder(DYEvents.DY_REPORT_SCRIPT_DATA_TO_SERVER,
                    new DYReportScriptDataToServerMsg(new JSONObject(json))));
        } catch (Exception e) {
            DYLogger.e(e, "DYMobileBridge reportDataToServer got no JSON object: ", json);
        }
    }
}
