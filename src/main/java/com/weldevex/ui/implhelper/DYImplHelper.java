/*
 * Overlays a slide-in debugging panel on the host app's current activity and fills it with rows
 * that describe SDK traffic. The constructor inflates the panel, wires two tab buttons that swap
 * the list's adapter between an activity log and an audience list, attaches the panel to the given
 * activity, and registers a local broadcast receiver. Broadcasts for recommendation requests,
 * recommendation responses, tracked events and experiment-state changes each become a JSON row
 * handed to the activity-log adapter. A layout listener on the list refreshes the header with the
 * latest page view and can switch the tab icon to an error state. handleActivity moves the panel
 * to another activity, and stop unregisters the receiver and detaches the panel.
 */
package com.weldevex.ui.implhelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.graphics.Color;
import android.net.Uri;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.dyutils.time.DYTime;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.msgs.DYGetRecommendationMsg;
import com.weldevex.eventsdispatcher.msgs.DYRCOMResponseMsg;
import com.weldevex.http.messages.DYHttpBaseMsg;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.ui.DYNotificationHandler;
import com.weldevex.ui.DYUIUtils;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYImplHelper {

    //--------------------------------------------------------------------------
    public LinearLayout mLayout;
    /**
     * Horizontal offset that hides the panel: the panel's width minus the width of its left view,
     * computed once after the first layout. The tab button animates the panel between x 0 and this
     * value.
     */
    public float mLayoutWidth;
    public ImageButton mTabButton;
    /**
     * The list inside the panel, looked up each time the panel is attached. The tab buttons and
     * the layout listener use it, so they rely on showImplHelper having run.
     */
    public ListView mTable;
    public Context mContext;
    /**
     * Activity that currently hosts the panel. It is null until the first updateActivity run, and
     * that null is how updateActivity knows there is no previous parent to detach from.
     */
    public WeakReference<Activity> mLatestActivity;

    //--------------------------------------------------------------------------
    public final Button mActivityLogButton;
    public final Button mAudienceButton;

    //--------------------------------------------------------------------------
    public DYActivityLogAdapter mActivityLogAdapter;
    public DYAudienceAdapter mAudienceAdapter;

    //--------------------------------------------------------------------------
    public int mSelectedColor = Color.parseColor("#6BE0E0");

    //--------------------------------------------------------------------------
    public DYImplHelperNetwork mNetworkHelper = new DYImplHelperNetwork();
    /**
     * Registered with LocalBroadcastManager for four actions in the constructor, and unregistered
     * in stop through mContext.
     */
    public BroadcastReceiver mReceiver;
    // One listener for the table, so moving the panel to a new activity does not add another.
    public View.OnLayoutChangeListener mOnChangeListener = getOnChangeListener();

    //--------------------------------------------------------------------------
    public DYImplHelper(WeakReference<Activity> inActivity,
                        JSONObject inImplHelperData) {

        // Only the application context is kept strongly, and the activity is reached through weak
        // references. The caller must pass an activity that is still alive, because get() is
        // dereferenced here.
        mContext = inActivity.get().getApplicationContext();

        if (inImplHelperData != null) {

            String sessionKey = inImplHelperData.optString("sessionKey");
            String sessionValue = inImplHelperData.optString("sessionValue");

            // The network helper gets session values only when both are present and non-empty. If
            // either is missing, neither setter is called.
            if (!sessionKey.isEmpty() && !sessionValue.isEmpty()) {
                mNetworkHelper.setSessionKey(sessionKey);
                mNetworkHelper.setSessionValue(sessionValue);
            }
        }

        int mainLayout = DYNotificationHandler.getResourceID("dy_impl_helper", "layout", mContext);

        // Inflated without a parent. Layout params are supplied later, when addContentView
        // attaches it.
        mLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(mainLayout, null);

        /******************** Initializing buttons ********************/

        mActivityLogButton = mLayout.findViewById(R.id.activity_log_button);
        // The log adapter and the audience adapter below receive the same mNetworkHelper instance,
        // so both use the same session values.
        mActivityLogAdapter = new DYActivityLogAdapter(mContext, mNetworkHelper, mActivityLogButton);
        mActivityLogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selecting the log tab reinstalls the log adapter and its row-click handling. It
                // then colours this tab's text and underline with mSelectedColor and resets the
                // audience tab to white. This relies on mTable having been set by showImplHelper.
                mTable.setAdapter(mActivityLogAdapter);
                mActivityLogAdapter.notifyDataSetChanged();
                mTable.setOnItemClickListener(mActivityLogAdapter);
                mActivityLogButton.setTextColor(mSelectedColor);
                mAudienceButton.setTextColor(Color.WHITE);
                mLayout.findViewById(R.id.activity_log_bottom_line).setBackgroundColor(mSelectedColor);
                mLayout.findViewById(R.id.audience_names_bottom_line).setBackgroundColor(Color.WHITE);
            }
        });

        mAudienceButton = mLayout.findViewById(R.id.audience_button);
        mAudienceAdapter = new DYAudienceAdapter(mContext, mNetworkHelper, mAudienceButton);
        mAudienceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mTable.setAdapter(mAudienceAdapter);
                // Audience data is requested each time this tab is selected, before the list is
                // told to redraw.
                mAudienceAdapter.getAudiences();
                mAudienceAdapter.notifyDataSetChanged();
                // Removes the row-click handler set for the log tab, so taps on audience rows do
                // nothing.
                mTable.setOnItemClickListener(null);
                mAudienceButton.setTextColor(mSelectedColor);
                mActivityLogButton.setTextColor(Color.WHITE);
                mLayout.findViewById(R.id.audience_names_bottom_line).setBackgroundColor(mSelectedColor);
                mLayout.findViewById(R.id.activity_log_bottom_line).setBackgroundColor(Color.WHITE);
            }
        });

        /******************** Initializing Activity before updating ********************/

        updateActivity(inActivity);

        /******************** Local BroadcastReceiver ********************/

        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context inContext, Intent inIntent) {
                try {

                    String action = inIntent.getAction();

                    // Intents without an action are ignored, and unknown actions fall through the
                    // switch untouched.
                    if (action != null) {
                        switch (action) {
                            case "dy_impl_helper_rcom_request_notif":
                                processRCOMRequest(inIntent);
                                break;
                            case "dy_impl_helper_rcom_response_notif":
                                processRCOMResponse(inIntent);
                                break;
                            case "dy_impl_helper_event_notif":
                                processEvent(inIntent);
                                break;
                            case "dy_impl_helper_exps_ready_notif":
                                processExpsReady(inIntent);
                                break;
                        }
                    }

                } catch (Exception e) {
                    // Exceptions from the handlers end up here and are logged as warnings instead
                    // of escaping onReceive. This includes a JSONException thrown by
                    // processRCOMResponse and failures caused by missing extras.
                    DYLogger.w("getAction crashed: " + e.toString());
                }
            }
        };

        // One receiver serves four actions. Each action gets its own filter, and onReceive
        // dispatches on the action string. stop() unregisters it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter("dy_impl_helper_rcom_request_notif"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter("dy_impl_helper_rcom_response_notif"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter("dy_impl_helper_event_notif"));
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, new IntentFilter("dy_impl_helper_exps_ready_notif"));
    }

    //--------------------------------------------------------------------------
    public void handleActivity(final WeakReference<Activity> inActivity) {

        // Moves the panel to the given activity, detaching it from the previous one first (see
        // updateActivity).
        updateActivity(inActivity);
    }

    //--------------------------------------------------------------------------
    public void setContext(Context inApplicationContext) {

        // Replaces the context used later for loading drawables and for unregistering the receiver
        // in stop.
        mContext = inApplicationContext;
    }

    //--------------------------------------------------------------------------
    public void stop() {
        // Stops the log broadcasts, then detaches the panel on the UI thread, after a move to an
        // activity that is still pending there. This needs the panel to be attached.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        new Handler(Looper.getMainLooper()).post(new DYRunnable("DYImplHelper") {
            @Override
            public void onRun() {
                ((ViewGroup) mLayout.getParent()).removeView(mLayout);
            }
        });
    }

    //--------------------------------------------------------------------------
    private void processExpsReady(Intent inIntent) {

        // The state extra must be present. A null state throws at toString below, and onReceive
        // catches it.
        DYExperimentsState state = (DYExperimentsState) inIntent.getSerializableExtra("state");

        JSONObject eventInfoJson = new JSONObject();
        JSONObject originalEventJson = new JSONObject();

        try {
            originalEventJson.putOpt("eventName", state.toString());
            // Uses the current time when the broadcast carries no timestamp. The value is stored
            // as a decimal string, like the timestamps of the other row types.
            originalEventJson.putOpt("timestamp", Long.toString(inIntent.getLongExtra("timestamp",System.currentTimeMillis())));
            originalEventJson.putOpt("stateDescription", inIntent.getStringExtra("stateDescription"));
            eventInfoJson.putOpt("originalEvent", originalEventJson);
            // Experiment-state rows are marked shown and valid in every case.
            eventInfoJson.putOpt("show", true);
            eventInfoJson.putOpt("type","SDK Init State");
            eventInfoJson.putOpt("valid",true);

            // Each broadcast becomes a one-element list, because updateListView takes a list of
            // rows.
            DYRowData mockRowData = new DYRowData(eventInfoJson);

            ArrayList<DYRowData> dummyRowsData = new ArrayList<>();
            dummyRowsData.add(mockRowData);

            mActivityLogAdapter.updateListView(dummyRowsData);

        } catch (JSONException e) {}
    }

    //--------------------------------------------------------------------------
    private void processEvent(Intent inIntent) {

        try {
            DYHttpBaseMsg httpMsg = (DYHttpBaseMsg) inIntent.getSerializableExtra("msg");

            if (httpMsg != null) {
                // Only event, page-view and custom-event messages are validated. Any other message
                // type is ignored.
                switch (httpMsg.getMsgType()) {
                    case MSG_EVENTS:
                    case MSG_PAGE_VIEW:
                    case MSG_CUSTOM_EVENT: {
                        // The params extra carries the message body as JSON text. A parse failure
                        // is swallowed by the empty catch below.
                        JSONObject msgParams = new JSONObject(inIntent.getStringExtra("params"));

                        mActivityLogAdapter.validateEvents(msgParams);
                        break;
                    }
                }
            }
        } catch (JSONException e) {}
    }
    //--------------------------------------------------------------------------
    private void processRCOMRequest(Intent inIntent) {
        DYGetRecommendationMsg msg = (DYGetRecommendationMsg) inIntent.getSerializableExtra("msg");
        JSONObject eventInfoJson = new JSONObject();
        JSONObject originalEventJson = new JSONObject();

        try {
            // The row title is "Widget ID: " joined with the requested widget ID.
            originalEventJson.putOpt("eventName", DYStrUtils.buildStr("Widget ID: ", msg.getWidgetId()));
            originalEventJson.putOpt("timestamp", Long.toString(msg.getTimeCreated()));
            originalEventJson.putOpt("context", msg.getContext());
            originalEventJson.putOpt("widgetData", msg.getWidget());
            eventInfoJson.putOpt("originalEvent", originalEventJson);
            eventInfoJson.putOpt("show", true);
            eventInfoJson.putOpt("type","Recommendation Request");

            // A null widget means the ID was not matched. The row is then marked invalid, with one
            // validation error that names the ID.
            if (msg.getWidget() != null)
                eventInfoJson.putOpt("valid",true);
            else {
                eventInfoJson.putOpt("valid",false);
                JSONArray invalidReason = new JSONArray();
                invalidReason.put("Widget ID " + msg.getWidgetId() + " is not recognized");
                eventInfoJson.putOpt("validationErrors", invalidReason);
            }

            DYRowData mockRowData = new DYRowData(eventInfoJson);

            ArrayList<DYRowData> dummyRowsData = new ArrayList<>();
            dummyRowsData.add(mockRowData);

            mActivityLogAdapter.updateListView(dummyRowsData);

        } catch (JSONException e) {}
    }

    //--------------------------------------------------------------------------
    private void processRCOMResponse(Intent inIntent) throws JSONException {
        // This method has no local try block, so a JSONException propagates to onReceive, which
        // logs it. A null msg or request message also ends in that catch.
        DYRCOMResponseMsg msg = (DYRCOMResponseMsg) inIntent.getSerializableExtra("msg");
        DYGetRecommendationMsg requestMsg = msg.getRcomMsg();
        JSONObject eventInfoJson = new JSONObject();
        JSONObject originalEventJson = new JSONObject();

        // The title also carries the slot count, or 0 when the slots are null. For a response with
        // 4 slots, the parts read "Widget ID: ", the ID, " (", 4, " items)".
        originalEventJson.putOpt("eventName", DYStrUtils.buildStr("Widget ID: ",
                                                       requestMsg.getWidgetId(),
                                                      " (",
                                                      msg.getSlots() != null ? msg.getSlots().length() : 0,
                                                      " items)"));

        originalEventJson.putOpt("timestamp", Long.toString(msg.getTimeCreated()));
        originalEventJson.putOpt("context", requestMsg.getContext());
        originalEventJson.putOpt("widgetData", requestMsg.getWidget());
        eventInfoJson.putOpt("originalEvent", originalEventJson);
        eventInfoJson.putOpt("show", true);
        eventInfoJson.putOpt("type","Recommendation Response");

        // A response is valid only when it has at least one slot, and only then are the slots
        // copied into the original event. Null or empty slots give an invalid row with one error
        // naming the widget.
        if (msg.getSlots() != null && msg.getSlots().length() >0 ) {
            eventInfoJson.putOpt("valid",true);
            originalEventJson.putOpt("slots", msg.getSlots());
        } else {
            eventInfoJson.putOpt("valid",false);
            JSONArray invalidReason = new JSONArray();
            invalidReason.put("Error in processing recommendation widget " + requestMsg.getWidgetId());
            eventInfoJson.putOpt("validationErrors", invalidReason);
        }

        DYRowData mockRowData = new DYRowData(eventInfoJson);

        ArrayList<DYRowData> dummyRowsData = new ArrayList<>();
        dummyRowsData.add(mockRowData);

        mActivityLogAdapter.updateListView(dummyRowsData);
    }

    //--------------------------------------------------------------------------
    private void setTabWithError() {
        // Requires mTabButton, which is assigned by showImplHelper.
        mTabButton.setImageDrawable(mContext.getDrawable(R.drawable.tab_with_error));
    }
    //--------------------------------------------------------------------------
    private View.OnClickListener getTabButtonRunnable() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the panel's position. At x 0 (open) it slides to mLayoutWidth (hidden);
                // at any other x, including mid-slide, it slides back to 0. With mLayoutWidth 960,
                // a click at 0 moves it to 960, and a click at 960 moves it to 0.
                mLayout.animate().x(mLayout.getX() == 0 ? mLayoutWidth : 0);
                // Duration and start are applied to the same view animator, so each slide lasts
                // one second.
                mLayout.animate().setDuration(1000);
                mLayout.animate().start();
            }
        };
    }

    //--------------------------------------------------------------------------
    private View.OnClickListener getEmailButtonRunnable() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The string form of the whole log becomes the email body.
                String mailBody = mActivityLogAdapter.getAllItems().toString();

                if (!mailBody.isEmpty()) {
                    DYLogger.d("Email button pressed, content is not empty");
                    // ACTION_SENDTO with a bare mailto URI restricts handlers to mail apps, and
                    // the chooser lets the user pick one.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO).setData(new Uri.Builder().scheme("mailto").build());
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, DYStrUtils.buildStr("Dynamic Yield Activity Log ", DYTime.getCurrentTimeAndDate()));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, mailBody);
                    try {
                        // The chooser is launched from the latest activity only if it still
                        // exists. Otherwise the click does nothing further.
                        if (mLatestActivity != null && mLatestActivity.get() != null)
                            mLatestActivity.get().startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                    } catch (ActivityNotFoundException ex) {
                        // Thrown when no app can handle the intent. The user sees a short toast
                        // instead.
                        Toast.makeText(DYEngine.getContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(DYEngine.getContext(), "Activity Log is empty", Toast.LENGTH_SHORT).show();
            }
        };
    }

    //--------------------------------------------------------------------------
    private View.OnLayoutChangeListener getOnChangeListener() {
        return new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Runs after each layout pass of the list, so the header follows the newest
                // page-view row as rows are added.
                DYRowData latestRow = mActivityLogAdapter.getLatestPV();

                if (latestRow != null)
                    updateImplHelperHeader(latestRow);

                // Switches the tab icon to the error drawable whenever the adapter reports an
                // error. Nothing in this class switches it back.
                if (mActivityLogAdapter.getErrorFound())
                    setTabWithError();
            }
        };
    }

    //--------------------------------------------------------------------------
    private void updateActivity(final WeakReference<Activity> inActivity) {

        // All view changes run on the new activity's UI thread. inActivity.get() must not be null
        // when this is called.
        inActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
            @Override
            public void onRun() {

                // On the first call there is no previous activity and no parent. On later calls
                // the panel is removed from the old activity's content so it can be added to the
                // new one.
                if (mLatestActivity != null)
                    ((ViewGroup)mLayout.getParent()).removeView(mLayout);

                mLatestActivity = inActivity;
                showImplHelper();
            }
        });
    }

    //--------------------------------------------------------------------------
    private void updateImplHelperHeader(final DYRowData inElement) {
        // Header views are looked up through the latest activity, whose content includes the
        // panel.
        mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
            @Override
            public void onRun() {

                try {
                    // The page-view row's eventName becomes the header title.
                    String pageName = inElement.getOriginalEvent().optString("eventName");

                    // The validity icon is hidden first and shown again only when the row carries
                    // non-empty context data.
                    mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid).setVisibility(View.INVISIBLE);

                    TextView pageNameView = mLatestActivity.get().findViewById(R.id.dy_page_name);
                    pageNameView.setText(pageName);
                    DYUIUtils.getInstance().addCopyActionToViews(pageNameView);

                    String contextType = "";
                    StringBuilder contextDataString = new StringBuilder();

                    if (inElement.getOriginalEvent().optJSONObject("ctx") != null) {
                        contextType = inElement.getOriginalEvent().optJSONObject("ctx").optString("type");

                        JSONArray contextData = inElement.getOriginalEvent().optJSONObject("ctx").optJSONArray("data");

                        if (contextData != null && contextData.length() > 0) {
                            // Joins the entries with ", " and then trims the trailing separator.
                            // Data ["a","b"] builds "a, b, ", which becomes "a, b".
                            for (int i = 0; i < contextData.length(); i++) {
                                contextDataString.append(contextData.optString(i));
                                contextDataString.append(", ");
                            }
                            contextDataString.delete(contextDataString.length() - 2, contextDataString.length());
                            mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid).setVisibility(View.VISIBLE);
                            // Shows either the verified or the error icon, based on the row's
                            // verification flag.
                            int ctxValidDrawableId = inElement.getIsVerified() ? R.drawable.verified : R.drawable.error;
                            ((ImageView) mLatestActivity.get().findViewById(R.id.dy_ctx_data_valid)).setImageDrawable(mContext.getDrawable(ctxValidDrawableId));
                        }
                    }

                    TextView contextDataView = mLatestActivity.get().findViewById(R.id.dy_page_context_data);
                    // An empty context-data string or context type is shown as "---".
                    contextDataView.setText(contextDataString.length() > 0 ? contextDataString.toString() : "---");
                    DYUIUtils.getInstance().addCopyActionToViews(contextDataView);

                    TextView contextTypeView = mLatestActivity.get().findViewById(R.id.dy_page_context_type);
                    contextTypeView.setText(contextType.length() > 0 ? contextType : "---");
                    DYUIUtils.getInstance().addCopyActionToViews(contextTypeView);
                } catch (Exception e) {
                    // Any exception is logged at debug level. Fields updated before the failure
                    // keep their new values.
                    DYLogger.d(e.toString());
                }
            }
        });
    }

    //--------------------------------------------------------------------------
    private void showImplHelper() {

        // Nothing is attached once the weak reference has been cleared.
        if (mLatestActivity != null && mLatestActivity.get() != null) {

            new Thread(new DYRunnable("DYImplHelper") {
                @Override
                public void onRun() {
                    mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
                        @Override
                        public void onRun() {

                            /******************** Setting layout View Tree ********************/

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                            // addContentView layers the panel over the activity's existing content
                            // at full width and height.
                            mLatestActivity.get().addContentView(mLayout, lp);
                            mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    // Widths are only known after layout. With a panel 1080 wide
                                    // and a left view 120 wide, mLayoutWidth is 960, and setX
                                    // moves the panel right by 960, leaving a 120-pixel strip on
                                    // screen.
                                    int tabWidth = mLayout.getWidth(),
                                            leftViewWidth = mLayout.findViewById(R.id.left_view_impl_helper).getWidth();

                                    mLayoutWidth = tabWidth - leftViewWidth;
                                    mLayout.setX(mLayoutWidth);

                                    // Removed after the first callback, so later layout passes do
                                    // not push an open panel back to the hidden offset.
                                    mLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                }
                            });

                            /******************** Initializing Table ********************/

                            mTable = mLatestActivity.get().findViewById(R.id.list_layout);
                            // Found through the activity because the panel is now part of its
                            // content. Every attach resets the list to the activity-log adapter.
                            mTable.setAdapter(mActivityLogAdapter);
                            mTable.removeOnLayoutChangeListener(mOnChangeListener);
                            mTable.addOnLayoutChangeListener(mOnChangeListener);
                            mTable.setOnItemClickListener(mActivityLogAdapter);

                            /******************** Setting email button ********************/

                            ImageButton emailButton = mLayout.findViewById(R.id.email_button);
                            // A new email listener is installed on every attach.
                            emailButton.setOnClickListener(getEmailButtonRunnable());

                            /******************** Setting Tab button ********************/

                            mTabButton = mLayout.findViewById(R.id.tab_image);
                            mTabButton.setClickable(true);
                            mTabButton.setFocusable(false);
                            // The tab button slides the panel in and out (see
                            // getTabButtonRunnable).
                            mTabButton.setOnClickListener(getTabButtonRunnable());

                            /******************** Network call to check authorization ********************/

                            mNetworkHelper.getData(DYUserDataHandler.getInnerUserData().toJson(), DY_CALL_TYPE.IS_AUTHORIZED_CALL, new DYStringParamHandler() {
                                @Override
                                public void onEnd(String inMsg) {

                                    // Runs when the authorization request ends, and makes the tab
                                    // button visible on the UI thread.
                                    mLatestActivity.get().runOnUiThread(new DYRunnable("DYImplHelper") {
                                        @Override
                                        public void onRun() {
                                            mTabButton.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            }).run();
        }
    }
}
