// Stand-in for androidx.core's ContextCompat, obfuscated as g.i.f.a: a(context, intent, options) =
// startActivity.
package g.i.f;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class a {
    public static void a(Context context, Intent intent, Bundle options) {
        context.startActivity(intent, options);
    }
}
