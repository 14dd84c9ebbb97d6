/*
 * Tests RNShare.open, which shares a subject and text through a chooser intent. When it gets an
 * image URL, it downloads the image, saves it to a file and shares it through the app's content
 * provider. After the user picks a target, a com.hm.share.SHARE_ACTION broadcast carrying the
 * chosen component makes the module answer its callback with that component's string form.
 */
package com.telvirix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.weldevex.dyapi.DYServerTestBase;
import com.weldevex.stubserver.DYStubServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNShareTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RNShare module = (RNShare) JsSide.module(new ReactApplicationContext(app), "RNShare");
    private final JsSide js = new JsSide();

    @Test
    public void openSharesTheWebImageAsASavedJpegAndReportsTheChosenApp() throws Exception {
        DYStubServer server = DYStubServer.start();
        module.open("Look", "Nice shirt", server.getBaseUrl() + "/img/SN-1001.png", js);
        // The share does not finish within open, so the test polls until a started activity
        // appears. The server must then have seen exactly one request for the image.
        assertTrue(DYServerTestBase.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        assertEquals(1, server.received("/img/SN-1001.png").size());
        server.stop();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Nice shirt", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri points into the provider's images path with a share_image_ file name, and
        // a non-empty file of that name must exist in the app's external Pictures directory.
        assertTrue(stream.toString().startsWith("content://" + app.getPackageName() + ".provider/images/share_image_"));
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), stream.getLastPathSegment());
        assertTrue(saved.length() > 0);

        // Sends the broadcast a chooser would send after a pick; the module answers with
        // ComponentName.toString, in the form ComponentInfo{package/class}.
        app.sendBroadcast(new Intent("com.hm.share.SHARE_ACTION").putExtra(Intent.EXTRA_TEXT, "Nice shirt")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.mail", "com.mail.Send")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(asList("ComponentInfo{com.mail/com.mail.Send}")), js.received);
    }

    @Test
    public void openWithoutAnImageUrlSharesTheTextAlone() {
        // A null image URL skips the download and shares plain text with no stream extra.
        module.open("Look", "Nice shirt", null, js);
        shadowOf(Looper.getMainLooper()).idle();

        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Nice shirt", share.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void onlyTheLastSharesReceiverStaysRegistered() {
        module.open("Look", "Nice shirt", null, js);
        module.open("Look", "Blue jeans", null, new JsSide());
        shadowOf(Looper.getMainLooper()).idle();

        // After two opens only one receiver for the share action is registered, so only the latest
        // callback can be answered.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("com.hm.share.SHARE_ACTION")).size());
    }

    @Test
    public void aBlankImageUrlIsRefused() {
        module.open("Look", "Nice shirt", " ", js);
        // open itself accepts a blank URL; the IllegalArgumentException only surfaces when the
        // posted main-thread work runs.
        assertThrows(IllegalArgumentException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }
}
