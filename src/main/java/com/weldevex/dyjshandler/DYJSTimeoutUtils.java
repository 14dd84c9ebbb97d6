package com.weldevex.dyjshandler;

import android.util.SparseIntArray;

import com.weldevex.dyutils.threads.DYRunnable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Implements JavaScript setTimeout/clearTimeout on top of a ScheduledExecutorService.
 */
public class DYJSTimeoutUtils
{
    public Scriptable mScope;
    public ScheduledExecutorService mScheduler;
    /**
     * Handle states: 0 means pending and -1 means cleared. A handle with no entry is unknown or
     * has already fired. No other values are ever stored.
     */
    public SparseIntArray mTimeoutHandles = new SparseIntArray();

    public DYJSTimeoutUtils(Scriptable scope)
    {
        mScope = scope;
        // A single worker thread runs all timeouts, so callbacks never run concurrently with each
        // other.
        mScheduler = Executors.newScheduledThreadPool(1);
    }

    private void callLater(final int handle, int delay)
    {
        DYRunnable finishTimeout = new DYRunnable("DYJSTimeoutUtils")
        {
            @Override
            public void onRun()
            {
                timeoutAlarm(handle);
            }
        };

        mScheduler.schedule(finishTimeout, delay, TimeUnit.MILLISECONDS);
    }

    private Object exec(Function function, Object[] args)
    {
        Object result = null;
        Context cx = openJsContext();
        try
        {
            result = function.call(cx, mScope, mScope, args);
        }
        catch (RhinoException e)
        {
            // script errors are ignored, null is returned
        }
        finally
        {
            // This pairs with Context.enter() in openJsContext and must run even when the call
            // throws.
            Context.exit();
        }
        return result;
    }

    private Context openJsContext()
    {
        Context cx = Context.enter();
        // Level -1 runs scripts in Rhino's interpreted mode instead of compiling them to bytecode.
        cx.setOptimizationLevel(-1);
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        return cx;
    }

    private void timeoutAlarm(int handle)
    {
        synchronized (this)
        {
            // The -2 default can never collide with a stored state, so it marks a handle with no
            // entry.
            if( -2 == mTimeoutHandles.get(handle, -2) )
            {
                //unknown handle, no need to call the javascript callback
                return;
            }

            int timeoutState = mTimeoutHandles.get(handle);
            // The entry is removed before the callback runs, so each scheduled handle fires at
            // most once.
            mTimeoutHandles.delete(handle);

            if( timeoutState >= 0 ) //in case of timeoutState == 0
            {
                // The callback is looked up by name each time a timeout fires, so a script can
                // redefine it between timeouts.
                Function timeoutCallback = (Function)mScope.get("timeoutCallback", mScope);
                exec(timeoutCallback, new Object[]{handle} );
            }
            else
            {
                //this timeout was cleared in the meanwhile, not calling the callback
                mTimeoutHandles.delete(handle);
            }
        }
    }

    /**
     * Lock on this object, no need to lock in exec()
     **/
    public void JS_clearTimeout(int handle)
    {
        synchronized (this)
        {
            if( -2 != mTimeoutHandles.get(handle, -2) )
            {
                // Clearing only marks the entry. The scheduled task still runs, then drops the
                // entry without calling the script. Unknown handles are never added here.
                mTimeoutHandles.put(handle, -1);
            }
        }
    }

    /**
     * Lock on this object, no need to lock in exec()
     **/
    public void JS_setTimeout(int delay, int handle)
    {
        synchronized (this)
        {
            // The entry is stored under the same lock that timeoutAlarm takes. Even with a zero
            // delay, the alarm cannot run before this put.
            mTimeoutHandles.put(handle, 0);
            callLater(handle, delay);
        }
    }
}
