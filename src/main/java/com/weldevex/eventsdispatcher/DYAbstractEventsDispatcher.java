/*
 * Base for a listener that receives dispatched events on its own single-thread executor, so events
 * for one listener run one after another. The executor is created lazily, its threads named after
 * getName(), and rebuilt after shutDownNow() so the listener can be used again.
 */
package com.weldevex.eventsdispatcher;

import com.weldevex.dyutils.threads.DYThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class DYAbstractEventsDispatcher {

    public ExecutorService mSerialExecutor;
    /**
     * Set by register() in DYEventsDispatcher before the listener is added to its list.
     */
    public DYEventsDispatcher mEventsDispatcher;

    public abstract String getName();
    public abstract void onEvent(DYEventMsgHolder eventMsg);

    public void shutDownNow() {
        if (mSerialExecutor != null) {
            mSerialExecutor.shutdownNow();
        }
    }

    public void setEventDispatcher(DYEventsDispatcher dispatcher) {
        mEventsDispatcher = dispatcher;
    }


    public ExecutorService getExecutor() {
        if (mSerialExecutor == null || mSerialExecutor.isShutdown()) {
            ThreadFactory threadFactory = new DYThreadFactory(getName());
            mSerialExecutor = Executors.newSingleThreadExecutor(threadFactory);
        }
        return mSerialExecutor;
    }


}
