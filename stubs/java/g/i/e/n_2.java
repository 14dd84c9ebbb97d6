// Stand-in for androidx.core's NotificationManagerCompat, obfuscated as g.i.e.n_2:
// a = the context, b = its NotificationManager.
package g.i.e;

import android.app.NotificationManager;
import android.content.Context;

public final class n_2 {
    public final Context a;
    public final NotificationManager b;

    public n_2(Context context) {
        a = context;
        b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
