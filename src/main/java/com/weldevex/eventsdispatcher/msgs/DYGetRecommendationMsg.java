/*
 * POST request for the recommendations of one widget, also a dispatcher event. It stores the
 * widget id, the context, the filters, the paging values, the listener and the user affinities
 * read at construction. When the reply arrives it reads the first entry of the "response" array. A
 * non-empty "slots" array there triggers a DY_TRACK_RCOM_EVENT. A DY_RECOMMENDATION_RESPONSE
 * carrying the slots (or null) and this message is then always sent to the dispatcher.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.dyapi.enums.DYRcomFilter;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYRecommendationListenerItf;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.userdata.DYUserDataHandler;
import com.android.volley.Request;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYGetRecommendationMsg extends DYHttpBaseMsg implements DYEventBaseMsgItf {

    public String mAffinities;
    public String mWidgetId;
    public JSONObject mContext;
    public boolean mItemsIdOnly;
    public DYRecommendationListenerItf mListener;
    public int mPageNumber;
    public int mPageSize;
    public ArrayList<DYRcomFilter> mFilters;
    public JSONArray mRealTimeFilters;
    public JSONObject mWidget;

    public DYGetRecommendationMsg(String widgetID, JSONObject context, ArrayList<DYRcomFilter> filters, boolean itemsIdOnly, DYRecommendationListenerItf listener, int pageNumber, int pageSize, JSONArray realTimeFilters) {
        mContext = context;
        mWidgetId = widgetID;
        // Affinities are read now, so later changes to the user data do not reach this request.
        mAffinities = DYUserDataHandler.getInnerUserData().getUserAffinities();
        mItemsIdOnly = itemsIdOnly;
        mListener = listener;
        mPageNumber = pageNumber;
        mPageSize = pageSize;
        mFilters = filters;
        mRealTimeFilters = realTimeFilters;
    }

    @Override
    public void completeFunc(DYHttpResponse response) {
        // The base handling runs before the reply is parsed.
        super.completeFunc(response);
        JSONObject serverResJson;
        JSONArray slotArray = null;
        if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            try {
                serverResJson = response.getResponseJson();
                if (serverResJson != null) {
                    // If "response" is missing, optJSONArray gives null and this call throws; an
                    // empty array makes getJSONObject(0) throw. Both cases land in the catch below
                    // with slotArray still null.
                    JSONObject serverRes = serverResJson.optJSONArray("response").getJSONObject(0);
                    slotArray = serverRes.optJSONArray("slots");
                    // Tracking is sent only for a non-empty slot list; an empty array is still
                    // passed on in the response event below.
                    if (slotArray != null && slotArray.length() > 0) {
                        //send to dispatcher on track calls
                        mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_RCOM_EVENT, new DYTrackRcomEvent(mContext, mWidgetId, serverRes, DYTrackRcomEvent.WIMP, null)));
                    }
                }
                DYLogger.d(DYStrUtils.buildStr("Got recommendation results, slots=", slotArray));
            } catch (Throwable jsonException) {
                DYLogger.d(DYStrUtils.buildStr("Got recommendation results, err=", jsonException.getMessage()));
            }
        }
        DYLogger.d(DYStrUtils.buildStr("Got recommendation results, http is " + ((response != null) ? response.getStatusCode() : "error")));
        // Sent for every outcome, including a null response, a non-200 code or a parse error, with
        // slots null when none were read.
        mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_RECOMMENDATION_RESPONSE, new DYRCOMResponseMsg(slotArray, this)));
    }

    @Override
    public int getHTTPMethod() {
        return Request.Method.POST;
    }

    @Override
    public DYHttpMsgType getMsgType() {
        return DYHttpMsgType.MSG_GET_RECOMMENDATION;
    }

    public String getWidgetId() {
        return mWidgetId;
    }

    public JSONObject getContext() {
        return mContext;
    }

    public String getAffinities() {
        return mAffinities;
    }

    public boolean getItemsIdOnly() {
        return mItemsIdOnly;
    }

    public DYRecommendationListenerItf getListener() {
        return mListener;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public ArrayList<DYRcomFilter> getFilters() {
        return mFilters;
    }

    public JSONArray getRealTimeFilters() {
        return mRealTimeFilters;
    }

    /**
     * The constructor does not set the widget, so getWidget returns null until this is called.
     */
    public void setWidget(JSONObject widget) {
        mWidget = widget;
    }

    public JSONObject getWidget() {
        return mWidget;
    }

}
