// Stand-in for Google Play services' internal not-null check used by the tasks library,
// obfuscated as j.r.a.d.t.g0.
package j.r.a.d.t;

import java.util.concurrent.Executor;

public final class g0 {
    public static Executor a(Executor executor) {
        if (executor == null) {
            throw new NullPointerException("Executor must not be null");
        }
        return executor;
    }
}
