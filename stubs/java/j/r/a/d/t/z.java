// Stand-in for Google Play services' task completion listener queue (com.google.android.gms.tasks),
// obfuscated: a(listener) queues, b(task) hands the completed task to each queued listener once.
package j.r.a.d.t;

import java.util.ArrayDeque;

public final class z<TResult> {
    private final ArrayDeque<a0<TResult>> mQueue = new ArrayDeque<>();

    public synchronized void a(a0<TResult> listener) {
        mQueue.add(listener);
    }

    public void b(f0<TResult> task) {
        while (true) {
            a0<TResult> listener;
            synchronized (this) {
                listener = mQueue.poll();
            }
            if (listener == null) {
                return;
            }
            listener.a(task);
        }
    }
}
