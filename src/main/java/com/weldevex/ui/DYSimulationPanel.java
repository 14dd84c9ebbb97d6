package com.weldevex.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldevex.dyutils.threads.DYRunnable;

import java.lang.ref.WeakReference;

/**
 * A strip at the bottom of the current activity telling that simulation mode is on. Like the
 * implementation helper, it moves to each activity that resumes, until stop() removes it.
 */
public class DYSimulationPanel {

    public TextView mPanel;

    public DYSimulationPanel(WeakReference<Activity> inActivity) {
        handleActivity(inActivity);
    }

    public void handleActivity(final WeakReference<Activity> inActivity) {
        DYUiThreadExecutor.post(new DYRunnable("DYSimulationPanel") {
            @Override
            public void onRun() {
                Activity activity = inActivity.get();
                if (activity == null) {
                    return;
                }
                // A view belongs to one activity, so each activity gets its own strip.
                removePanel();
                mPanel = new TextView(activity);
                mPanel.setText("Simulation mode");
                mPanel.setGravity(Gravity.CENTER);
                mPanel.setTextColor(Color.BLACK);
                mPanel.setBackgroundColor(Color.parseColor("#61D1FF"));
                activity.addContentView(mPanel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
        });
    }

    public void stop() {
        DYUiThreadExecutor.post(new DYRunnable("DYSimulationPanel") {
            @Override
            public void onRun() {
                removePanel();
            }
        });
    }

    private void removePanel() {
        if (mPanel != null && mPanel.getParent() != null) {
            ((ViewGroup) mPanel.getParent()).removeView(mPanel);
        }
        mPanel = null;
    }
}
