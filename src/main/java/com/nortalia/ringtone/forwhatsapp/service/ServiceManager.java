/*
 * A broadcast receiver that restarts notification scheduling: below Android 6 it starts
 * NotificationService on a boot broadcast, and from Android 6 on it schedules the notification job
 * with 300 for any broadcast it receives. Any exception is logged instead of being thrown.
 */
package com.nortalia.ringtone.forwhatsapp.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.nortalia.ringtone.forwhatsapp.AppUtils;

public class ServiceManager extends BroadcastReceiver {
    private Context context;
    /**
     * Both boot actions lower-cased in one string; a received action matches when it appears
     * inside this string.
     */
    private final String bootActions = "android.intent.action.BOOT_COMPLETED android.intent.action.QUICKBOOT_POWERON".toLowerCase();

    @Override
    public void onReceive(Context cntxt, Intent intent) {
        context = cntxt;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                String intentAction = intent.getAction().toLowerCase();
                // For example, "android.intent.action.BOOT_COMPLETED" lower-cased is found in
                // bootActions, so the service starts.
                if (bootActions.contains(intentAction)) {
                    context.startService(new Intent(context, NotificationService.class));
                }
            } else {
                AppUtils.scheduleNotifyJob(cntxt, 300L);
            }
        } catch (Exception e) {
            AppUtils.logError(e, "ServiceManager.onReceive()");
        }
    }
}
