/*
 * Event message asking to load a smart object into a view, with a fallback URL and a completion
 * handler. The view is held weakly, so the message does not keep it alive.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.view.View;

import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;

import java.lang.ref.WeakReference;

public class DYLoadSmartObjectMsg implements DYEventBaseMsgItf {

    public String mSmartObjId;
    public WeakReference<View> mViewRef;
    public String mFallBackUrl;
    public DYLoadSmartObjectResult mCompletionHandler;

    public DYLoadSmartObjectMsg(String id, View view, String fallback, DYLoadSmartObjectResult completionHandler) {
        mSmartObjId = id;
        mViewRef = new WeakReference<View>(view);
        mFallBackUrl = fallback;
        mCompletionHandler = completionHandler;
    }

    public String getSmartObjId() {
        return mSmartObjId;
    }

    /**
     * Returns null once the view has been garbage collected, so callers must check the result.
     */
    public View getView() {
        return mViewRef.get();
    }

    public String getFallBack() {
        return mFallBackUrl;
    }

    public DYLoadSmartObjectResult getCompletionHandler()
    {
        return  mCompletionHandler;
    }
}
