/*
 * Fetches audience names for the current user from the network as soon as it is built and lists
 * them as white text rows. The reply is handled on the main thread, where it replaces the whole
 * list. Each refresh is also posted to the main thread and writes the count to the linked button,
 * such as "Audiences (3)".
 */
package com.weldevex.ui.implhelper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldevex.dyapi.DYApiResults.DYStringParamHandler;
import com.weldevex.dyapi.R;
import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.userdata.DYUserDataHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DYAudienceAdapter extends DYImplBaseAdapter  {
    public DYAudienceAdapter(Context context,
                             DYImplHelperNetwork networkHelper, Button updateViewButton) {
        super(context, R.layout.dy_audience_adapter_row, new ArrayList<>(), networkHelper);
        mViewToUpdate = new WeakReference<>(updateViewButton);
        // Starts the request from the constructor, so the list fills in once the reply arrives.
        getAudiences();
    }

    /**
     * Each response replaces the whole list. A response that is not a JSON array is logged and
     * leaves the list as it was.
     */
    public void getAudiences() {
        JSONObject userData = DYUserDataHandler.getInnerUserData().toJson();
        mNetworkHelper.getData(userData, DY_CALL_TYPE.AUDIENCE_CALL, new DYStringParamHandler() {
            @Override
            public void onEnd(final String result) {
                mMainHandler.post(new DYRunnable("DYAudienceAdapter") {
                    @Override
                    public void onRun() {
                        try {
                            // Stops clear and add from each triggering the overridden
                            // notifyDataSetChanged, which would post one refresh per item; a
                            // single refresh is made after the loop.
                            DYAudienceAdapter.this.setNotifyOnChange(false); //make sure we don't get a loop of resets...
                            JSONArray arr = new JSONArray(result);
                            // Clearing only after the array parsed keeps the old list when the
                            // reply is not a JSON array.
                            DYAudienceAdapter.this.clear();
                            for (int i=0; i < arr.length(); i++) {
                                DYAudienceAdapter.this.add(arr.getString(i));
                            }
                            DYAudienceAdapter.this.notifyDataSetChanged();
                        } catch(Exception e) {
                            DYLogger.w("getAudiences failed: " + e.toString());
                        }
                    }
                });
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates a new row on every call rather than reusing convertView.
        View listViewRowView = inflater.inflate(R.layout.dy_audience_adapter_row, parent, false);

        TextView tv = listViewRowView.findViewById(R.id.audience_name);

        String audienceName = (String) getItem(position);

        tv.setText(audienceName);
        // Opaque white.
        tv.setTextColor(Color.WHITE);
        return listViewRowView;
    }

    @Override
    public void notifyDataSetChanged() {

        // Posted so the button text and base refresh run on the UI thread whatever thread calls
        // this.
        mMainHandler.post(new DYRunnable("notifyDataSetChanged") {
            @Override
            public void onRun() {
                if (mViewToUpdate!=null && mViewToUpdate.get()!=null) {
                    String logText = "Audiences ("+getCount()+")";
                    mViewToUpdate.get().setText(logText);
                }

                DYAudienceAdapter.super.notifyDataSetChanged();
            }
        });
    }
}
