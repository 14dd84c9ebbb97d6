// Stand-in for Google Play services' OnSuccessListener (com.google.android.gms.tasks), obfuscated
// as j.r.a.d.t.f_2: a(result) = onSuccess.
package j.r.a.d.t;

public interface f_2<TResult> {
    void a(TResult result);
}
