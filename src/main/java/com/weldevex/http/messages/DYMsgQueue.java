package com.weldevex.http.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

/**
 * The messages waiting to be sent. Used from the handler's executor, the msg timer and shutdown,
 * so every method holds the queue's lock. An init message goes to the head, since it has to be
 * sent alone before the others; every other message goes to the tail.
 */
public class DYMsgQueue {

    private final LinkedList<DYHttpBaseMsg> mQueue = new LinkedList<>();

    public synchronized void addToQueue(DYHttpBaseMsg msg) {
        if (msg.getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_INIT) {
            mQueue.addFirst(msg);
        } else {
            mQueue.addLast(msg);
        }
    }

    public synchronized boolean isInitFirst() {
        return !mQueue.isEmpty() && mQueue.getFirst().getMsgType() == DYHttpBaseMsg.DYHttpMsgType.MSG_INIT;
    }

    /**
     * Removes up to num messages from the head and returns them in queue order.
     */
    public synchronized Collection<DYHttpBaseMsg> getFromQueue(int num) {
        ArrayList<DYHttpBaseMsg> msgs = new ArrayList<>();
        while (msgs.size() < num && !mQueue.isEmpty()) {
            msgs.add(mQueue.removeFirst());
        }
        return msgs;
    }

    public synchronized int size() {
        return mQueue.size();
    }
}
