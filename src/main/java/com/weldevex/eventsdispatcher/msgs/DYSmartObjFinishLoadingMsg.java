/*
 * Reports that a smart object finished loading. It carries the object's ID, its string data, the
 * view it belongs to and the completion handler to call.
 */
package com.weldevex.eventsdispatcher.msgs;

import android.view.View;

import com.weldevex.dyapi.DYApiResults.DYLoadSmartObjectResult;

import java.lang.ref.WeakReference;

public class DYSmartObjFinishLoadingMsg implements DYEventBaseMsgItf {

    public String mObjId;
    public String mData;
    public WeakReference<View> mViewRef;
    public DYLoadSmartObjectResult mCompletionHandler;

    public DYSmartObjFinishLoadingMsg(String objId, String data, View view,
                                      DYLoadSmartObjectResult completionHandler) {
        mObjId = objId;
        mData = data;
        // The view is held only weakly, so this message does not keep it alive. Once the view has
        // been garbage-collected, getView returns null, so callers must check for null.
        mViewRef = new WeakReference<View>(view);
        mCompletionHandler = completionHandler;
    }

    public DYLoadSmartObjectResult getCompletionHandler() {
        return mCompletionHandler;
    }

    public String getData() {
        return mData;
    }

    public String getSmartObjId() {
        return mObjId;
    }

    public View getView() {
        return mViewRef.get();
    }

}
