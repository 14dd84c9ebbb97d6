// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid), obfuscated as j.r.c.o.p:
// a() = getToken.
package j.r.c.o;

public final class p {
    private final String mToken;

    public p(String token) {
        mToken = token;
    }

    public String a() {
        return mToken;
    }
}
