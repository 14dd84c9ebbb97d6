/*
 * Wraps a single HTTP response, fixed at construction, so it can be passed along as one event
 * message.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.DYHttpResponse;

public class DYServerResponseEventMsg implements DYEventBaseMsgItf {

    public final DYHttpResponse mHttpResponse;

    public DYServerResponseEventMsg(DYHttpResponse httpResponse) {
        mHttpResponse = httpResponse;
    }

    public DYHttpResponse getHttpResponse() {
        return mHttpResponse;
    }

}
