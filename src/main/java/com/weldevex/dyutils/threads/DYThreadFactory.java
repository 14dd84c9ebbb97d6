package com.weldevex.dyutils.threads;

import java.util.concurrent.ThreadFactory;

public class DYThreadFactory implements ThreadFactory {

    public int mCounter = 0;
    public String mName = "";

    /**
     * name must not be null, because newThread calls equals on it.
     */
    public DYThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        if (mName.equals("DYJSHandler")) {
        }
        // Threads are named in creation order, e.g. "DYJSHandler-0", then "DYJSHandler-1".
        return new Thread(r, mName + "-" + (mCounter++));
    }
}
