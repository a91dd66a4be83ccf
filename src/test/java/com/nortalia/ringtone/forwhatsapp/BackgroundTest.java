/*
 * Drives the app's background paths under Robolectric: the start-up sync into SettingsManager, the
 * notification job that the main screen or a boot schedules, taps on the notifications it posts,
 * the alarm path of NotificationService, and origin polling tied to the main screen's lifecycle.
 * Most tests first wait for MainApplication's startup task through awaitStartup and then choose
 * what the job does by moving the wall-clock hour through the default time zone. Server traffic is
 * checked by counting lines in the stub server's request log. The @After methods let leftover
 * AsyncTasks finish and put back the time zone, the config path property, the static
 * FirebaseRemoteConfig instance and StartupTask's delayed flag, so no test leaks state into the
 * next.
 */
package com.nortalia.ringtone.forwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortalia.ringtone.forwhatsapp.network.RequestConfig;
import com.nortalia.ringtone.forwhatsapp.service.AlarmNotification;
import com.nortalia.ringtone.forwhatsapp.service.NotificationJobService;
import com.nortalia.ringtone.forwhatsapp.service.NotificationService;
import com.nortalia.ringtone.forwhatsapp.service.ServiceManager;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The notification job and its taps, the boot receiver, the alarm, origin storage, start-up sync. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * The action lastBadge scans the sent broadcasts for, and the one the fake launcher's filter
     * answers.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";
    /**
     * Read once when the class loads, before any setHour call, so tearDown can restore the real
     * zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The server starts only on the first call per JVM; permissions and media info are set up
        // again for each test's fresh application.
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        // A launcher that shows badges, so ShortcutBadger has someone to tell.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Badges");
        // The receiver is registered first, then given the BADGE filter, so a badge broadcast has
        // a matching receiver.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
    }

    /** Lets this test's background tasks end here, so none reports into the next test. */
    @After
    public void settle() throws Exception {
        // Waits up to 10 s for the AsyncTask pool to have no active or queued task; on timeout
        // runUntil returns false, which is ignored here.
        AppHost.settle();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
        // CONFIG holds the path from before any serverConfig call, so this undoes the temporary
        // copy it pointed to.
        System.setProperty("remoteconfig.file", CONFIG);
        // Clears the static instance, as serverConfig does, so a config built from a modified copy
        // does not carry into the next test.
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        // StartupTask is a nested class reached by its binary name through the test's class
        // loader; its static delayed flag goes back to false.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(),
                MainApplication.class.getName() + "$StartupTask"), "delayed", false);
    }

    @Test
    public void startupSyncStoresDefaultRingtonesAndServerFlags() throws Exception {
        SettingsManager settings = awaitStartup();
        Set<String> defaults = settings.getStringSet("DEFAULT_ONLINE_CACHE_DATA");
        assertEquals(4, defaults.size()); // the US entry of the server's defaults: 110, 111, 108, 109
        // The set holds JSON strings, so one entry's quoted id "110" and the number 1003 are
        // looked for in its printed form.
        assertTrue(defaults.toString().contains("\"110\"") && defaults.toString().contains("1003"));
        assertEquals("2", settings.getString("defaultPageId"));
        assertEquals("US", settings.getCountry());
        assertTrue(settings.isFullDataEnabled()); // activeServer is on
        // The config has no openAd: the stored flag is what isAppOpenAdsSupported reads.
        assertFalse(settings.isAppOpenAdsSupported());
    }

    @Test
    @Config(application = InactiveServerApp.class)
    public void fullDataComesOnAfterTenMinutesWhenServerInactive() throws Exception {
        SettingsManager settings = awaitStartup();
        // Nine minutes of looper time are just short of the ten-minute delay, so the flag must
        // still be off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertFalse(settings.getBoolean("getfulldata"));
        // One more minute reaches ten in total and the delayed task turns full data on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(settings.getBoolean("getfulldata"));
        // The configured server (setting_domain from the config) is used, and a search reaches it.
        assertTrue(settings.getString("setting_domain").startsWith("http://127.0.0.2:"));
        assertEquals(settings.getString("setting_domain"), RequestConfig.getInstance().getServer());
        // Taken before the search screen opens, so the wait below checks for exactly one new
        // ringtones request.
        int before = serverRequests("ringtones");
        AppHost.launch(new Intent(app, SearchActivity.class).putExtra("onSearchKey", "train"));
        assertTrue(AppHost.runUntil(() -> serverRequests("ringtones") == before + 1, 8000));
    }

    /** In a country on the config's delay list full data comes on after ten minutes too. */
    @Test
    @Config(application = DelayedCountryApp.class)
    public void fullDataComesOnAfterTenMinutesInDelayedCountry() throws Exception {
        SettingsManager settings = awaitStartup();
        // Checked before the clock moves: with the US on the delay list, full data starts off even
        // though activeServer is on.
        assertFalse(settings.getBoolean("getfulldata"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(settings.getBoolean("getfulldata"));
    }

    @Test
    public void mainScreenAndBootScheduleJobThatPostsNotificationAndReschedules() throws Exception {
        awaitStartup();
        Activity main = openMainScreen();
        // Opening the main screen schedules the job two minutes (120000 ms) ahead.
        assertEquals(120000L, pendingJob().getMinLatencyMillis());
        // The main screen is closed before the job runs, so the job's work is seen on its own.
        main.finish();

        // At 10:30 the job posts the welcome item, whose id 1000 ends LastSentNotify.
        setHour(10);
        Notification posted = runJobUntilPosted();
        assertEquals(app.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome! New ringtones are waiting for you.",
                posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("d5whatsapp_notify_channel", posted.getChannelId());
        assertNotNull(notifications().getNotificationChannel("d5whatsapp_notify_channel"));
        assertEquals(R.drawable.ic_notify, posted.getSmallIcon().getResId());
        assertNotNull(posted.getLargeIcon());
        assertTrue(SettingsManager.getInstance().getString("LastSentNotify").endsWith(";1000"));
        assertTrue(lastBadge() > 0);
        // Rescheduled after await_send minutes (60 by the config's default).
        assertEquals(60 * 60000L, pendingJob().getMinLatencyMillis());
    }

    @Test
    public void tappingNotificationRecordsItClearsBadgeAndOpensSearch() throws Exception {
        awaitStartup();
        setHour(10);
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent, which is
        // then launched as a tap would.
        Intent tap = shadowOf(runJobUntilPosted().contentIntent).getSavedIntent();
        Activity splash = AppHost.launch(tap);
        assertTrue(AppHost.runUntil(splash::isFinishing, 10000));
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("piano", search.getStringExtra("onSearchKey"));
        assertTrue(SettingsManager.getInstance().getStringSet("idSentList").contains("1000"));
        // The tap broadcasts a badge count of 0, and lastBadge returns the most recent count sent.
        assertEquals(0, lastBadge());
        // The next run posts another notification, not the one tapped.
        notifications().cancelAll();
        Notification next = runJobUntilPosted();
        assertEquals("Top downloads", next.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void tappingMoreAppNotificationOpensStorePage() throws Exception {
        awaitStartup();
        setHour(20);
        // With items 1000 and 1001 already marked as sent, the 20:30 run posts an item that opens
        // another app's store page.
        Set<String> seen = new HashSet<>(List.of("1000", "1001"));
        SettingsManager.getInstance().setStringSet("idSentList", seen);
        Intent tap = shadowOf(runJobUntilPosted().contentIntent).getSavedIntent();
        assertEquals("com.example.quicknotes", tap.getStringExtra("openApp"));
        Activity splash = AppHost.launch(tap);
        assertTrue(AppHost.runUntil(splash::isFinishing, 10000));
        // startedUris drops the referrer part, so the bare market URI can be matched.
        assertTrue(startedUris().contains("market://details?id=com.example.quicknotes"));
    }

    @Test
    public void earlyMorningOpenNotifyStartsSearchAtOnce() throws Exception {
        awaitStartup();
        // At 4:30 the job starts the splash with a search key instead of posting anything.
        setHour(4);
        NotificationJobService job = runJob();
        assertTrue(AppHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        // The job tells the system it is done once its task has run.
        assertTrue(AppHost.runUntil(() -> shadowOf(job).getIsJobFinished(), 5000));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(StartAcitivity.class.getName(), started.getComponent().getClassName());
        assertEquals("dance", started.getStringExtra("onSearchKey"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void belowApi23ServiceSetsAlarmWhoseBroadcastPosts() throws Exception {
        awaitStartup();
        setHour(12);
        // Flags 0 and start id 1, as a plain start would pass.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The repeating interval is 60 minutes, the same as the job's await_send default.
        assertEquals(60 * 60000L, alarm.getIntervalMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmNotification.class.getName(), fired.getComponent().getClassName());
        // The receiver is called directly with the alarm's intent, as if the alarm had fired.
        new AlarmNotification().onReceive(app, fired);
        assertTrue(AppHost.runUntil(() -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 10000));
        assertEquals(app.getString(R.string.app_name), shadowOf(notifications()).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void originStoragePollsEveryIntervalPausesWithScreenAndStopsWithMainScreen() throws Exception {
        Activity splash = AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.nortalia.ringtone.forwhatsapp", StartAcitivity.class.getName()));
        assertTrue(AppHost.runUntil(splash::isFinishing, 10000));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Allows up to 20 s for the first origin request once the main screen is set up.
        assertTrue(AppHost.runUntil(() -> serverRequests("origin") > 0, 20000));
        // A device whose country was not resolved: the next poll fills in language and country.
        RequestConfig.getInstance().setLangCountry("en_OT");
        int before = serverRequests("origin");
        // The assertion that follows expects these 61 seconds of looper time to produce exactly
        // one more poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(AppHost.runUntil(() -> "en_US".equals(RequestConfig.getInstance().getLangCountry()), 10000));
        assertEquals(before + 1, serverRequests("origin"));
        main.pause();
        // While paused, another 61 seconds must add no request.
        assertEquals(before + 1, pollsAfter(61));
        main.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(AppHost.runUntil(() -> serverRequests("origin") == before + 2, 10000));
        // After the main screen finishes, 130 seconds must add no poll.
        main.get().finish();
        assertEquals(before + 2, pollsAfter(130));
    }

    /** An app whose server config has activeServer off. */
    public static class InactiveServerApp extends MainApplication {
        @Override
        public void onCreate() {
            // The entries replace the config's activeServer entry before super.onCreate, so the
            // start-up sync reads the changed file.
            serverConfig("\"activeServer\": false");
            super.onCreate();
        }
    }

    /** An app whose server config delays full data in the device's country (US). */
    public static class DelayedCountryApp extends MainApplication {
        @Override
        public void onCreate() {
            serverConfig("\"activeServer\": true, \"delayCountries\": \"US\"");
            super.onCreate();
        }
    }

    /** The stand-in config with its activeServer entry replaced by the given entries. */
    private static void serverConfig(String entries) {
        try {
            File copy = File.createTempFile("rc-", ".json");
            // The replacement matches only the exact text "activeServer": true; if it is absent,
            // the copy equals the original.
            Files.writeString(copy.toPath(), Files.readString(Paths.get(CONFIG))
                    .replace("\"activeServer\": true", entries));
            // The app reads the config from this property; tearDown sets it back to CONFIG.
            System.setProperty("remoteconfig.file", copy.getPath());
            ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Read during class initialisation, before any test or serverConfig call changes the property.
     */
    private static final String CONFIG = System.getProperty("remoteconfig.file", "stubs/remote-config.json");

    /** Runs until MainApplication's StartupTask has finished, its onPostExecute included. */
    private static SettingsManager awaitStartup() throws InterruptedException {
        // startupTask is a private field of MainApplication, read by reflection.
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(MainApplication.getInstance(), "startupTask");
        assertTrue(AppHost.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 20000));
        return SettingsManager.getInstance();
    }

    /** Splash, then the main screen it starts. */
    private static Activity openMainScreen() throws Exception {
        Activity splash = AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.nortalia.ringtone.forwhatsapp", StartAcitivity.class.getName()));
        assertTrue(AppHost.runUntil(splash::isFinishing, 10000));
        return AppHost.follow();
    }

    /** Sets the default time zone so that the wall clock the job reads shows hour:30. */
    private static void setHour(int hour) {
        long day = 86400000L;
        // Offset from UTC that makes local time hour:30 now; for example at 14:00 UTC with hour
        // 10, 37800000 - 50400000 = -12600000, brought into 0..day as 73800000 (20.5 h).
        long offset = ((hour * 3600000L + 1800000L - System.currentTimeMillis() % day) % day + day) % day;
        // Offsets over half a day become negative: 73800000 - 86400000 = -12600000, UTC-3:30, so
        // 14:00 UTC reads 10:30; the clock keeps running afterwards.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Test"));
    }

    /**
     * The first pending job whose service is NotificationJobService, or null when none is
     * scheduled.
     */
    private JobInfo pendingJob() {
        for (JobInfo job : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(NotificationJobService.class.getName())) {
                return job;
            }
        }
        return null;
    }

    /** The device boots (the job is scheduled), then the system runs the pending job. */
    private NotificationJobService runJob() throws Exception {
        // The boot broadcast is delivered to ServiceManager directly; it schedules the job.
        new ServiceManager().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo job = pendingJob();
        // After a boot the job waits five minutes (300000 ms), unlike the two minutes after
        // opening the main screen.
        assertEquals(300000L, job.getMinLatencyMillis());
        // Fills each parameter of the first public constructor by its type: every int gets the job
        // id, booleans false, PersistableBundle the job's extras, Bundle an empty one, anything
        // else null.
        Constructor<?> make = JobParameters.class.getConstructors()[0];
        Object[] args = new Object[make.getParameterCount()];
        Class<?>[] types = make.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            args[i] = types[i] == int.class ? (Object) job.getId() : types[i] == boolean.class ? (Object) false
                    : types[i] == PersistableBundle.class ? job.getExtras()
                    : types[i] == Bundle.class ? new Bundle() : null;
        }
        NotificationJobService service = Robolectric.buildService(NotificationJobService.class).create().get();
        // The system's part is played by hand: the service is created and onStartJob is called
        // with the built parameters; its return value is not checked.
        service.onStartJob((JobParameters) make.newInstance(args));
        return service;
    }

    private Notification runJobUntilPosted() throws Exception {
        runJob();
        assertTrue(AppHost.runUntil(() -> !shadowOf(notifications()).getAllNotifications().isEmpty(), 10000));
        // Callers that expect a new notification must clear older ones first, since this takes the
        // first listed.
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private int lastBadge() {
        // Stays -1 when no badge broadcast was sent; otherwise the last one sent decides.
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (BADGE.equals(sent.getAction())) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    private List<String> startedUris() {
        List<String> uris = new ArrayList<>();
        // Each getNextStartedActivity call removes that intent from the queue, so the loop drains
        // it.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            uris.add(String.valueOf(next.getData()));
        }
        // Cuts the referrer parameter and all after it, so URIs can be compared without it.
        return uris.stream().map(u -> u.replaceAll("&referrer=.*", "")).collect(java.util.stream.Collectors.toList());
    }

    /** Lets the clock run on, then counts the origin-storage requests made. */
    private static int pollsAfter(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Real time for background threads to send any request the looper time started before
        // counting.
        Thread.sleep(500);
        return serverRequests("origin");
    }

    /** Counts the stand-in server's logged requests of one type. */
    private static int serverRequests(String type) {
        try {
            // Counts log lines containing the type between a space and " {"; a missing or
            // unreadable log counts as 0.
            return (int) Files.readAllLines(Paths.get(System.getProperty("stub.server.log", "target/stub-server.log")))
                    .stream().filter(line -> line.contains(" " + type + " {")).count();
        } catch (Exception e) {
            return 0;
        }
    }
}
