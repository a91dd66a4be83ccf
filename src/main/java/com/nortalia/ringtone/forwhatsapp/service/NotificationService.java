package com.nortalia.ringtone.forwhatsapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Long-running service started below API 23 (MainActivity, and ServiceManager on boot). It starts
 * AlarmNotification's repeating alarm; rescheduling replaces the earlier alarm.
 */
public class NotificationService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new AlarmNotification().scheduleAlarm(this);
        // START_STICKY makes the system restart the service after killing it. onStartCommand then
        // runs again and schedules the alarm anew.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
