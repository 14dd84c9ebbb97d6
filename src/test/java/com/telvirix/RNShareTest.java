package com.telvirix;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;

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
    public void openSharesTheSavedJpegAndReportsTheChosenApp() throws Exception {
        File png = new File(app.getCacheDir(), "item.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        module.open("Look", "Nice shirt", Uri.fromFile(png).toString(), js);
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Nice shirt", share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(stream.toString().startsWith("content://" + app.getPackageName() + ".provider/images/share_image_"));
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), stream.getLastPathSegment());
        assertTrue(saved.length() > 0);

        app.sendBroadcast(new Intent("com.hm.share.SHARE_ACTION")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.mail", "com.mail.Send")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(asList("ComponentInfo{com.mail/com.mail.Send}")), js.received);
    }

    @Test
    public void aBlankImageUrlIsRefused() {
        module.open("Look", "Nice shirt", " ", js);
        assertThrows(IllegalArgumentException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }
}
