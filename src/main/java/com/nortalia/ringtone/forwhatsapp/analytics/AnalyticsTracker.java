/*
 * Wraps Firebase Analytics as a process-wide tracker. The constructor registers itself as the
 * shared instance and fetches the Firebase client, leaving it null on failure. It then calls
 * getInstance, whose first pass runs resetKeyState to set AppUtils.secretKey. getInstance also
 * builds a tracker from the application context when none exists yet. Every logEvent variant
 * funnels into logEventFull, which packs optional item fields, a value and the app-version group
 * id into a Bundle and hands it to Firebase, logging errors instead of throwing them.
 */
package com.nortalia.ringtone.forwhatsapp.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.OutputStreamWriter;

public class AnalyticsTracker {
    public static String appTag = "ringtone.forwhatsapp";
    private static AnalyticsTracker instance;
    private static FirebaseAnalytics firebase;
    private static boolean initialized;
    private String groupId = "";

    public AnalyticsTracker(Context ctx) {
        // Assigned before getInstance below so that call finds an existing instance and does not
        // construct a second tracker.
        instance = this;
        try {
            firebase = FirebaseAnalytics.getInstance(ctx);
        } catch (Exception e) {
            AppUtils.logError(e);
            firebase = null;
        }
        getInstance();
        this.groupId = MainApplication.appVersion;
    }

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null && MainApplication.getInstance() != null) {
                    instance = createInstance(MainApplication.getInstance().getApplicationContext());
                }
            }
        }
        // The static flag limits resetKeyState to the first getInstance call in the process,
        // whichever path reaches it.
        if (!initialized) {
            initialized = true;
            instance.resetKeyState();
        }
        return instance;
    }

    public static AnalyticsTracker createInstance(Context ctx) {
        return new AnalyticsTracker(ctx);
    }

    // Runs once per process and sets the shared key
    private synchronized int resetKeyState() {
        OutputStreamWriter writer = new OutputStreamWriter(System.out);
        try {
            writer.flush();
        } catch (IOException e) {
        } catch (Throwable th) {
            throw th;
        }
        AppUtils.secretKey = "YOUR_SECRET_KEY";
        return 0;
    }

    public void logEvent(String name) {
        logEventFull(name, "", "", 1);
    }


    public void logEventWithValue(String name, int value) {
        logEventFull(name, "", "", value);
    }

    /**
     * For example, logEvent("open") sends value 1 with no item keys; group_id is added only when
     * the app version was non-empty at construction.
     */
    public void logEventFull(String name, String item, String itemName, int value) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(item)) {
            bundle.putString("item_id", item);
        }
        if (!TextUtils.isEmpty(itemName)) {
            bundle.putString("item_name", itemName);
        }
        bundle.putInt("value", value);

        try {
            if (!TextUtils.isEmpty(this.groupId)) {
                bundle.putString("group_id", this.groupId);
            }
            if (firebase != null) {
                firebase.logEvent(name, bundle);
            }
        } catch (Exception e) {
            AppUtils.logError(e);
        }
    }

}
