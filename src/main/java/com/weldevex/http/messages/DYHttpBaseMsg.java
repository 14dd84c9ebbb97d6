/*
 * Base class for outgoing HTTP messages. The constructor snapshots the creation time, the
 * experiments, audiences and session load sequence from the JS handler, the engine's dispatcher,
 * and the page view counter when inner user data exists. Subclasses supply the HTTP method and the
 * message type. getFullUrl maps that type to a settings address and passes scheme, host and
 * address to DYStrUtils.buildStr, unless mFullUrl is already set. completeFunc hands the server
 * response to the dispatcher as a DY_ON_SERVER_RESPONSE event.
 */
package com.weldevex.http.messages;

import com.weldevex.dyapi.DYApiResults.DYCompletionHandler;
import com.weldevex.dyjshandler.DYJSHandler;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.DYEventsDispatcher;
import com.weldevex.eventsdispatcher.msgs.DYServerResponseEventMsg;
import com.weldevex.http.DYHttpResponse;
import com.weldevex.settings.DYSettingsDefaults;
import com.weldevex.settings.DYSettingsGetterItf;
import com.weldevex.settings.DYSettingsHandler;
import com.weldevex.userdata.DYUserDataHandler;

import java.io.Serializable;

import org.json.JSONArray;

public abstract class DYHttpBaseMsg implements Serializable
{
    public long mTimeCreated;
    public JSONArray mAudiences;
    public String mExperiments;
    public String mSesLoadSeq;
    /**
     * When non-null, getFullUrl returns this value as is and skips the settings lookup entirely.
     */
    public String mFullUrl;
    /**
     * Not assigned in this class, so getCompletionHandler returns null unless a subclass or caller
     * stores a handler here.
     */
    public DYCompletionHandler mCompletionHandler;
    public DYEventsDispatcher mDispatcher;
    /**
     * Stays 0 when no inner user data exists at construction time.
     */
    public int mPageViewsCounter = 0;

    /**
     * todo: consider keeping mTimeCreated, mAudiences, mExperiments, mSesLoadSeq... in memory
     * instead of retrieving this data from a different class every time.
     */
    public DYHttpBaseMsg()
    {
        // These values are captured once per message, so later changes to experiments, audiences
        // or the page counter don't reach a message that is already built.
        mTimeCreated = System.currentTimeMillis();
        setExpsAndAudiences();
        mDispatcher = DYEngine.getDispatcher();
        // The null check means a message built before user data is loaded still constructs and
        // keeps a counter of 0.
        if(null != DYUserDataHandler.getInnerUserData())
        {
            mPageViewsCounter = DYUserDataHandler.getInnerUserData().getPageViewCounter();
        }
    }

    private void setExpsAndAudiences()
    {
        mExperiments = DYJSHandler.getInstance().getExperiments();
        mAudiences = DYJSHandler.getInstance().getAudiences();
        mSesLoadSeq = DYJSHandler.getInstance().getSesLoadSeq();
    }

    public enum DYHttpMsgType
    {
        MSG_INIT,
        MSG_CUSTOM_EVENT,
        MSG_USER_IDENTIFIER,
        MSG_SETTINGS,
        MSG_PAGE_VIEW,
        MSG_EVENTS,
        MSG_ERROR_LOG,
        MSG_GET_SCRIPTS,
        MSG_GET_DATA,
        MSG_CUSTOM_MSG,
        MSG_TRACK_SMART_OBJECT,
        MSG_UNDEFINED,
        MSG_GET_RECOMMENDATION,
        MSG_TRACK_RCOM,
        MSG_TRACK_SMART_ACTION,
        MSG_REPORT_DATA_TO_SERVER,
        MSG_PRODUCT_ACTIVITY_DATA,
        MSG_OPT_CONSENT
    }

    public abstract int getHTTPMethod();

    public void completeFunc(DYHttpResponse response)
    {
        // Response handling happens in whatever listens on the dispatcher; subclasses can override
        // this to react first.
        mDispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_ON_SERVER_RESPONSE, new DYServerResponseEventMsg(response)));
    }

    public JSONArray getAudiences()
    {
        return mAudiences;
    }

    public DYCompletionHandler getCompletionHandler()
    {
        return mCompletionHandler;
    }

    public String getExperiments()
    {
        return mExperiments;
    }

    public String getFullUrl()
    {
        if(null != mFullUrl)
        {
            return mFullUrl;
        }
        // addr stays null for MSG_GET_SCRIPTS, MSG_GET_DATA, MSG_UNDEFINED, MSG_CUSTOM_MSG and
        // MSG_PRODUCT_ACTIVITY_DATA, since their case does nothing.
        String addr = null;
        DYSettingsGetterItf settingsGetter = DYSettingsHandler.getSettings();
        String host = settingsGetter.getRestHost();
        String scheme = settingsGetter.getBackendScheme();
        // getMsgType is abstract, and the result here isn't cached, so each call with a null
        // mFullUrl reads the settings again.
        switch (getMsgType())
        {
            case MSG_INIT:
            {
                addr = DYSettingsDefaults.INIT_ADDR;
                break;
            }
            case MSG_CUSTOM_EVENT:
            case MSG_PAGE_VIEW:
            case MSG_EVENTS:
            {
                addr = settingsGetter.getEventsAddress();
                break;
            }
            case MSG_USER_IDENTIFIER:
            {
                addr = settingsGetter.getIdentifyUserAddress();
                break;
            }
            case MSG_SETTINGS:
            {
                addr = settingsGetter.getSettingsAddress();
                break;
            }
            case MSG_ERROR_LOG:
            {
                addr = settingsGetter.getErrorLogAddress();
                break;
            }
            case MSG_TRACK_SMART_OBJECT:
            case MSG_TRACK_SMART_ACTION:
            case MSG_REPORT_DATA_TO_SERVER:
            {
                addr = settingsGetter.getLogVariationAddress();
                break;
            }
            case MSG_GET_RECOMMENDATION:
            {
                // This is the only case that replaces the rest host. MSG_TRACK_RCOM below keeps
                // the rest host even though it uses a recommendation-event address.
                host = settingsGetter.getRcomHost();
                addr = settingsGetter.getRecommendationAddress();
                break;
            }
            case MSG_TRACK_RCOM:
            {
                addr = settingsGetter.getRcomEventAddress();
                break;
            }
            case MSG_GET_SCRIPTS:
            case MSG_GET_DATA:
            case MSG_UNDEFINED:
            case MSG_CUSTOM_MSG:
            case MSG_PRODUCT_ACTIVITY_DATA:
            {
                break;
            }
            case MSG_OPT_CONSENT:
            {
                addr = settingsGetter.getOptConsentAddress();
                break;
            }
        }
        // Example: for MSG_SETTINGS this passes the backend scheme, the rest host and the settings
        // address, in that order.
        return DYStrUtils.buildStr(scheme,host,addr);

    }

    public int getPageViews()
    {
        return mPageViewsCounter;
    }

    public String getSesLoadSeq()
    {
        return mSesLoadSeq;
    }

    public long getTimeCreated()
    {
        return mTimeCreated;
    }

    public abstract DYHttpMsgType getMsgType();
}
