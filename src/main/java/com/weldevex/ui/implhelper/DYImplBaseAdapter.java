/*
 * Holds the state the helper's list adapters share: the network helper they request data through,
 * the context, a main-thread handler for posting UI updates and a weak reference to a button whose
 * label shows the row count.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.lang.ref.WeakReference;
import java.util.List;

public class DYImplBaseAdapter extends ArrayAdapter {

    public DYImplHelperNetwork mNetworkHelper;
    /**
     * Weak, so the adapter does not keep the button alive; subclasses check for null before using
     * it.
     */
    public WeakReference<Button> mViewToUpdate;
    public Context mContext;
    public Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DYImplBaseAdapter(Context context, int resource, List objects, DYImplHelperNetwork networkHelper) {
        super(context, resource, objects);
        mNetworkHelper = networkHelper;
        mContext = context;
    }
}
