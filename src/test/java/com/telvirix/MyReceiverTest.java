/*
 * Checks that MyReceiver, given an intent with a NotificationData extra, starts MainActivity with
 * FLAG_ACTIVITY_NEW_TASK as its only flag, and that a null intent makes onReceive throw
 * NullPointerException.
 */
package com.telvirix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorsalin.sdk.models.NotificationData;
import com.hm.mena.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {

    @Test
    public void notificationClickStartsTheAppInANewTask() {
        Application app = RuntimeEnvironment.getApplication();
        new MyReceiver().onReceive(app, new Intent().putExtra("NotificationData", new NotificationData()));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Compared with equals, so any extra flag on the started intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test(expected = NullPointerException.class)
    public void aNullIntentIsRefused() {
        new MyReceiver().onReceive(RuntimeEnvironment.getApplication(), null);
    }
}
