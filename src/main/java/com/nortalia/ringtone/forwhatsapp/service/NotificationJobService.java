/*
 * Job-based counterpart of the alarm receiver for Android 6 and later: each job run starts a
 * background task, when online, that posts the next notify between 07:00 and 22:59 and may act on
 * an "open" notify in hours 3 to 5. onStartJob starts SendNotifyTask and at once schedules the
 * next run through AppUtils.scheduleNotifyJob; the task calls sendScheduledNotify and then
 * jobFinished on the main thread. The last sent notify is kept in settings under "LastSentNotify"
 * instead of in a static field, so it survives a process restart; only the badge count stays
 * static. recordSentId here also serves AlarmNotification.recordSentId on these platforms.
 */
package com.nortalia.ringtone.forwhatsapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

public class NotificationJobService extends JobService {
    /**
     * Same day key format as the alarm receiver; it is the prefix stored in "LastSentNotify".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
    /**
     * Badge count, raised by one for each posted notification and reset to 0 by recordSentId.
     */
    private static int notificationCount = 0;

    /**
     * Adds the id to the persisted idSentList so later runs exclude it for good, and clears
     * "LastSentNotify" and the badge count.
     */
    public static void recordSentId(String id) {
        Set idSentList = SettingsManager.getInstance().getStringSet("idSentList");
        idSentList.add(id);
        SettingsManager.getInstance().setStringSet("idSentList", idSentList);
        SettingsManager.getInstance().put("LastSentNotify", "");
        notificationCount = 0;
    }

    private static void sendScheduledNotify(Context context) {
        SettingsManager settings = SettingsManager.getInstance();
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // A copy, so clearing and refilling it at hour 23 changes the stored set only through
        // setStringSet.
        Set<String> idSentList = new HashSet<String>(settings.getStringSet("idSentList"));
        String lastSent;
        String dateKey;
        String[] parts;
        // Example: hour 22 posts; hour 23 falls to the reset branch below; hour 4 posts nothing
        // and goes on to the open-notify check.
        if (hour > 6 && hour <= 22) {
            dateKey = dateFormat.format(calendar.getTime());
            Set<String> excludedIds = new HashSet<String>(idSentList);
            lastSent = settings.getStringWithDefault("LastSentNotify", "");
            // Skip the notify already sent today
            if (lastSent.contains(";")) {
                // A value from today excludes its id, for example "…;42" excludes "42"; a value
                // from an earlier day is cleared.
                if (lastSent.startsWith(dateKey)) {
                    parts = lastSent.split(";");
                    excludedIds.add(parts[1]);
                } else {
                    settings.put("LastSentNotify", "");
                }
            }
            List<Notify> notifies = RingtoneRepository.getNotifies("none", excludedIds);
            if (notifies.size() > 0) {
                notificationCount = notificationCount + 1;
                ShortcutBadger.applyCount(context.getApplicationContext(), notificationCount);
                String appName = context.getResources().getString(R.string.app_name);
                StringBuilder builder = new StringBuilder();

                Notify notify = notifies.get(0);
                String notifyTitle = notify.getName();
                if (notifyTitle != null) {
                    if (notifyTitle.length() > 0) {
                        // appName is reused as the title, with the "APP_NAME" placeholder
                        // replaced; a null or empty name keeps the plain app label.
                        appName = notifyTitle.replace("APP_NAME", appName);
                    }
                }
                builder.append(notify.getDescription());
                // recordSentId clears "LastSentNotify", so the put below has to follow it or
                // today's id would be lost.
                if ("1000".equals(notify.getId())) {
                    NotificationJobService.recordSentId("1000");
                }
                settings.put("LastSentNotify", dateKey + ";" + notify.getId());
                String clickAction = "";
                String clickSearchKey = "";
                if (notify.getObjectId() != null) {
                    if (notify.getObjectId().toLowerCase().contains("moreapp:")) {
                        clickAction = notify.getObjectId().toLowerCase().replace("moreapp:", "");
                    }
                    if (notify.getObjectId().toLowerCase().contains("keysearch:")) {
                        clickSearchKey = notify.getObjectId().toLowerCase().replace("keysearch:", "");
                    }
                }
                Intent notifyIntent = new Intent(context, StartAcitivity.class);
                notifyIntent.putExtra("openApp", clickAction);
                notifyIntent.putExtra("onSearchKey", clickSearchKey);
                notifyIntent.putExtra("idLastSent", notify.getId());

                // The request code and the notify id both come from the current time, so each
                // notification normally gets its own PendingIntent and its own slot instead of
                // replacing an earlier one.
                PendingIntent pIntent = PendingIntent.getActivity(context, String.valueOf(System.currentTimeMillis()).hashCode(), notifyIntent, 0);
                // On Android 8+ the notification shows only on an existing channel, so it is created here.
                String CHANNEL_ID = "d5whatsapp_notify_channel";
                // Built without a channel first; on Android 8 and later it is replaced by a
                // builder bound to the channel.
                Notification.Builder builderNotification = new Notification.Builder(context)
                        .setContentTitle(appName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                    builderNotification = new Notification.Builder(context, CHANNEL_ID).setContentTitle(appName);
                }
                builderNotification.setStyle(new Notification.BigTextStyle().bigText(builder.toString()))
                        .setContentIntent(pIntent)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.message_icon));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builderNotification.setSmallIcon(R.drawable.ic_notify);
                } else {
                    builderNotification.setSmallIcon(R.drawable.message_icon);
                }
                Notification notification = builderNotification.build();
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Auto-cancel removes the notification once it is tapped.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                manager.notify(String.valueOf(System.currentTimeMillis()).hashCode(), notification);
                AppUtils.cache = null;
                ApiClient.clearCaches();
            }
        } else if (calendar.get(Calendar.HOUR_OF_DAY) > 22 && idSentList.size() > 10) {
            idSentList.clear();
            idSentList.add("1000");
            SettingsManager.getInstance().setStringSet("idSentList", idSentList);
        }
        if (hour >= 3 && hour <= 5) {
            // Early-morning "open" notifies act directly instead of posting a notification
            List<Notify> openNotifies = RingtoneRepository.getNotifies("open", Collections.EMPTY_SET);
            if (openNotifies.size() > 0 && openNotifies.get(0).getObjectId() != null) {
                lastSent = openNotifies.get(0).getObjectId().toLowerCase();
                if (lastSent.contains("keysearch:")) {
                    Intent searchIntent = new Intent(context, StartAcitivity.class);
                    searchIntent.putExtra("onSearchKey", lastSent.replace("keysearch:", ""));
                    searchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK is needed because the context comes from getApplicationContext, not
                    // from an Activity.
                    context.startActivity(searchIntent);
                } else if (lastSent.contains("moreapp:")) {
                    RateDialog.openLink(context.getApplicationContext(), lastSent.replace("moreapp:", ""));
                    MainApplication application = MainApplication.getInstance();
                    if (application != null) {
                        // The event is tracked only while the application instance exists; the
                        // link is opened either way.
                        application.trackEvent("GPlayMore", lastSent.replace("moreapp:", ""), openNotifies.get(0).getId());
                    }
                }
            }
        }
    }

    /**
     * The next run is scheduled on every start, online or not, so the chain of jobs goes on;
     * await_send minutes are multiplied by 60, so the default 180 is passed as 10800.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        AppUtils.logMessage("onStartJob");
        boolean online = InternetChecker.isOnline(getApplicationContext());
        if (online) {
            new SendNotifyTask(getApplicationContext(), this, jobParameters).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        int notiSendInterval = 180;
        if (SettingsManager.getInstance() != null) {
            notiSendInterval = SettingsManager.getInstance().getInt("await_send", 180);
        }
        AppUtils.scheduleNotifyJob(getApplicationContext(), notiSendInterval * 60L);
        // True means the job is still running on the background task, which calls jobFinished.
        return online;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        AppUtils.logMessage("onStopJob");
        return true;
    }

    /**
     * Holds the service and its parameters so the job can be released once the work is done.
     */
    private static class SendNotifyTask extends AsyncTask<String, Integer, Boolean> {
        private WeakReference<Context> contextRef;
        private JobService service;
        private JobParameters parameters;

        public SendNotifyTask(Context mContext, JobService service, JobParameters parameters) {
            contextRef = new WeakReference<>(mContext);
            this.service = service;
            this.parameters = parameters;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            service.jobFinished(parameters, false);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                Context context = contextRef.get();
                if (context != null) {
                    sendScheduledNotify(context);
                }
            } catch (Exception e) {
                AppUtils.logError(e, "Failed to send notification");
            }
            return true;
        }
    }
}
