// Stand-in for Google Play services' task implementation (com.google.android.gms.tasks), obfuscated
// as j.r.a.d.t.f0: b_3 = the listener queue, f() = hand the task to the listeners once complete;
// nested a = TaskOnStopCallback, which cancels its listeners when the activity stops.
package j.r.a.d.t;

import com.google.android.gms.common.api.internal.LifecycleCallback;
import com.google.android.gms.common.api.internal.LifecycleFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class f0<TResult> {
    public final z<TResult> b_3 = new z<>();
    private boolean mComplete;
    private TResult mResult;

    public synchronized boolean isSuccessful() {
        return mComplete;
    }

    public synchronized TResult getResult() {
        return mResult;
    }

    /** Completes the task successfully and hands it to the queued listeners. */
    public void setResult(TResult result) {
        synchronized (this) {
            mComplete = true;
            mResult = result;
        }
        b_3.b(this);
    }

    public void f() {
        synchronized (this) {
            if (!mComplete) {
                return;
            }
        }
        b_3.b(this);
    }

    public static class a extends LifecycleCallback {
        private final ArrayList<WeakReference<a0<?>>> mListeners = new ArrayList<>();

        public a(LifecycleFragment fragment) {
            fragment.a("TaskOnStopCallback", this);
        }

        public <T> void a(a0<T> listener) {
            synchronized (mListeners) {
                mListeners.add(new WeakReference<a0<?>>(listener));
            }
        }

        @Override
        public void onStop() {
            synchronized (mListeners) {
                for (WeakReference<a0<?>> ref : mListeners) {
                    a0<?> listener = ref.get();
                    if (listener != null) {
                        listener.b();
                    }
                }
                mListeners.clear();
            }
        }
    }
}
