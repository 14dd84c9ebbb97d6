// Stand-in for Firebase Performance Monitoring's URL wrapper
// (com.google.firebase.perf.network.FirebasePerfUrlConnection), which is not served: it hands the
// connection back unchanged, without measuring it.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
