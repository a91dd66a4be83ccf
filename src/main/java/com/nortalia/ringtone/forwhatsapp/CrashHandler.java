/*
 * Default uncaught-exception handler that reports the throwable to Crashlytics and starts
 * StartAcitivity at once with a "restart" extra. It schedules the same launch 800 ms later through
 * AlarmManager, then ends the process with status 2 in every case.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class CrashHandler implements
        java.lang.Thread.UncaughtExceptionHandler {


    /**
     * The previous handler passed in is not stored, so it is never called.
     */
    public CrashHandler(Thread.UncaughtExceptionHandler currentHandler) {
    }

    public void uncaughtException(Thread thread, Throwable e) {

        try {

            Crashlytics.logException(e);

            Application app = MainApplication.getInstance();
            if(app != null) {
                Context context = app.getApplicationContext();
                Intent intent = new Intent(context, StartAcitivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("restart", "true");
                app.getApplicationContext().startActivity(intent);

                // FLAG_ONE_SHOT lets the pending intent fire once; an RTC alarm does not wake a
                // sleeping device.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) context
                        .getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
                        + 800, pendingIntent);
            }

        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            // In finally, so the process exits even when reporting or the restart fails.
            System.exit(2);
        }

    }

}
