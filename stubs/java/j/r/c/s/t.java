// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging.RemoteMessage),
// obfuscated as j.r.c.s.t in the app's release build; I() is getData(), the message's data map.
package j.r.c.s;

import java.util.Map;

public class t {
    private final Map<String, String> mData;

    public t(Map<String, String> data) {
        mData = data;
    }

    public Map<String, String> I() {
        return mData;
    }
}
