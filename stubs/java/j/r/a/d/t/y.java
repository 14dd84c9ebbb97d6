// Stand-in for Google Play services' on-success completion listener (com.google.android.gms.tasks),
// obfuscated as j.r.a.d.t.y: on a successful task runs the OnSuccessListener on its executor,
// unless cancelled first.
package j.r.a.d.t;

import java.util.concurrent.Executor;

public final class y<TResult> implements a0<TResult> {
    private final Executor mExecutor;
    private final Object mLock = new Object();
    private f_2<? super TResult> mListener;

    public y(Executor executor, f_2<? super TResult> listener) {
        mExecutor = executor;
        mListener = listener;
    }

    @Override
    public void a(final f0<TResult> task) {
        if (!task.isSuccessful()) {
            return;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    if (mListener != null) {
                        mListener.a(task.getResult());
                    }
                }
            }
        });
    }

    @Override
    public void b() {
        synchronized (mLock) {
            mListener = null;
        }
    }
}
