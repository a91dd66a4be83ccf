/*
 * A repeating alarm receiver that, when the device is online, runs one background task to pick the
 * next notify from the repository and post it as a notification between 07:00 and 22:59, and in
 * the hours 3 to 5 may act on an "open" notify directly. scheduleAlarm registers the repeating
 * broadcast tagged with ActionType "notifies", onReceive starts SendNotifyTask, and the task calls
 * sendScheduledNotify. The badge count, the last sent notify and the ids of open notifies already
 * acted on are static fields, so they last only as long as the process. recordSentId stores a sent
 * id in settings, or hands the work to NotificationJobService on Android 6 and later.
 */
package com.nortalia.ringtone.forwhatsapp.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.InternetChecker;
import com.nortalia.ringtone.forwhatsapp.MainApplication;
import com.nortalia.ringtone.forwhatsapp.R;
import com.nortalia.ringtone.forwhatsapp.StartAcitivity;
import com.nortalia.ringtone.forwhatsapp.model.Notify;
import com.nortalia.ringtone.forwhatsapp.network.ApiClient;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

import app.rating.promo.RateDialog;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class AlarmNotification extends BroadcastReceiver {
    /**
     * Formats the day as two-digit day, two-digit month and four-digit year with no separators;
     * the result is the prefix of lastSentNotify that tells whether the stored notify was sent
     * today.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
    /**
     * Launcher badge count: raised by one for each posted notification and reset to 0 by
     * recordSentId.
     */
    private static int notificationCount = 0;
    /**
     * Holds "dayKey;id" of the last posted notify, or empty when none is known for today.
     */
    private static String lastSentNotify = "";
    /**
     * Ids of "open" notifies already acted on, passed as exclusions to getNotifies; cleared after
     * hour 5 once it holds more than 10 ids.
     */
    private static Set<String> openSentIds = new HashSet();
    /**
     * Kept so onReceive can cancel a still running task before it starts the next one.
     */
    private SendNotifyTask sendTask;

    /**
     * Adds the id to the persisted idSentList so later getNotifies calls exclude it for good, then
     * clears lastSentNotify and the badge count.
     */
    public static void recordSentId(String itemId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationJobService.recordSentId(itemId);
            return;
        }
        Set<String> set = SettingsManager.getInstance().getStringSet("idSentList");
        set.add(itemId);
        SettingsManager.getInstance().setStringSet("idSentList", set);
        lastSentNotify = "";
        notificationCount = 0;
    }

    /**
     * Runs on the task's background thread; the hour decides the branch: 7 to 22 posts a
     * notification, 0 to 6 and 23 post nothing, and hours 3 to 5 are then checked separately for
     * open notifies.
     */
    private static void sendScheduledNotify(Context context) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        Set idSentList = SettingsManager.getInstance().getStringSet("idSentList");
        // Example: hour 7 fails both tests and goes to the posting branch; hour 23 and hour 4 take
        // the quiet branch.
        if (hour <= 6 || hour > 22) {
            // Late at night the sent list is reset once it grows
            if (calendar.get(Calendar.HOUR_OF_DAY) > 22 && idSentList.size() > 10) {
                idSentList.clear();
                // "1000" is put back after the clear because it is the one id this code records
                // permanently when sent, so that notify stays excluded after the reset.
                idSentList.add("1000");
                SettingsManager.getInstance().setStringSet("idSentList", idSentList);
            }
        } else {
            String dateKey = dateFormat.format(calendar.getTime());
            // A separate set, so adding today's id below never changes the persisted sent list.
            Set excludedIds = new HashSet(idSentList);
            // Skip the notify already sent today
            if (!(lastSentNotify == null || !lastSentNotify.contains(";"))) {
                // A key from an earlier day is dropped, so yesterday's notify can be chosen again;
                // with today's key, for example "…;42", id "42" is excluded.
                if (lastSentNotify.startsWith(dateKey)) {
                    excludedIds.add(lastSentNotify.split(";")[1]);
                } else {
                    lastSentNotify = "";
                }
            }
            // Only the first returned notify is used.
            List<Notify> notifies = RingtoneRepository.getNotifies("none", excludedIds);
            if (notifies.size() > 0) {
                notificationCount = notificationCount + 1;
                ShortcutBadger.applyCount(context.getApplicationContext(), notificationCount);
                String appName = context.getResources().getString(R.string.app_name);
                String title = appName;
                StringBuilder stringBuilder = new StringBuilder();
                String name = notifies.get(0).getName();
                if (name != null && name.length() > 0) {
                    // A name with the "APP_NAME" placeholder gets the app label put in; a null or
                    // empty name leaves the label as the title.
                    title = name.replace("APP_NAME", appName);
                }
                stringBuilder.append(notifies.get(0).getDescription());
                // Only id "1000" is recorded permanently here; other ids stay excluded just for
                // the rest of the day through lastSentNotify.
                if ("1000".equals(notifies.get(0).getId())) {
                    recordSentId("1000");
                }
                // Must come after recordSentId, which clears lastSentNotify; set the other way
                // round, today's id would be lost.
                lastSentNotify = dateKey + ";" + notifies.get(0).getId();
                String openAppPackage = "";
                String searchKey = "";
                if (notifies.get(0).getObjectId() != null) {
                    // The object id is lower-cased and the prefix is stripped, so
                    // "MoreApp:pkg.name" gives "pkg.name"; the two prefixes are checked
                    // independently, so both extras can be filled.
                    if (notifies.get(0).getObjectId().toLowerCase().contains("moreapp:")) {
                        openAppPackage = notifies.get(0).getObjectId().toLowerCase().replace("moreapp:", "");
                    }
                    if (notifies.get(0).getObjectId().toLowerCase().contains("keysearch:")) {
                        searchKey = notifies.get(0).getObjectId().toLowerCase().replace("keysearch:", "");
                    }
                }
                Intent intent = new Intent(context, StartAcitivity.class);
                intent.putExtra("openApp", openAppPackage);
                intent.putExtra("onSearchKey", searchKey);
                intent.putExtra("idLastSent", notifies.get(0).getId());
                // The request code comes from the current time, so successive notifications
                // normally get separate PendingIntents instead of one shared intent whose extras
                // would be replaced.
                PendingIntent contentIntent = PendingIntent.getActivity(context, String.valueOf(System.currentTimeMillis()).hashCode(), intent, 0);
                Notification.Builder builder = new Notification.Builder(context).setContentTitle(title).setStyle(new Notification.BigTextStyle().bigText(stringBuilder.toString())).setContentIntent(contentIntent).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.message_icon));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setSmallIcon(R.drawable.ic_notify);
                } else {
                    builder.setSmallIcon(R.drawable.message_icon);
                }
                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Auto-cancel removes the notification once the user taps it.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // The id also comes from the time, so each notify posts as a new notification
                // instead of replacing the previous one.
                notificationManager.notify(String.valueOf(System.currentTimeMillis()).hashCode(), notification);
                AppUtils.cache = null;
                ApiClient.clearCaches();
            }
        }
        // This check runs after either branch above; hours 3 to 5 lie in the quiet range, so a run
        // never both posts a notification and acts on an open notify.
        if (hour >= 3 && hour <= 5) {
            dateFormat.format(calendar.getTime());
            // Early-morning "open" notifies act directly instead of posting a notification
            List<Notify> openNotifies = RingtoneRepository.getNotifies("open", openSentIds);
            if (openNotifies.size() > 0) {
                // The id is recorded before acting, so a failure while acting does not bring the
                // same notify back on the next run.
                openSentIds.add(openNotifies.get(0).getId());
                // "keysearch:" is tested first, so an object id holding both prefixes opens a
                // search.
                String objectId = openNotifies.get(0).getObjectId().toLowerCase();
                if (objectId.contains("keysearch:")) {
                    Intent searchIntent = new Intent(context, StartAcitivity.class);
                    searchIntent.putExtra("onSearchKey", objectId.replace("keysearch:", ""));
                    // NEW_TASK is needed because the context is not an Activity; CLEAR_TOP with
                    // SINGLE_TOP delivers the search to an existing StartAcitivity instead of
                    // stacking a new one.
                    searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(searchIntent);
                    return;
                } else if (objectId.contains("moreapp:")) {
                    RateDialog.openLink(context.getApplicationContext(), objectId.replace("moreapp:", ""));
                    MainApplication mainApplication = MainApplication.getInstance();
                    if (mainApplication != null) {
                        mainApplication.trackEvent("GPlayMore", objectId.replace("moreapp:", ""), openNotifies.get(0).getId());
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            return;
        } else if (openSentIds.size() > 10 && hour > 5) {
            openSentIds.clear();
            return;
        } else {
            return;
        }
    }

    /**
     * The first alarm fires 120000 ms (2 minutes) from now, then every await_send minutes: the
     * default 60 gives 3600000 ms, and 30 would give 1800000 ms.
     */
    public void scheduleAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmNotification.class);
        intent.putExtra("ActionType", "notifies");
        // Request code 0 with the same intent reuses one PendingIntent, so
        // rescheduling replaces the old alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120000, ((long) SettingsManager.getInstance().getInt("await_send", 60)) * 60000, PendingIntent.getBroadcast(context, 0, intent, 0));
    }

    /**
     * Only intents with ActionType "notifies" do any work, and a new task starts only when
     * InternetChecker reports the device online.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The partial wake lock is released when onReceive returns, not when the task
        // finishes.
        PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wakeLock.acquire();
        if ("notifies".equals(intent.getStringExtra("ActionType"))) {
            if (this.sendTask != null) {
                try {
                    this.sendTask.cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (InternetChecker.isOnline(context)) {
                this.sendTask = new SendNotifyTask(context);
                this.sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        }
        wakeLock.release();
    }

    /**
     * Static, so the task holds no reference to the receiver; the context sits in a WeakReference
     * and the task skips the work when it has been collected.
     */
    private static class SendNotifyTask extends AsyncTask<String, Integer, Boolean> {
        private WeakReference<Context> contextRef;

        public SendNotifyTask(Context context) {
            this.contextRef = new WeakReference(context);
        }

        /**
         * Any exception from sending is logged and swallowed, and the result is true either way.
         */
        protected Boolean doInBackground(String... strings) {
            try {
                Context context = this.contextRef.get();
                if (context != null) {
                    AlarmNotification.sendScheduledNotify(context);
                }
            } catch (Exception e) {
                AppUtils.logError(e, "Failed to send notification");
            }
            return Boolean.valueOf(true);
        }
    }
}
