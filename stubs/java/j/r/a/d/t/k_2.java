// Stand-in for Google Play services' TaskExecutors (com.google.android.gms.tasks), obfuscated as
// j.r.a.d.t.k_2: a = MAIN_THREAD, which posts to the main looper.
package j.r.a.d.t;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class k_2 {
    public static final Executor a = new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    };
}
