// Stand-in for Kotlin's kotlin.jvm.internal.Intrinsics, obfuscated as m.s.c.h_2:
// a(name) = throwParameterIsNullException.
package m.s.c;

public class h_2 {
    public static void a(String paramName) {
        throw new NullPointerException("Parameter specified as non-null is null: parameter " + paramName);
    }
}
