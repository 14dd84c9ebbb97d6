/*
 * Launches MainActivity in a new task for each broadcast it gets. The Kotlin checks throw
 * NullPointerException for a null context or intent before anything else runs.
 */
package com.telvirix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsalin.sdk.models.NotificationData;
import com.hm.mena.MainActivity;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

public final class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        NotificationData data = intent.getParcelableExtra("NotificationData");
        Intent launchIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is required because a receiver's context is not an Activity.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ContextCompat.startActivity(context, launchIntent, null);
    }
}
