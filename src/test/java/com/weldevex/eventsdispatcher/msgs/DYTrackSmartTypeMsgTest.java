/*
 * Checks that a smart-object tracking message whose variation JSON holds only varIdsArr reports
 * that string through getVarsToReport.
 */
package com.weldevex.eventsdispatcher.msgs;

import static org.junit.Assert.assertEquals;

import com.weldevex.http.messages.DYHttpBaseMsg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYTrackSmartTypeMsgTest {

    @Test
    public void varsToReportFallsBackToVarIdsArr() throws Exception {
        // The JSON carries no other key, so the reported value can only come from varIdsArr.
        DYTrackSmartTypeMsg msg = new DYTrackSmartTypeMsg("hp_hero_banner", new JSONObject().put("varIdsArr", "101,102"),
                "imp", DYHttpBaseMsg.DYHttpMsgType.MSG_TRACK_SMART_OBJECT);
        assertEquals("101,102", msg.getVarsToReport());
    }
}
