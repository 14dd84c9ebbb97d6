package com.weldevex.mobilebridge;

import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;

/**
 * The mobile bridge's place among the engine's handlers. The scripts' calls come in through
 * com.weldevex.dyjshandler.DYMobileBridge, which posts them to the dispatcher; no event is
 * addressed to this handler.
 */
public class DYMobileBridgeHandler extends DYAbstractEventsDispatcher {

    @Override
    public String getName() {
        return "DYMobileBridgeHandler";
    }

    @Override
    public void onEvent(DYEventMsgHolder eventMsg) {
    }
}
