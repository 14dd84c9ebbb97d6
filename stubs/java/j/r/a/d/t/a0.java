// Stand-in for Google Play services' internal task completion listener (com.google.android.gms.tasks),
// obfuscated: a(task) = onComplete, b() = cancel.
package j.r.a.d.t;

public interface a0<TResult> {
    void a(f0<TResult> task);

    void b();
}
