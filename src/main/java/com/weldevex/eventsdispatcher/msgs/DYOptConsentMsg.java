package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

/**
 * Request carrying the consent value as an int, sent with POST. It is also a dispatcher
 * event.
 */
public class DYOptConsentMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public int mConsent;

    public DYOptConsentMsg(int consent) {
        mConsent = consent;
    }

    public int getConsent() {
        return mConsent;
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_OPT_CONSENT;
    }
}
