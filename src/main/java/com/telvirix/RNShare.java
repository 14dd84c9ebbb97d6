/*
 * Lets JavaScript open the system share sheet with a title, text and optional image, and reports
 * back which app the user picked. open runs on the UI queue thread and builds an x from
 * t.a(reactContext) and the parsed URI. When the c0 target's a method gets a bitmap, or null, it
 * saves the bitmap as a JPEG behind a FileProvider URI and starts a chooser. The chooser carries a
 * PendingIntent broadcast whose receiver, kept in mShareReceiver, passes the chosen component to
 * the JS callback.
 */
package com.telvirix;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import androidx.core.content.FileProvider;

import j.h0.a.c0;
import j.h0.a.d0;
import j.h0.a.g0;
import j.h0.a.p;
import j.h0.a.t;
import j.h0.a.w;
import j.h0.a.x;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class RNShare extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Static and overwritten by each construction, so getImageUri and the share runnable use the
     * most recent context.
     */
    public static ReactApplicationContext reactContext;

    /**
     * The receiver of the share whose chooser is open; a dismissed chooser never broadcasts.
     */
    private BroadcastReceiver mShareReceiver;

    public RNShare(ReactApplicationContext reactContext) {
        super(reactContext);
        RNShare.reactContext = reactContext;
        // Registration is what makes the bridge call onActivityResult and onNewIntent on this
        // module.
        RNShare.reactContext.addActivityEventListener(this);
    }

    @Override
    public String getName() {
        return "RNShare";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    private Uri getImageUri (Bitmap bitmap){
        try {
            // The millisecond timestamp gives each share its own file in the app's external
            // Pictures folder, for example share_image_1234.jpeg, so an earlier share's file is
            // not overwritten.
            File file = new File(reactContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_image_" + System.currentTimeMillis() + ".jpeg");
            Log.v("File path ", String.valueOf(reactContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)));

            FileOutputStream out = new FileOutputStream(file);
            // JPEG at quality 90; the stream is closed before the URI is built, so the file is
            // complete when another app reads it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            //Wrap the link in a FileProvider
            return FileProvider.getUriForFile(reactContext, reactContext.getPackageName() + ".provider", file);
        } catch (IOException e) {
            // On a failed write the caller gets null and puts it as the stream extra.
            return null;
        }
    }
    @ReactMethod
    public void open(final String title, final String text, final String imageUrl, final Callback callback) {
        // Everything below runs on the UI queue thread; an exception thrown there, such as the
        // blank-path one, never reaches the callback.
        reactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // Load the image, then share it together with the text through the chooser
                t imageLoader = t.a(reactContext);
                x request;
                if (imageUrl == null) {
                    request = new x(imageLoader, null, 0);
                } else {
                    if (imageUrl.trim().length() == 0) {
                        // A blank but non-null URL is refused, while a null URL takes the branch
                        // above.
                        throw new IllegalArgumentException("Path must not be empty.");
                    }
                    Uri uri = Uri.parse(imageUrl);
                    request = new x(imageLoader, uri, 0);
                }
                c0 target = new c0() {
                    @Override
                    public void a(Bitmap bitmap, t.d loadedFrom) {
                        BroadcastReceiver receiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                                // Unregistering first makes each receiver fire at most once; the
                                // identity check leaves a newer share's receiver in place.
                                context.unregisterReceiver(this);
                                if (mShareReceiver == this) {
                                    mShareReceiver = null;
                                }

                                // Logs every extra of the chooser's broadcast.
                                for (String key : intent.getExtras().keySet()) {
                                    Log.d("share data" + getClass().getSimpleName(), " " + intent.getExtras().get(key));
                                }
                                // Report the chosen share target back to JS, once
                                callback.invoke(String.valueOf(intent.getExtras().get(Intent.EXTRA_CHOSEN_COMPONENT)));
                            }
                        };

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an Activity.
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        // Without an image (no URL given) the text is shared alone.
                        if (bitmap == null) {
                            shareIntent.setType("text/plain");
                        }
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, bitmap == null ? null : getImageUri(bitmap));
                        // Lets the chosen app read the FileProvider URI without a storage
                        // permission of its own.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        String action = "com.hm.share.SHARE_ACTION";
                        Intent chosenTargetIntent = new Intent(action);
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for
                        // every share; the system fills in EXTRA_CHOSEN_COMPONENT when it sends it
                        // after the user picks an app.
                        PendingIntent pi = PendingIntent.getBroadcast(
                                reactContext, 0, chosenTargetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // An earlier share still waiting was dismissed: its receiver goes, so
                        // only this share hears the broadcast.
                        if (mShareReceiver != null) {
                            reactContext.unregisterReceiver(mShareReceiver);
                        }
                        mShareReceiver = receiver;
                        reactContext.registerReceiver(receiver, new IntentFilter(action));
                        // Passing the PendingIntent's sender makes the chooser report the pick
                        // through the broadcast registered above.
                        Intent chooserIntent = Intent.createChooser(shareIntent, "H&M", pi.getIntentSender());

                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        reactContext.startActivity(chooserIntent);
                    }

                    @Override
                    public void a(Drawable drawable) {

                    }

                    @Override
                    public void b(Drawable drawable) {

                    }
                };
                long started = System.nanoTime();
                g0.a();
                if (request.c) {
                    throw new IllegalStateException("Fit cannot be used with a Target.");
                }
                w.b data = request.b;
                // With data.a null and data.b 0, the target's a runs at once with a null bitmap,
                // so the chooser opens before open's runnable returns.
                if (data.a == null && data.b == 0) {
                    request.a.a(target);
                    target.b(null);
                    // No image to load: share the text alone.
                    target.a(null, t.d.MEMORY);
                } else {
                    // Serve from the memory cache when possible, otherwise enqueue the load
                    w built = request.a(started);
                    String key = g0.a(built);
                    // When p.a(0) is true and request.a.a(key) returns a bitmap, the target's a
                    // runs immediately and no d0 is built.
                    if (p.a(0)) {
                        Bitmap cached = request.a.a(key);
                        if (cached != null) {
                            request.a.a(target);
                            target.a(cached, t.d.MEMORY);
                            return;
                        }
                    }
                    target.b(null);
                    // Otherwise target.b(null) has already run, and a d0 holding request.a, the
                    // target, built and key is passed to request.a.a.
                    d0 action = new d0(request.a, target, built, 0, 0, null, key, null, 0);
                    request.a.a(action);
                }
            }
        });
    }
}
