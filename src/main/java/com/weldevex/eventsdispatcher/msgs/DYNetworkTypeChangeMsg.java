/*
 * Event message holding the current and previous network type values, in that constructor order,
 * for handlers of a network change.
 */
package com.weldevex.eventsdispatcher.msgs;

public class DYNetworkTypeChangeMsg implements DYEventBaseMsgItf {

    public int mCurrType;
    public int mPrevType;

    public DYNetworkTypeChangeMsg(int currType, int prevType) {
        mCurrType = currType;
        mPrevType = prevType;
    }

    public int getCurrentType()
    {
        return mCurrType;
    }

    public int getPrevious() { return mPrevType;}
}
