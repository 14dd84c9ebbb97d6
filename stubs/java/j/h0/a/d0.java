// Stand-in for Picasso's TargetAction (com.squareup.picasso), obfuscated as j.h0.a.d0: one load of
// a request's image for a target.
package j.h0.a;

import android.graphics.drawable.Drawable;

public final class d0 {
    final c0 mTarget;
    final w mRequest;
    final Drawable mErrorDrawable;
    final String mKey;

    public d0(t picasso, c0 target, w request, int memoryPolicy, int networkPolicy,
              Drawable errorDrawable, String key, Object tag, int errorResId) {
        mTarget = target;
        mRequest = request;
        mErrorDrawable = errorDrawable;
        mKey = key;
    }
}
