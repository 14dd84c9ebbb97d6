/*
 * Shows a log of SDK events as list rows, each with name, type, an HH:mm time, a verified or error
 * icon and any validation error lines. Rows come from validateEvents: the network reply is parsed
 * into DYRowData, filtered by getShow and added on the main thread through updateListView. Each
 * refresh sorts the rows newest first and writes the row count to the linked button. Tapping a row
 * slides in a detail panel that rebuilds the same row in expanded mode and adds a JSON description
 * chosen by the event type.
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.ui.DYUIUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DYActivityLogAdapter extends DYImplBaseAdapter implements AdapterView.OnItemClickListener {
    /**
     * Set to true by getView whenever it draws an unverified row; nothing in this adapter clears
     * it, so it reports whether any unverified row has been drawn so far.
     */
    public boolean mErrorFound;

    public DYActivityLogAdapter(Context context, DYImplHelperNetwork networkHelper, Button updateViewButton) {
        super(context, R.layout.dy_activity_log_row, new ArrayList<DYRowData>(), networkHelper);
        mViewToUpdate = new WeakReference<>(updateViewButton);
    }

    /**
     * animate() returns the view's one animator, so these calls together configure a single 500 ms
     * slide along x; a null runnable adds no end action.
     */
    private void animateExpandedView(final LinearLayout expandedEventLayout, int nDestinationX, final Runnable onAnimationEndRunnable) {
        expandedEventLayout.animate().x(nDestinationX);
        expandedEventLayout.animate().setDuration(500);
        if (onAnimationEndRunnable != null) {
            expandedEventLayout.animate().withEndAction(onAnimationEndRunnable);
        }
        expandedEventLayout.animate().start();
    }

    /**
     * Inflates a fresh row on every call, ignoring recycled views, and sizes it from
     * parent.getHeight(), so the parent must already be laid out or every computed height is zero.
     */
    private View getView(int position, ViewGroup parent, boolean bExpandedMode) {
        View listViewRowView;
        DYRowData rawData = (DYRowData) getItem(position);

        DYLogger.d("getting item: " + position + ", name: " + (rawData!=null?rawData.getName():"null"));

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View convertView = inflater.inflate(R.layout.dy_activity_log_row, parent, false);

        TextView eventName = convertView.findViewById(R.id.event_name);
        eventName.setText(rawData!=null?rawData.getName():"");

        TextView eventType = convertView.findViewById(R.id.event_type);
        if (rawData != null) {
            eventType.setText(rawData.getType());
        }

        TextView timeStamp = convertView.findViewById(R.id.timestamp);
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        if (rawData != null) {
            // The stored timestamp is epoch milliseconds as text; Long.parseLong throws
            // NumberFormatException if it is not numeric.
            timeStamp.setText(dateFormat.format(new Date(Long.parseLong(rawData.getTimeStamp()))));
        }

        ImageView verifiedImage = convertView.findViewById(R.id.verifiedImage);
        int drawableResId = R.drawable.error;
        if (rawData.getIsVerified()) {
            drawableResId = R.drawable.verified;
        } else {
            mErrorFound = true;      // remember flag of invalid event.
        }
        verifiedImage.setImageDrawable(mContext.getDrawable(drawableResId));

        // Collapsed row base height, e.g. a 1000 px parent gives 300.
        int nTotalHeightAttr = (int)(parent.getHeight()*0.30);	// 30% of the parent height
        int increaseParentHeightBy = 0;

        JSONArray validationErrors = rawData.getValidationErrors();
        if (validationErrors != null && validationErrors.length() > 0) {

            // Each error line adds 15% of the parent height: with a 1000 px parent and two errors
            // the increase is 300, so a collapsed row grows from 300 to 600.
            int secondLineHeight = (int)(parent.getHeight()*0.15);

            // find the list errors layout list
            LinearLayout errorsLayout = convertView.findViewById(R.id.dy_errors_layout_list);

            // continue only if found
            if (errorsLayout != null) {
                // first determine its weight
                LinearLayout.LayoutParams errorsLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, validationErrors.length());
                // The weight equals the error count, so rows with more errors give this layout a
                // larger share of the row.
                errorsLayout.setLayoutParams(errorsLayoutParams);

                StringBuilder errorsStringBuilder = new StringBuilder();

                for (int i = 0; i < validationErrors.length(); i++) {
                    errorsStringBuilder.append(validationErrors.optString(i));
                    errorsStringBuilder.append("\n");
                    increaseParentHeightBy += secondLineHeight;
                }

                // print errors into the tv
                TextView validationErrorsTextView = new TextView(mContext);
                validationErrorsTextView.setTextColor(Color.parseColor("#ED6161"));
                validationErrorsTextView.setTextSize(12);
                // Zero height with weight 1 lets the text fill the errors layout, leaving the
                // 0.05-weight spacer below it.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
                validationErrorsTextView.setLayoutParams(layoutParams);
                validationErrorsTextView.setText(errorsStringBuilder.toString());
                if (bExpandedMode) {
                    DYUIUtils.getInstance().addCopyActionToViews(validationErrorsTextView);
                }
                errorsLayout.addView(validationErrorsTextView);

                // add a spacer below the errors
                View spaceBetweenLists = new View(mContext);
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.05f);
                spaceBetweenLists.setLayoutParams(spacerParams);

                errorsLayout.addView(spaceBetweenLists);

                // increase the row height by the error lines
                nTotalHeightAttr += increaseParentHeightBy;
            }

        }

        // The tag lets onItemClick recover this row's data from the tapped view.
        convertView.setTag(rawData);

        if (!bExpandedMode) {
            // convertView was inflated against the parent, so its params match the parent's type;
            // collapsed rows come from a list parent and get AbsListView params.
            AbsListView.LayoutParams listViewParams = (AbsListView.LayoutParams) convertView.getLayoutParams();
            listViewParams.height = nTotalHeightAttr;
            convertView.setLayoutParams(listViewParams);

            listViewRowView = convertView;
        } else {	// Expanded mode
            listViewRowView = convertView;
            DYUIUtils.getInstance().addCopyActionToViews(eventName);
            DYUIUtils.getInstance().addCopyActionToViews(eventType);

            // In expanded mode the parent is a LinearLayout, so the params are LinearLayout ones.
            // With a 1000 px parent and a 300 increase the height is 100 + 150 = 250; the halving
            // is integer division, so an odd increase loses half a pixel. Weight 0 keeps that
            // fixed height.
            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)convertView.getLayoutParams();
            linearLayoutParams.height = ((int)(parent.getHeight()*0.10 + increaseParentHeightBy / 2));
            linearLayoutParams.weight = 0;
            listViewRowView.setLayoutParams(linearLayoutParams);

            convertView.findViewById(R.id.dy_verified_image).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.dy_right_arrow_image).setVisibility(View.INVISIBLE);

            eventName.setTextSize(16);
        }
        return listViewRowView;
    }

    /**
     * An element that is not a JSON object throws here, and then nothing from this reply is added,
     * because updateListView runs only after the loop.
     */
    private void processValidateEventsCall(JSONArray jsonArr) throws JSONException {
        ArrayList<DYRowData> rowDataArr = new ArrayList<>();
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jObj = jsonArr.getJSONObject(i);
            DYRowData rowData = new DYRowData(jObj);
            if (rowData.getShow()) {
                rowDataArr.add(rowData);
            }
        }
        updateListView(rowDataArr);
    }

    public ArrayList<DYRowData> getAllItems() {
        ArrayList<DYRowData> arr = new ArrayList<>();
        // The order follows the adapter's current contents, which are newest first once a refresh
        // has sorted them.
        for (int i=0; i<getCount(); i++) {
            arr.add((DYRowData)getItem(i));
        }
        return arr;
    }

    public boolean getErrorFound() {
        return mErrorFound;
    }

    /**
     * Returns the first "Page View Event" row, which is the newest after the sort in
     * notifyDataSetChanged, or null when there is none.
     */
    public DYRowData getLatestPV() {
        for (int i=0; i<getCount(); i++) {
            DYRowData rowData = (DYRowData) getItem(i);
            if (rowData!=null && rowData.getType().equals("Page View Event")) {
                return rowData;
            }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position,parent,false);
    }

    @Override
    public void notifyDataSetChanged() {
        // Posted to the main looper so the sort, the button text and the base refresh all run on
        // the UI thread.
        mMainHandler.post(new DYRunnable("DYActivityLogAdapter") {
            @Override
            public void onRun() {
                // With notify-on-change on, ArrayAdapter.sort calls notifyDataSetChanged itself,
                // which would re-enter this override and post again.
                setNotifyOnChange(false); //make sure we don't get a loop of resets...
                // newest first
                sort(new Comparator<DYRowData>() {
                    @Override
                    public int compare(DYRowData o1, DYRowData o2) {
                        Long ts1 = Long.valueOf(o1.getTimeStamp());
                        Long ts2 = Long.valueOf(o2.getTimeStamp());
                        // Comparing ts2 to ts1 reverses the order: timestamps 1000 and 2000 sort
                        // as 2000 first. Long.valueOf throws on non-numeric text.
                        return ts2.compareTo(ts1);
                    }
                });

                if (mViewToUpdate!=null && mViewToUpdate.get()!=null) {
                    // For example, 12 rows give "ACTIVITY LOG (12)".
                    String logText = "ACTIVITY LOG ("+getCount()+")";
                    mViewToUpdate.get().setText(logText);
                }

                DYActivityLogAdapter.super.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, final View selectedView, final int position, long id) {
        final LayoutInflater inflater = LayoutInflater.from(mContext);
        // The row data comes from the tag that getView set.
        final DYRowData data = (DYRowData) selectedView.getTag();

        // The panel is added to the tab layout found from the root view, so it covers the whole
        // tab rather than the list row.
        final LinearLayout pageVisibleLayout = selectedView.getRootView().findViewById(R.id.dy_impl_visible_tab);

        // The tab is passed only to get matching layout params; the panel is attached further
        // down.
        final LinearLayout expandedEventLayout = (LinearLayout) inflater.inflate(R.layout.dy_expanded_event_layout, pageVisibleLayout, false);

        final ImageView backButtonImageView = expandedEventLayout.findViewById(R.id.dy_back_button);
        backButtonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back slides the layout off to the right, hides it and removes it from the tab,
                // so each tap's layout lives only until its back.
                animateExpandedView(expandedEventLayout, pageVisibleLayout.getWidth(), new DYRunnable("animateExpandedView") {
                    @Override
                    public void onRun() {
                        expandedEventLayout.setVisibility(View.GONE);
                        pageVisibleLayout.removeView(expandedEventLayout);
                    }
                });
            }
        });

        // Starts the panel just past the tab's right edge, so the following animation slides it in
        // from the right to x = 0.
        expandedEventLayout.setX(pageVisibleLayout.getWidth());

        pageVisibleLayout.addView(expandedEventLayout);

        animateExpandedView(expandedEventLayout, 0, null);

        final LinearLayout topPartExpanded = expandedEventLayout.findViewById(R.id.dy_top_part_expanded);

        ViewTreeObserver viewTreeObserver = topPartExpanded.getViewTreeObserver();

        // getView sizes the row from its parent's height, which is zero before layout, so building
        // waits until topPartExpanded has been laid out.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the content get added once, not on every later
                // layout pass.
                topPartExpanded.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                View content = getView(position, topPartExpanded, true);
                LinearLayout expandedLayout = expandedEventLayout.findViewById(R.id.dy_expanded_layout);

                // Index 0 places the rebuilt row above the other children of the expanded layout.
                expandedLayout.addView(content, 0);

                TextView descriptionTextView = expandedEventLayout.findViewById(R.id.dy_expanded_description_text_view);

                //region "Description" part
                JSONObject descriptionObj = null;
                // A JSONException from building or printing the description leaves its text as it
                // was.
                try {
                    switch (data.getType()) {
                        case "Recommendation Response":
                        case "Recommendation Request":
                            // Copies the event through its string form, so removing these keys
                            // leaves the stored original event unchanged.
                            descriptionObj = new JSONObject(data.getOriginalEvent().toString());
                            descriptionObj.remove("eventName");
                            descriptionObj.remove("timestamp");
                            break;
                        case "Page View Event":
                            descriptionObj = new JSONObject();
                            descriptionObj.putOpt("Unique ID", data.getOriginalEvent().optString("eventName"));

                            JSONObject context = data.getOriginalEvent().optJSONObject("ctx");
                            if (context!= null && context.length()>0) {
                                descriptionObj.putOpt("Context Type", context.optString("type"));
                                descriptionObj.putOpt("Context Data", context.optJSONArray("data"));
                            }

                            boolean isValidEvent = true;
                            // Any non-null errors array, even an empty one, makes Valid false.
                            if (data.getValidationErrors()!=null) {
                                isValidEvent = false;
                            }
                            descriptionObj.putOpt("Valid", isValidEvent);

                            break;
                        case "SDK Init State":
                            descriptionObj = new JSONObject();
                            descriptionObj.putOpt("Description", data.getOriginalEvent().optString("stateDescription"));
                            break;
                        default:
                            // Other types show the event's props as they are; a null result gives
                            // empty text.
                            descriptionObj = data.getEventProps();
                            break;
                    }

                    descriptionTextView.setMovementMethod(new ScrollingMovementMethod());
                    // toString(2) prints the JSON indented by two spaces per level.
                    String text = descriptionObj!=null?descriptionObj.toString(2):"";
                    descriptionTextView.setText(text);
                    DYUIUtils.getInstance().addCopyActionToViews(descriptionTextView);
                } catch (JSONException ignored) {
                }
                //endregion
            }
        });
    }

    /**
     * A null list is ignored; otherwise the items are added on the main thread and a sorted
     * refresh follows.
     */
    public void updateListView(final ArrayList<DYRowData> itemsToAdd) {
        if (itemsToAdd != null) {
            mMainHandler.post(new DYRunnable("updateListView") {
                @Override
                public void onRun() {
                    addAll(itemsToAdd);
                    notifyDataSetChanged();
                }
            });
        }
    }

    public void validateEvents(JSONObject data) {
        // The reply must be a JSON array of event objects; a parse or row failure is logged and
        // the list stays as it was.
        mNetworkHelper.getData(data, DY_CALL_TYPE.VALIDATE_EVENTS_CALL, new DYStringParamHandler() {
            @Override
            public void onEnd(String result) {
                try {
                    JSONArray jArr = new JSONArray(result);
                    processValidateEventsCall(jArr);
                } catch (Exception e) {
                    DYLogger.w("validateEvents crashed: " + e.toString());
                }
            }
        });
    }
}
