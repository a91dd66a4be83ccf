/*
 * Forwards process lifecycle events to AppOpenAdManager. Only a non-onAny ON_CREATE event calls
 * onApplicationBecameActive, and when a MethodCallsLogger is given, the call runs only if the
 * logger approves it.
 */
package com.nortalia.ringtone.forwhatsapp.ads;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppOpenAdManager_LifecycleAdapter implements GeneratedAdapter {
    final AppOpenAdManager adManager;

    AppOpenAdManager_LifecycleAdapter(AppOpenAdManager adManager) {
        this.adManager = adManager;
    }

    @Override
    public void callMethods(LifecycleOwner source, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onApplicationBecameActive", 1)) {
                adManager.onApplicationBecameActive();
            }
            return;
        }
    }
}
