// Stand-in for Picasso's Utils (com.squareup.picasso), obfuscated as j.h0.a.g0:
// a() = checkMain, a(request) = createKey.
package j.h0.a;

import android.os.Looper;

public final class g0 {
    public static void a() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Method call should happen from the main thread.");
        }
    }

    public static String a(w request) {
        return (request.a != null ? request.a.toString() : Integer.toString(request.b)) + "\n";
    }
}
