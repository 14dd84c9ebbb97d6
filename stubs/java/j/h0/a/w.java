// Stand-in for Picasso's Request (com.squareup.picasso), obfuscated as j.h0.a.w; nested b =
// Request.Builder (a = the URI, b = the resource id).
package j.h0.a;

import android.net.Uri;

public final class w {
    public final Uri a;
    public final int b;

    w(Uri uri, int resourceId) {
        a = uri;
        b = resourceId;
    }

    public static final class b {
        public Uri a;
        public int b;

        b(Uri uri, int resourceId) {
            a = uri;
            b = resourceId;
        }
    }
}
