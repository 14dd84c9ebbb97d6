// Stand-in for Picasso's Target (com.squareup.picasso), obfuscated as j.h0.a.c0:
// a(bitmap, from) = onBitmapLoaded, a(drawable) = onBitmapFailed, b(drawable) = onPrepareLoad.
package j.h0.a;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public interface c0 {
    void a(Bitmap bitmap, t.d from);

    void a(Drawable errorDrawable);

    void b(Drawable placeHolderDrawable);
}
