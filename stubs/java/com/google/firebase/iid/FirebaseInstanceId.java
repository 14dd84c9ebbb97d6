// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (obfuscated members:
// i() = getInstance, c() = getInstanceId): keeps one push token for the install and answers with
// an already successful task.
package com.google.firebase.iid;

import j.r.a.d.t.f0;
import j.r.c.o.p;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId i() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public f0<p> c() {
        f0<p> task = new f0<>();
        task.setResult(new p(mToken));
        return task;
    }
}
