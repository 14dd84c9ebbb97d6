/*
 * Bundles a queue of HTTP messages into one event so they can be sent as a single batch. The deque
 * is stored by reference, so the caller and the receiver share the same queue.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.http.messages.DYHttpBaseMsg;

import java.util.ArrayDeque;

public class DYSendMsgsEventMsg implements DYEventBaseMsgItf {

    public final ArrayDeque<DYHttpBaseMsg> mMsgsToSend;

    public DYSendMsgsEventMsg(ArrayDeque<DYHttpBaseMsg> msgsToSend) {
        mMsgsToSend = msgsToSend;
    }

    /**
     * @return All the msgs to send in one batch.
     */
    public ArrayDeque<DYHttpBaseMsg> getMsgsToSend() {
        return mMsgsToSend;
    }

}
