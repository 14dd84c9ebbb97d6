package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;

/**
 * Request carrying the consent value as an int, sent with method code 1. It is also a dispatcher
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
        return 1;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_OPT_CONSENT;
    }
}
