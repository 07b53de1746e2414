// Stand-in for Firebase Performance Monitoring: connections are not measured.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {

    /** Returns the connection unchanged. */
    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}
