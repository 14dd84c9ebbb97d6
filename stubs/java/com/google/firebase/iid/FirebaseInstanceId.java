// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: keeps one push token for the
// install and answers with an already successful task.
package com.google.firebase.iid;

import j.r.a.d.t.f0;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private final String mToken = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public f0<InstanceIdResult> getInstanceId() {
        f0<InstanceIdResult> task = new f0<>();
        task.setResult(new InstanceIdResult(mToken));
        return task;
    }
}
