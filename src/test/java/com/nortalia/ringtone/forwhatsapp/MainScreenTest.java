/*
 * Exercises MainActivity and its entry points under Robolectric against the server the host boots:
 * the restart splash, the Ringtones and Favourites tabs, preview playback and its retries, the
 * more-apps tab, the drawer, Back and the exit dialog, remote-config update dialogs and leaving.
 * setUp resets process-wide state and waits for the start-up sync to store the server's default
 * list. settle points the remote-config property back at the original file and drops
 * FirebaseRemoteConfig's cached instance, so a swapped config does not leak into the next test.
 * Tabs are reached through the pager's fragment tags, and rows through the adapter by ringtone
 * name.
 */
package com.nortalia.ringtone.forwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogConfirmResetRingtone;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogRequireInternet;
import com.nortalia.ringtone.forwhatsapp.event.Event;
import com.nortalia.ringtone.forwhatsapp.event.EventListener;
import com.nortalia.ringtone.forwhatsapp.fragment.ListRingtoneFragment;
import com.nortalia.ringtone.forwhatsapp.list.RingtoneListAdapter;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The main screen's jobs, run as a person runs them with the stand-in server: the tabs,
 * previews, more apps, the drawer, Back and the exit dialog, the update dialog and leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        // Process-wide state that a new process would start with (tests share one JVM).
        AppUtils.resetListenCount();
        MainActivity.setShowRater(true);
        RingtonePlayer.getInstance().release();
        // Clears the fragment's static adapter so the next main screen does not start with a list
        // left by an earlier test.
        ReflectionHelpers.setStaticField(ListRingtoneFragment.class, "adapterListRingTone", null);
        // Tests only begin once the server's default list is stored.
        waitForSync();
    }

    /** Lets this test's background tasks end here, so none reports into the next test. */
    @After
    public void settle() throws Exception {
        AppHost.settle();
        // remoteConfigSays may have pointed the property at a temporary copy; this restores the
        // original path.
        System.setProperty("remoteconfig.file", CONFIG);
        // Dropping the cached instance keeps an instance built from a swapped file from being
        // reused.
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
    }

    /**
     * Read once when the class loads, before any test changes the property, so it keeps the
     * original file's path.
     */
    private static final String CONFIG = System.getProperty("remoteconfig.file", "stubs/remote-config.json");

    /** The remote config now gives value for key (a string entry of the stand-in's file). */
    private static void remoteConfigSays(String key, String value) throws Exception {
        File copy = File.createTempFile("rc-", ".json");
        // Only the first entry written as "key": "value", with one space after the colon, is
        // replaced. For latest_version_app with 2010_required, the line becomes
        // "latest_version_app": "2010_required".
        Files.writeString(copy.toPath(), Files.readString(Paths.get(CONFIG))
                .replaceFirst("\"" + key + "\": \"[^\"]*\"", "\"" + key + "\": \"" + value + "\""));
        System.setProperty("remoteconfig.file", copy.getPath());
        // Cleared so the config is next read from the edited copy.
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
    }

    @Test
    public void crashRestartShowsToastAndOpensMainScreen() throws Exception {
        // The restart extra is what the splash gets after a crash; it shows the error toast and
        // then opens the main screen.
        Activity splash = AppHost.launch(new Intent(app(), StartAcitivity.class).putExtra("restart", "true"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, the application has unknown error."));
        assertTrue(AppHost.runUntil(splash::isFinishing, 10000));
        assertTrue(AppHost.follow() instanceof MainActivity);
    }

    @Test
    public void ringtonesTabMergesListPlaysPreviewAndOpensDetail() throws Exception {
        MainActivity main = startMain();
        RecyclerView list = ringtoneList(main, 0);
        // names joins every adapter item with '|', so contains is a substring test on that string.
        assertTrue(names(list).contains("Pop Star"));
        // The list's loading row (a name, no id) is none of the listed ringtones.
        assertFalse(Ringtone.newRingtone("loading").equals(((RingtoneListAdapter) list.getAdapter()).getItemAt(0)));
        View row = row(list, "Pop Star");
        row.findViewById(R.id.name_ring).performClick();
        assertTrue(AppHost.runUntil(() -> RingtonePlayer.getInstance().isPlaying(), 5000));
        // 110 is the id of Pop Star, the same id the detail intent carries below.
        assertEquals(110, RingtonePlayer.getInstance().getCurrentId());
        // The row is looked up again, as the list rebinds it when playing starts.
        row = row(list, "Pop Star");
        assertEquals(R.drawable.icon_playing, shadowOf(((ImageView) row.findViewById(
                R.id.icon_list_ringtone_status)).getDrawable()).getCreatedFromResId());
        // A second tap on the playing name pauses it.
        row.findViewById(R.id.name_ring).performClick();
        AppHost.runUntil(() -> !RingtonePlayer.getInstance().isPlaying(), 2000);
        assertFalse(RingtonePlayer.getInstance().isPlaying());
        row = row(list, "Pop Star");
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_taget).getVisibility());
        row.findViewById(R.id.btn_taget).performClick();
        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("ring_data").contains("\"110\""));
        // The open button opens the detail without playing.
        assertFalse(detail.getBooleanExtra("isPlay", true));
    }

    /** A second ringtone tapped while the first still prepares plays on past the first one's 10 s timeout. */
    @Test
    public void secondPreviewPlaysOnPastFirstOnesPrepareTimeout() throws Exception {
        RecyclerView list = ringtoneList(startMain(), 0);
        AtomicInteger sources = new AtomicInteger();
        // The first source needs 60 s to prepare, the second only 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
                new ShadowMediaPlayer.MediaInfo(60000, sources.incrementAndGet() == 1 ? 60000 : 100));
        row(list, "Pop Star").findViewById(R.id.name_ring).performClick();
        // Waits until the first tap has set its source, so the second tap comes while it still
        // prepares.
        assertTrue(AppHost.runUntil(() -> sources.get() == 1, 3000));
        row(list, "Classic Phone").findViewById(R.id.name_ring).performClick();
        assertTrue(AppHost.runUntil(() -> RingtonePlayer.getInstance().getPosition() > 0, 5000));
        // Runs past the first source's 10 s timeout.
        AppHost.runUntil(() -> false, 11000);
        // Still 2 sources, so the first one's timeout did not retry or replace the second.
        assertEquals(2, sources.get());
        assertEquals(111, RingtonePlayer.getInstance().getCurrentId());
        assertTrue(RingtonePlayer.getInstance().getPosition() > 100);
    }

    /** A source that fails on both domains is retried once, then the preview stops. */
    @Test
    public void failingPreviewIsRetriedOnceThenStops() throws Exception {
        RecyclerView list = ringtoneList(startMain(), 0);
        AtomicInteger sources = new AtomicInteger();
        // Every source errors 100 ms into playback, so each attempt fails.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            sources.incrementAndGet();
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5000, 100);
            info.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        row(list, "Pop Star").findViewById(R.id.name_ring).performClick();
        AppHost.runUntil(() -> false, 3000);
        // Two sources: the first attempt and the one retry, after which nothing more is tried.
        assertEquals(2, sources.get());
        assertFalse(RingtonePlayer.getInstance().isPlaying());
    }

    /** After the screen is built again (rotation), a tapped name still plays. */
    @Test
    public void recreatedMainScreenStillPlaysTappedRingtone() throws Exception {
        // A controller is used so the activity can be recreated as on rotation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class)).setup();
        assertTrue(AppHost.runUntil(() -> names(ringtoneList(controller.get(), 0)).contains("Pop Star"), 15000));
        controller.recreate();
        // The list is taken from the new activity instance, not the destroyed one.
        RecyclerView list = ringtoneList(controller.get(), 0);
        assertTrue(AppHost.runUntil(() -> names(list).contains("Pop Star"), 15000));
        row(list, "Pop Star").findViewById(R.id.name_ring).performClick();
        assertTrue(AppHost.runUntil(() -> RingtonePlayer.getInstance().getPosition() > 0, 5000));
    }

    @Test
    public void listenLimitOpensDetailInsteadOfPreview() throws Exception {
        // The server's config: supportInter on, max_listen 5.
        MainActivity main = startMain();
        RecyclerView list = ringtoneList(main, 0);
        shadowOf(app()).clearNextStartedActivities();
        // Alternating two names makes each tap start a new preview instead of pausing the one
        // playing.
        for (int i = 0; i < 5; i++) {
            row(list, i % 2 == 0 ? "Pop Star" : "Classic Phone").findViewById(R.id.name_ring).performClick();
        }
        assertEquals(5, AppUtils.getListenCount());
        // Five plays stay at or under the limit, so no detail screen was opened.
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        // The sixth tap, past the limit, opens the detail with isPlay instead of previewing.
        row(list, "Classic Phone").findViewById(R.id.layout_icon_left).performClick();
        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isPlay", false));
    }

    @Test
    public void favouriteMarkedOnDetailShowsInFavouritesTabAndTabChangeMarksList() throws Exception {
        MainActivity main = startMain();
        RecyclerView list = ringtoneList(main, 0);
        row(list, "Jazz Night").findViewById(R.id.name_ring).performClick();
        // The open button is tapped after the name tap has shown it.
        row(list, "Jazz Night").findViewById(R.id.btn_taget).performClick();
        Activity detail = AppHost.follow();
        detail.findViewById(R.id.icon_favorite).performClick();
        detail.finish();
        // The Favourites tab's list shows the new favourite without a tab change.
        assertTrue(names(ringtoneList(main, 1)).contains("Jazz Night"));
        // The Ringtones tab's item is not yet marked; only the tab change below refreshes that.
        assertFalse(item(list, "Jazz Night").favorite());
        TabLayout tabs = main.findViewById(R.id.tablayout);
        tabs.getTabAt(1).select();
        AppHost.runUntil(() -> true, 0);
        assertTrue(item(list, "Jazz Night").favorite());
    }

    @Test
    public void ringtonesTabRebuildsOnUpdateListViewAndDownload() throws Exception {
        MainActivity main = startMain();
        RecyclerView list = ringtoneList(main, 0);
        Set<String> online = new HashSet<>(
                SettingsManager.getInstance().getStringSet("DEFAULT_ONLINE_CACHE_DATA"));
        // A new online ringtone is added to the stored default list, then the application tells
        // the lists to rebuild.
        online.add(Ringtone.newRingtone("120", "Morning Bell", "tones/morning-bell.mp3").setIndex(1005).toString());
        SettingsManager.getInstance().setStringSet("DEFAULT_ONLINE_CACHE_DATA", online);
        MainApplication.getInstance().notifyListChanged();
        assertTrue(AppHost.runUntil(() -> names(list).contains("Morning Bell"), 3000));

        // What the detail screen stores after a download, then its "updateDownload" event.
        Ringtone pop = item(list, "Pop Star");
        File file = new File(app().getFilesDir(), "pop-star.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        Set<String> downloads = new HashSet<>();
        // Same shape as a stored download: a clone with a local file, online false.
        downloads.add(pop.clone().setFile(file.getPath()).isOnline(false).setIndex(1).toString());
        SettingsManager.getInstance().setStringSet("RINGTONE_CACHE_DATA", downloads);
        // Clears the cached downloads so they are read again from preferences.
        AppUtils.cachedDownloads = null;
        // Sends the detail screen's event to every registered list.
        for (EventListener<Ringtone> observer : RingtoneListAdapter.getObservers()) {
            observer.onEvent(new Event<>("updateDownload", pop));
        }
        assertFalse(item(list, "Pop Star").isOnline());
    }

    @Test
    public void moreAppsGridOpensStoreAndSendsClickPing() throws Exception {
        MainActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(2).select();
        // Page 2 is the more-apps tab.
        GridView grid = page(main, 2).findViewById(R.id.gv_more_app);
        // The grid is filled asynchronously; the server's config lists four apps.
        assertTrue(AppHost.runUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 4, 5000));
        assertTrue(AppHost.visibleTexts(main).contains("Quick Notes"));
        shadowOf(app()).clearNextStartedActivities();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent store = shadowOf(app()).getNextStartedActivity();
        // The first app opens its store page with a referrer parameter.
        assertTrue(store.getData().toString().startsWith("market://details?id=com.example."));
        assertTrue(store.getData().toString().contains("&referrer=utm_source%3Dtpcom"));
        // The click is reported to the server, which logs it.
        assertTrue(AppHost.runUntil(() -> serverLog().contains(" click {"), 5000));
    }

    @Test
    public void moreAppsOfflineShowsRequireInternetDialog() throws Exception {
        // Going offline before start means the more-apps tab cannot load.
        goOffline();
        MainActivity main = startMain();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(2).select();
        AppHost.runUntil(() -> false, 500);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(DialogRequireInternet.class.getName(), next.getComponent().getClassName());
        // Offline, the grid stays hidden and the require-internet dialog is started instead.
        assertEquals(View.GONE, page(main, 2).findViewById(R.id.gv_more_app).getVisibility());
    }

    @Test
    public void drawerOpensPrivacyRequestShareAndEmail() throws Exception {
        MainActivity main = startMain();
        NavigationView nav = main.findViewById(R.id.nav_view);
        shadowOf(app()).clearNextStartedActivities();
        // performIdentifierAction fires the menu item's handler as a tap would.
        nav.getMenu().performIdentifierAction(R.id.privacy_policy, 0);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals("https://privacy.example/policy/", privacy.getDataString());
        nav.getMenu().performIdentifierAction(R.id.request_ringtone, 0);
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals(RequestNewRingActivity.class.getName(), request.getComponent().getClassName());
        nav.getMenu().performIdentifierAction(R.id.share_app, 0);
        Intent share = shadowOf(main).getNextStartedActivity();
        // Sharing goes through a chooser, which wraps the ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        nav.getMenu().performIdentifierAction(R.id.email, 0);
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void resetRingtonesRestoresSoundsSavedAtFirstOpen() throws Exception {
        // Adds an audio row to the media store to act as a sound already on the device.
        Uri device = deviceSound("Device Tone");
        // These sounds are set before the main screen first opens, which is when they are saved.
        for (String name : new String[]{Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT}) {
            Settings.System.putString(app().getContentResolver(), name, device.toString());
        }
        MainActivity main = startMain();
        Uri other = deviceSound("Other Tone");
        // The ringtone and alarm are changed after the first open; the reset must undo both.
        RingtoneManager.setActualDefaultRingtoneUri(main, RingtoneManager.TYPE_RINGTONE, other);
        RingtoneManager.setActualDefaultRingtoneUri(main, RingtoneManager.TYPE_ALARM, other);
        assertEquals(other.toString(), Settings.System.getString(app().getContentResolver(), Settings.System.RINGTONE));
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.reset_ringtone, 0);
        Activity confirm = AppHost.follow();
        assertTrue(confirm instanceof DialogConfirmResetRingtone);
        confirm.findViewById(R.id.btn_yes).performClick();
        AppHost.runUntil(() -> false, 300);
        // Both ringtone and alarm are back to the sound saved at first open.
        assertEquals(device.toString(), Settings.System.getString(app().getContentResolver(), Settings.System.RINGTONE));
        assertEquals(device.toString(), Settings.System.getString(app().getContentResolver(), Settings.System.ALARM_ALERT));
        assertEquals(main.getString(R.string.reset_ringtone_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesDrawerGoesTabLeftThenShowsExitDialog() throws Exception {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once.
        drawer.openDrawer(android.view.Gravity.START, false);
        main.onBackPressed();
        // The host draws the frames that move the drawer (computeScroll).
        assertTrue(AppHost.runUntil(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(android.view.Gravity.START);
        }, 3000));
        TabLayout tabs = main.findViewById(R.id.tablayout);
        tabs.getTabAt(1).select();
        // Back on a tab other than the first goes one tab to the left.
        main.onBackPressed();
        assertEquals(0, tabs.getSelectedTabPosition());
        // Back on the first tab shows the exit dialog.
        main.onBackPressed();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        Dialog exit = ShadowDialog.getLatestDialog();
        GridView apps = exit.findViewById(R.id.promo_grid);
        // The exit dialog lists the four promoted apps.
        assertEquals(4, apps.getAdapter().getCount());
        exit.findViewById(R.id.promo_cancel_button).performClick();
        assertFalse(exit.isShowing());
        main.onBackPressed();
        // Back after cancel builds a new exit dialog, not the old one.
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != exit && ShadowDialog.getLatestDialog().isShowing(), 5000));
        ShadowDialog.getLatestDialog().findViewById(R.id.promo_exit_button).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void exitDialogOfflineShowsErrorState() throws Exception {
        MainActivity main = startMain();
        // Offline only after the list is loaded, so only the exit dialog's app list fails.
        goOffline();
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertEquals(View.GONE, exit.findViewById(R.id.promo_grid).getVisibility());
        assertEquals(main.getString(app.rating.promo.StringRes.errorMessage),
                ((TextView) exit.findViewById(R.id.promo_title_text)).getText().toString());
    }

    /** The remote config publishes a new version after the start-up sync stored 2004_optional. */
    @Test
    public void requiredUpdateShowsUncancelableDialogOpeningStore() throws Exception {
        // The config is changed before start, so the start-up check finds a newer required
        // version.
        remoteConfigSays("latest_version_app", "2010_required");
        MainActivity main = startMain();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 8000));
        Dialog update = ShadowDialog.getLatestDialog();
        assertFalse(shadowOf(update).isCancelable());
        // A required update cannot be declined: No is hidden and the dialog cannot be cancelled.
        assertEquals(View.GONE, update.findViewById(R.id.btn_no).getVisibility());
        shadowOf(app()).clearNextStartedActivities();
        update.findViewById(R.id.btn_yes).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertTrue(store.getDataString().startsWith("market://details?id=com.nortalia.ringtone.forwhatsapp"));
        // The required-update dialog stays up after the store opens.
        assertTrue(update.isShowing());
    }

    @Test
    public void optionalUpdateDialogCanBeDismissed() throws Exception {
        remoteConfigSays("latest_version_app", "2010_optional");
        startMain();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null, 8000));
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(update).isCancelable());
        update.findViewById(R.id.btn_no).performClick();
        assertFalse(update.isShowing());
    }

    /** Back, then Exit in the exit dialog: MainActivity's clean-up runs and the support link opens. */
    @Test
    public void leavingOpensSupportOpenWebLink() throws Exception {
        // A stored supportOpenWeb link is opened when the user leaves.
        SettingsManager.getInstance().put("supportOpenWeb", "https://web.example/offer");
        MainActivity main = startMain();
        main.onBackPressed();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        shadowOf(app()).clearNextStartedActivities();
        ShadowDialog.getLatestDialog().findViewById(R.id.promo_exit_button).performClick();
        assertTrue(main.isFinishing());
        Intent web = shadowOf(main).getNextStartedActivity();
        assertTrue(web.getDataString().startsWith("https://web.example/offer"));
    }

    // --- host helpers ---

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits until the start-up sync stored the server's default list. */
    private static void waitForSync() throws InterruptedException {
        // The sync is complete once this key is in preferences.
        assertTrue(AppHost.runUntil(() -> SettingsManager.getInstance().getPreferences()
                .contains("DEFAULT_ONLINE_CACHE_DATA"), 15000));
    }

    /** Opens the main screen as the splash does and waits for the server's list. */
    private static MainActivity startMain() throws Exception {
        // Started with NEW_TASK, as the splash starts it.
        MainActivity main = (MainActivity) AppHost.launch(
                new Intent(app(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        RecyclerView list = ringtoneList(main, 0);
        // The list is ready once Pop Star appears in it.
        assertTrue(AppHost.runUntil(() -> names(list).contains("Pop Star"), 15000));
        return main;
    }

    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app sees itself as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static Uri deviceSound(String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
        // Returns the new row's URI, used as the device sound.
        return app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static String serverLog() {
        try {
            return new String(Files.readAllBytes(Paths.get(System.getProperty("stub.server.log", "target/stub-server.log"))));
        } catch (java.io.IOException e) {
            // An empty string when the log does not exist yet.
            return "";
        }
    }

    private static View page(AppCompatActivity main, int position) {
        // Pager fragments are tagged "android:switcher:<pager id>:<position>"; a page not yet
        // created has no fragment here.
        return main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
    }

    private static RecyclerView ringtoneList(AppCompatActivity main, int position) {
        return page(main, position).findViewById(R.id.lv_ringtone);
    }

    private static String names(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        RingtoneListAdapter adapter = (RingtoneListAdapter) list.getAdapter();
        // A list without an adapter yields an empty string.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            out.append(adapter.getItemAt(i).name()).append('|');
        }
        return out.toString();
    }

    private static Ringtone item(RecyclerView list, String name) {
        RingtoneListAdapter adapter = (RingtoneListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItemAt(i).name())) {
                return adapter.getItemAt(i);
            }
        }
        // The failure message lists every name that is in the list.
        throw new AssertionError(name + " not in " + names(list));
    }

    /** The row view showing the ringtone, laid out by the list. */
    private static View row(RecyclerView list, String name) throws InterruptedException {
        // Runs pending work first so the list has laid out its rows.
        AppHost.runUntil(() -> true, 0);
        RingtoneListAdapter adapter = (RingtoneListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (name.equals(adapter.getItemAt(i).name())) {
                // Null when the row is off screen or not yet laid out, which fails the assert.
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                assertNotNull(name + " not laid out", holder);
                return holder.itemView;
            }
        }
        throw new AssertionError(name + " not in " + names(list));
    }
}
