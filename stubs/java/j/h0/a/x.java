// Stand-in for Picasso's RequestCreator (com.squareup.picasso), obfuscated as j.h0.a.x:
// a = the Picasso instance, b = the request builder, c = deferred (fit), a(started) = createRequest.
package j.h0.a;

import android.net.Uri;

public class x {
    public final t a;
    public final w.b b;
    public boolean c;

    public x(t picasso, Uri uri, int resourceId) {
        a = picasso;
        b = new w.b(uri, resourceId);
    }

    public w a(long started) {
        return new w(b.a, b.b);
    }
}
