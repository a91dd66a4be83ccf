// Stand-in for Firebase Analytics (not served): each event is recorded as a log line, to
// android.util.Log and to System.err so that a run can see it.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        String line = "event " + name + " " + params;
        Log.i("FirebaseAnalytics", line);
        System.err.println("FirebaseAnalytics: " + line);
    }
}
