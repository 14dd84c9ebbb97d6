// Stand-in for Google Play services' LifecycleActivity (com.google.android.gms.common.api.internal),
// obfuscated as j.r.a.d.g.m.p.i_2: wraps the activity whose lifecycle callbacks follow.
package j.r.a.d.g.m.p;

import android.app.Activity;

public class i_2 {
    public final Activity a;

    public i_2(Activity activity) {
        a = activity;
    }
}
