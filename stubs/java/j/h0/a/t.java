// Stand-in for Picasso (com.squareup.picasso.Picasso), obfuscated as j.h0.a.t: a(context) = with,
// a(target) = cancelRequest, a(key) = quickMemoryCacheCheck, a(action) = enqueueAndSubmit; nested
// d = LoadedFrom. Fetches http: and https: images with a URL connection on a worker thread and loads
// the others through the ContentResolver (file:, content:, android.resource:), keeps the bitmap in
// the memory cache and hands it to the target on the main thread.
package j.h0.a;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class t {
    public enum d { MEMORY, DISK }

    private static t sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final HashMap<String, Bitmap> mCache = new HashMap<>();

    private t(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized t a(Context context) {
        if (sInstance == null) {
            sInstance = new t(context);
        }
        return sInstance;
    }

    public void a(c0 target) {
        mMainHandler.removeCallbacksAndMessages(target);
    }

    public synchronized Bitmap a(String key) {
        return mCache.get(key);
    }

    public void a(final d0 action) {
        a(action.mTarget);
        Uri uri = action.mRequest.a;
        if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            new Thread(() -> load(action, true)).start();
        } else {
            load(action, false);
        }
    }

    private void load(final d0 action, boolean web) {
        Bitmap bitmap = null;
        try (InputStream in = web ? new URL(action.mRequest.a.toString()).openStream()
                : mContext.getContentResolver().openInputStream(action.mRequest.a)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // the target hears of the failure below
        }
        final Bitmap loaded = bitmap;
        if (loaded != null) {
            synchronized (this) {
                mCache.put(action.mKey, loaded);
            }
        }
        mMainHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                if (loaded != null) {
                    action.mTarget.a(loaded, d.DISK);
                } else {
                    action.mTarget.a(action.mErrorDrawable);
                }
            }
        }, action.mTarget, SystemClock.uptimeMillis());
    }
}
