/*
 * Event message naming a recognized gesture; the nested enum lists the gestures that can be
 * reported, currently only the preview one.
 */
package com.weldevex.eventsdispatcher.msgs;

public class DYGestureRecognizedMsg implements DYEventBaseMsgItf {

    public DYGesture mGesture;

    public DYGestureRecognizedMsg(DYGesture gesture) {
        mGesture = gesture;
    }

    public DYGesture getGesture() {
        return mGesture;
    }

    public enum DYGesture {
        PREVIEW_EXP_GESTURE,
        //add here new gestures recognizers...
    }
}
