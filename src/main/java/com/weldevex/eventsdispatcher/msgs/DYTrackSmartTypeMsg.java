/*
 * POST message whose message type is chosen by the caller. One constructor takes a smart-object
 * data holder, the other takes the smart-type JSON directly; setSmartTypeData can supply or
 * replace that JSON later. Most getters read single keys from the JSON with optString, which
 * returns an empty string for a missing key. Both constructors capture the session page-view count
 * from the DYJSHandler singleton when the message is built.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyjshandler.DYSmartObjDataHolder;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.android.volley.Request;

import org.json.JSONObject;

public class DYTrackSmartTypeMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public String mSmartTypeId;
    public DYSmartObjDataHolder mSmartObjDataHolder;
    public String mType;
    public DYHttpMsgType mMsgType;
    public String mPageViewsNum;
    public JSONObject mSmartTypeData;

    /**
     * This constructor leaves mSmartTypeData null until setSmartTypeData is called. Until then
     * every JSON getter except getExpId throws NullPointerException.
     */
    public DYTrackSmartTypeMsg(String smartTypeId, DYSmartObjDataHolder smartObjHolder, String type, DYHttpMsgType msgType) {
        mType = type;
        mSmartTypeId = smartTypeId;
        mSmartObjDataHolder = smartObjHolder;
        mMsgType = msgType;
        String pageViews = DYJSHandler.getInstance().getSpv();
        // A null page-view count becomes "0", so getPageViewsNum never returns null.
        mPageViewsNum = pageViews != null ? pageViews : "0";
    }

    public DYTrackSmartTypeMsg(String smartTypeId, JSONObject smartTypeData, String type, DYHttpMsgType msgType) {
        mType = type;
        mSmartTypeId = smartTypeId;
        mSmartTypeData = smartTypeData;
        mMsgType = msgType;
        String pageViews = DYJSHandler.getInstance().getSpv();
        mPageViewsNum = pageViews != null ? pageViews : "0";
    }

    /**
     * Reads expId from the nested "propsData" object. It returns null when the data or propsData
     * is missing, since that exception is caught, and an empty string when only the expId key is
     * absent.
     */
    public String getExpId() {
        String expId = null;
        try {
            JSONObject propsData = mSmartTypeData.optJSONObject("propsData");
            expId = propsData.optString("expId");
        } catch (Throwable t){}
        return expId;
    }

    public String getExpRi() {
        return mSmartTypeData.optString("expRi");
    }

    public String getExpVisitId() {
        return mSmartTypeData.optString("expVisitId");
    }

    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    public String getMechanism() {
        return mSmartTypeData.optString("mechanism");
    }

    public DYHttpMsgType getMsgType() {
        return mMsgType;
    }

    public String getPageViewsNum() {
        return mPageViewsNum;
    }

    public DYSmartObjDataHolder getSmartObjDataHolder() {
        return mSmartObjDataHolder;
    }

    public String getSmartTypeId() {
        return mSmartTypeId;
    }

    public void setSmartTypeData(JSONObject data) {
        mSmartTypeData = data;
    }

    public String getType() {
        return mType;
    }

    /**
     * Prefers "varsToReport". The null fallback makes only a missing key fall through to
     * "varIdsArr", which yields an empty string if it is absent too. Non-string values, such as
     * arrays, come back as their JSON text.
     */
    public String getVarsToReport() {
        String varsToReport = mSmartTypeData.optString("varsToReport", null);
        if (varsToReport == null) {
            varsToReport = mSmartTypeData.optString("varIdsArr");
        }
        return varsToReport;
    }

    public String getVerId() {
        return mSmartTypeData.optString("verId");
    }

    public String getSubMechanisms() {
        return mSmartTypeData.optString("subMechanisms");
    }

}
