// Stand-in for Crashlytics (not served): logException logs the exception.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        // Only logs, unlike Crashlytics, which records a non-fatal report.
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
