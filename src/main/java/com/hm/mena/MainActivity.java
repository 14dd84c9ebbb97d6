package com.hm.mena;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's launcher activity. It makes the analytics instance that DYReact.logEvent reports to.
 */
public class MainActivity extends Activity {
    public static FirebaseAnalytics sFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
}
