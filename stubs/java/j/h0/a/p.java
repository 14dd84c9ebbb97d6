// Stand-in for Picasso's MemoryPolicy (com.squareup.picasso), obfuscated as j.h0.a.p:
// a(policy) = shouldReadFromMemoryCache (the NO_CACHE bit is 1).
package j.h0.a;

public final class p {
    public static boolean a(int memoryPolicy) {
        return (memoryPolicy & 1) == 0;
    }
}
