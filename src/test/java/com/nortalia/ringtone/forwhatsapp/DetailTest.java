/*
 * Drives the ringtone detail screen under Robolectric, as a user would. Each test boots the app
 * host and opens the main screen. It then reaches a DetailActivity through a row's open button or
 * its name, and clicks through the dialogs the app starts as activities. answer() takes the last
 * started activity and clicks one of its buttons. returnTo() pauses and resumes a screen to act
 * out coming back from another one. setUp resets process-wide state that tests share in one JVM,
 * and records the server log's length so countInLog only sees requests made during the current
 * test.
 */
package com.nortalia.ringtone.forwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.nortalia.ringtone.forwhatsapp.ads.AdsHelper;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogConfirmSetting;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogConfirmWatchAds;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogInviteRewarded;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogPermissionConfirm;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogSettingRingtoneSuccess;
import com.nortalia.ringtone.forwhatsapp.dialogs.DialogUnlockRingtone;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/** The detail screen's jobs, opened from a main-list row and driven as a person drives them. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Path of the log the test server writes its requests to; countInLog reads it from logMark
     * onward.
     */
    private static final String LOG = System.getProperty("stub.server.log", "target/stub-server.log");
    private Application app;
    private Activity main;
    private Activity detail;
    /**
     * Name text of the row openFromList opened, used later to find the same ringtone in the
     * Favourites list and to check the cached download's name.
     */
    private String ringName;
    /**
     * Byte length of the server log when the test started, or 0 if the file did not exist yet;
     * countInLog skips this prefix so earlier tests' requests are not counted.
     */
    private long logMark;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        app = RuntimeEnvironment.getApplication();
        // What a new process starts with: no ad loaded, no player, no cached lists, no plays.
        AdsHelper.destroyAds();
        RingtonePlayer.getInstance().release();
        AppUtils.refreshAll();
        ListRingtoneFragment.dataIdFavorite = null;
        AppUtils.resetListenCount();
        File log = new File(LOG);
        // Marking here, after the resets, means only requests made from this test on are counted.
        logMark = log.exists() ? log.length() : 0;
    }

    /** Lets this test's background tasks end here, so none reports into the next test. */
    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    /** Closes this test's screens, so their receivers do not hear the next test's broadcasts. */
    @After
    public void tearDown() {
        // Either field may still be null when a test failed before opening that screen, and a
        // screen already destroyed is skipped.
        for (Activity screen : new Activity[]{detail, main}) {
            if (screen != null && !screen.isDestroyed()) {
                // onDestroy is run on the main thread and waited for, so the screen's receivers
                // are unregistered before the next test starts.
                InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen));
            }
        }
    }

    @Test
    public void playButtonPlaysWithMovingBarAndPauses() throws Exception {
        Activity detail = openFromList(0, false);
        RingtonePlayer player = RingtonePlayer.getInstance();
        ProgressBar bar = detail.findViewById(R.id.progressBarTimeRing);
        assertFalse(player.isPlaying());
        detail.findViewById(R.id.icon_playing_status).performClick();
        // The bar only moves once playback has really started and progress updates are running; up
        // to 10 s of loop time is allowed for preparing.
        assertTrue(AppHost.runUntil(() -> bar.getProgress() > 0, 10000));
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.icon_playing_big, imageRes(detail, R.id.icon_playing_status));
        detail.findViewById(R.id.icon_playing_status).performClick();
        // Pausing is not seen at once, so the loop runs up to 2 s before checking.
        AppHost.runUntil(() -> !player.isPlaying(), 2000);
        assertFalse(player.isPlaying());
    }

    @Test
    public void favouriteIsSavedAndShownInFavouritesTab() throws Exception {
        Activity detail = openFromList(0, false);
        detail.findViewById(R.id.icon_favorite).performClick();
        assertEquals(app.getString(R.string.favorite_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.favorite_pre, imageRes(detail, R.id.icon_favorite));
        String id = idOf(detail);
        // The favourites file wraps ids in commas, so after favouriting id 7 it reads ",7,"; after
        // the second toggle only "," is left.
        assertEquals("," + id + ",", AppUtils.readFileAsString(app, "id_favorite.txt"));
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        // Tab 1 is Favourites; its list is built asynchronously, so the test waits until a shown
        // list holds exactly this ringtone.
        assertTrue(AppHost.runUntil(() -> listWithOnly(main, ringName) != null, 5000));
        // The text label toggles the same state as the icon, so this click removes the favourite
        // again.
        detail.findViewById(R.id.text_favorite).performClick();
        assertEquals(app.getString(R.string.unfavorite_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.favorite, imageRes(detail, R.id.icon_favorite));
        assertEquals(",", AppUtils.readFileAsString(app, "id_favorite.txt"));
    }

    @Test
    public void lockedDownloadDeclinedThenAcceptedDownloadsIntoMedia() throws Exception {
        Activity detail = openFromList(1, false);
        List<String> heard = new ArrayList<>();
        // A list as the main screen's lists listen (they rebuild their rows on it).
        RingtoneListAdapter.getObservers().add(event -> heard.add(event.getName() + ":" + event.getValue().id()));
        detail.findViewById(R.id.icon_download).performClick();
        // No on the watch-ads prompt does not end the flow: the invite dialog follows, and its Yes
        // leads on to the download.
        answer(DialogConfirmWatchAds.class, R.id.btn_no);
        answer(DialogInviteRewarded.class, R.id.btn_yes);
        // Coming back to the detail screen is what lets the download proceed; its end is awaited
        // by the delete icon replacing the download icon.
        returnTo(detail);
        assertTrue(AppHost.runUntil(() -> detail.findViewById(R.id.icon_delete).isShown(), 10000));
        assertFalse(detail.findViewById(R.id.icon_download).isShown());
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        Ringtone saved = cached();
        assertEquals(ringName, saved.name());
        assertTrue(new File(saved.getFile()).length() > 0);
        // The content resolver answering with an MP3 type shows the downloaded file is reachable
        // through the URI the app uses for setting it.
        assertEquals("audio/mpeg", app.getContentResolver().getType(AppUtils.getRingtoneUri(app, saved)));
        // The trailing comma in the pattern keeps id 1 from also matching id 10, so exactly one
        // download request for this id was logged.
        assertEquals(1, countInLog("download {id=" + saved.id() + ","));
        assertEquals("updateDownload:" + saved.id(), heard.get(0));
        // Back on the main screen the Ringtones tab holds every default, the downloaded one as its copy.
        detail.finish();
        // A condition that is never true just runs the looper for 300 ms, letting the finish and
        // the main screen's resume happen.
        AppHost.runUntil(() -> false, 300);
        // Index 0 is the first shown ringtone list, the Ringtones tab of the main screen.
        RingtoneListAdapter list = (RingtoneListAdapter) ((RecyclerView) findAll(
                main.getWindow().getDecorView(), R.id.lv_ringtone, 0)).getAdapter();
        List<Ringtone> rows = new ArrayList<>();
        for (int i = 0; i < list.getItemCount(); i++) {
            rows.add(list.getItemAt(i));
        }
        List<Ringtone> defaults = AppUtils.getRingtoneList();
        // Every default ringtone is still listed, and the saved one is among the defaults.
        assertTrue(defaults.contains(saved) && rows.containsAll(defaults));
        // indexOf finds the row equal to the saved copy; its local file and online flag false show
        // the list holds the downloaded copy, not the online entry.
        assertEquals(saved.getFile(), rows.get(rows.indexOf(saved)).getFile());
        assertFalse(rows.get(rows.indexOf(saved)).isOnline());
    }

    @Test
    public void failedDownloadShowsFailureAndStoresNothing() throws Exception {
        // A ringtone whose file path does not exist on the server, so its download must fail.
        Ringtone gone = Ringtone.newRingtone("9999", "Gone", "tones/no-such-file.mp3");
        // The detail screen is opened directly with the ringtone's JSON as ring_data, without
        // going through the main list.
        Activity detail = this.detail = AppHost.launch(new Intent(app, DetailActivity.class)
                .putExtra("ring_data", gone.toString()).putExtra("isPlay", false));
        SettingsManager.getInstance().put("reward_count", -1);
        detail.findViewById(R.id.icon_download).performClick();
        assertTrue(AppHost.runUntil(() -> app.getString(R.string.download_error).equals(
                ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(detail.findViewById(R.id.icon_download).isShown());
        // A failed download must leave the download cache empty, so cached() would fail here.
        assertTrue(SettingsManager.getInstance().getStringSet("RINGTONE_CACHE_DATA").isEmpty());
        // No download line with this id reaches the server log.
        assertEquals(0, countInLog("download {id=9999"));
    }

    @Test
    public void setAsCallRingtoneAsksWriteSettingsThenPlaysFakeCall() throws Exception {
        Activity detail = openAndDownload(0);
        // Write-settings access is denied first, so setting the ringtone has to go through the
        // permission dialog and the system settings screen.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        detail.findViewById(R.id.text_set_call).performClick();
        answer(DialogConfirmSetting.class, R.id.btn_yes);
        answer(DialogPermissionConfirm.class, R.id.btn_yes);
        // Confirming the permission dialog opens the system screen for modify-system-settings.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Access is granted while the user is away; resuming the detail screen then writes the
        // ringtone.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        returnTo(detail);
        Uri media = AppUtils.getRingtoneUri(app, cached());
        assertEquals(media.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        answer(DialogSettingRingtoneSuccess.class, R.id.btn_yes);
        // Yes on the success dialog shows the fake incoming call with the new ringtone.
        assertTrue(detail.findViewById(R.id.fake_call).isShown());
        detail.findViewById(R.id.icon_decline_call).performClick();
        // Declining the fake call closes it and the screen; the wait only gives it time, the
        // asserts below check it.
        AppHost.runUntil(detail::isFinishing, 5000);
        assertFalse(detail.findViewById(R.id.container_fake_call).isShown());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void setAsAlarmNeedsDownloadFirstAndNoClosesScreen() throws Exception {
        Activity detail = openFromList(0, false);
        detail.findViewById(R.id.icon_set_alarm).performClick();
        assertEquals(app.getString(R.string.toast_need_download), ShadowToast.getTextOfLatestToast());
        // Without a download only a toast appears; no dialog activity is started.
        assertNull(AppHost.follow());
        download(detail);
        detail.findViewById(R.id.icon_set_alarm).performClick();
        answer(DialogConfirmSetting.class, R.id.btn_yes);
        assertEquals(AppUtils.getRingtoneUri(app, cached()).toString(),
                Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        // No on the success dialog closes the detail screen.
        answer(DialogSettingRingtoneSuccess.class, R.id.btn_no);
        assertTrue(AppHost.runUntil(detail::isFinishing, 5000));
    }

    @Test
    public void setAsContactRingtoneWritesPickedContact() throws Exception {
        // Registers FakeContacts under the contacts authority, so the picked contact's URI
        // resolves inside this process.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        ContentValues person = new ContentValues();
        person.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann");
        // FakeContacts answers with the contacts URI plus id 1, the first row inserted.
        Uri contact = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, person);
        Activity detail = openAndDownload(0);
        detail.findViewById(R.id.icon_set_contact).performClick();
        answer(DialogConfirmSetting.class, R.id.btn_yes);
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picker's result as if the user chose the inserted contact.
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        AppHost.runUntil(() -> false, 200);
        // Reads the contact back through FakeContacts to see what the app wrote into
        // CUSTOM_RINGTONE.
        try (Cursor c = app.getContentResolver().query(contact, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(AppUtils.getRingtoneUri(app, cached()).toString(),
                    c.getString(c.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE)));
        }
        assertTrue(AppHost.follow() instanceof DialogSettingRingtoneSuccess);
    }

    @Test
    public void deleteRemovesFileAndClosesScreen() throws Exception {
        Activity detail = openAndDownload(0);
        File file = new File(cached().getFile());
        List<String> heard = new ArrayList<>();
        RingtoneListAdapter.getObservers().add(event -> heard.add(event.getName() + ":" + event.getValue().id()));
        detail.findViewById(R.id.icon_delete).performClick();
        // The delete confirmation is a platform AlertDialog, not an activity, so it is read from
        // the dialog shadow rather than followed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.runUntil(() -> false, 200);
        assertFalse(file.exists());
        assertEquals(app.getString(R.string.delete_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        // The first event heard is the download-state change for this ringtone, which makes the
        // lists rebuild.
        assertEquals("updateDownload:" + idOf(detail), heard.get(0));
    }

    @Test
    public void unlockApprovalShowsRewardedAdWhoseRewardDownloads() throws Exception {
        // Eleven plays (i from 0 through 10), more than the 5 after which a name tap opens the
        // detail with isPlay.
        for (int i = 0; i <= 10; i++) {
            AppUtils.increaseListenCount();
        }
        Activity detail = openFromList(0, true);
        // The rewarded ad must be loaded before the unlock dialog can show it.
        assertTrue(AppHost.runUntil(() -> AdsHelper.getRewardedAdManager().isLoaded(), 5000));
        detail.findViewById(R.id.icon_download).performClick();
        answer(DialogUnlockRingtone.class, R.id.btn_watch_video);
        // The rewarded ad (stand-in) shows and rewards; the person comes back when it closes.
        assertTrue(SettingsManager.getInstance().getStringSet("list_id_ringtone").contains(idOf(detail)));
        returnTo(detail);
        assertTrue(AppHost.runUntil(() -> detail.findViewById(R.id.icon_delete).isShown(), 10000));
        // Now that the ringtone is downloaded, setting it as a call ringtone goes straight to the
        // confirm dialog.
        detail.findViewById(R.id.icon_set_call).performClick();
        assertTrue(AppHost.follow() instanceof DialogConfirmSetting);
    }

    @Test
    public void isPlayRetriesAfterPrepareTimeoutAndBackClosesAfterInterstitial() throws Exception {
        // Counts the data sources the player sets, one per prepare attempt.
        AtomicInteger sources = new AtomicInteger();
        // MediaInfo takes duration and prepare delay: the first source needs 60 s to prepare, past
        // the player's prepare timeout; every later one needs 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) ->
                new ShadowMediaPlayer.MediaInfo(5000, sources.incrementAndGet() == 1 ? 60000 : 100));
        // After max_listen (5) list plays a name tap opens the detail with isPlay: it plays at once.
        for (int i = 0; i < 5; i++) {
            AppUtils.increaseListenCount();
        }
        Activity detail = openFromList(0, true);
        RingtonePlayer player = RingtonePlayer.getInstance();
        // A second source means the player gave up on the slow first prepare and retried.
        assertTrue(AppHost.runUntil(() -> sources.get() > 1, 20000));
        assertTrue(AppHost.runUntil(player::isPlaying, 5000));
        // Back stops playback at once, but the screen stays open until the interstitial closes.
        detail.onBackPressed();
        assertFalse(player.isPlaying());
        // supportInter: the interstitial stand-in closes and its broadcast closes the screen.
        assertFalse(detail.isFinishing());
        assertTrue(AppHost.runUntil(detail::isFinishing, 6000));
    }

    /** Opens the main screen and the detail of row k: by its open button, or (play) by its name. */
    private Activity openFromList(int k, boolean byName) throws Exception {
        main = AppHost.launch(new Intent(app, MainActivity.class));
        // One-element holders let the polling lambdas hand the found view back out.
        TextView[] name = new TextView[1];
        // The list fills from the server, so up to 15 s are allowed for the k-th shown name to
        // appear.
        assertTrue(AppHost.runUntil(() -> (name[0] = (TextView) findAll(main.getWindow().getDecorView(),
                R.id.name_ring, k)) != null, 15000));
        ringName = name[0].getText().toString();
        // The name tap comes first either way: it plays a preview, after which the row's open
        // button is shown, or past the listen limit it opens the detail itself.
        name[0].performClick();
        if (!byName) {
            View[] open = new View[1];
            // The row is found again by name, since the tap may rebind rows, and only shown views
            // count.
            assertTrue(AppHost.runUntil(() -> (open[0] = rowButton(main, ringName, R.id.btn_taget)) != null, 5000));
            open[0].performClick();
        }
        // The activity the app started last must be the detail screen.
        Activity next = AppHost.follow();
        assertTrue(next instanceof DetailActivity);
        detail = next;
        return next;
    }

    private Activity openAndDownload(int k) throws Exception {
        Activity detail = openFromList(k, false);
        download(detail);
        return detail;
    }

    private static void download(Activity detail) throws Exception {
        detail.findViewById(R.id.icon_download).performClick();
        // Yes accepts watching an ad for the download.
        answer(DialogConfirmWatchAds.class, R.id.btn_yes);
        // A rewarded ad, when one was loaded, covers the screen until it closes.
        returnTo(detail);
        assertTrue(AppHost.runUntil(() -> detail.findViewById(R.id.icon_delete).isShown(), 10000));
    }

    /** Shows the dialog activity the app started last and clicks one of its buttons. */
    private static void answer(Class<?> dialog, int button) throws Exception {
        // Runs the looper briefly so the dialog activity's start is processed before it is
        // followed.
        AppHost.runUntil(() -> false, 100);
        Activity shown = AppHost.follow();
        // On failure the message shows which activity was actually started.
        assertTrue(String.valueOf(shown), dialog.isInstance(shown));
        shown.findViewById(button).performClick();
        AppHost.runUntil(() -> false, 300);
    }

    /** The person turns "modify system settings" off or on for the app. */
    private void setWriteSettings(int mode) {
        // Sets the app-ops mode for write-settings for this app's uid and package, as the system
        // settings switch would.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The person comes back to the screen from another one (pause, then resume). */
    private static void returnTo(Activity activity) throws Exception {
        // Pause and resume run together on the main thread, as when another screen covers this one
        // and then leaves.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        });
        AppHost.runUntil(() -> false, 300);
    }

    private static Ringtone cached() {
        Set<String> cache = SettingsManager.getInstance().getStringSet("RINGTONE_CACHE_DATA");
        // Exactly one download must be stored; the single JSON entry is parsed back into a
        // Ringtone.
        assertEquals(1, cache.size());
        return new Gson().fromJson(cache.iterator().next(), Ringtone.getType());
    }

    private String idOf(Activity detail) {
        // The id comes from the ring_data JSON the detail screen was started with.
        return new Gson().<Ringtone>fromJson(detail.getIntent().getStringExtra("ring_data"), Ringtone.getType()).id();
    }

    private int countInLog(String text) throws Exception {
        String log = new String(Files.readAllBytes(Paths.get(LOG)));
        // Math.min guards against a log shorter than the mark. With the text quoted as a literal,
        // a log holding it twice splits into 3 pieces, giving 2; the limit of -1 keeps a trailing
        // empty piece, so a match at the very end still counts.
        return log.substring((int) Math.min(logMark, log.length())).split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    private static int imageRes(Activity activity, int id) {
        // The resource id the shown drawable was created from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The shown view viewId in the shown main-list row named name, or null. */
    private static View rowButton(Activity main, String name, int viewId) {
        // The loop ends when no k-th shown name view is left.
        for (int k = 0; ; k++) {
            View view = findAll(main.getWindow().getDecorView(), R.id.name_ring, k);
            if (view == null) {
                return null;
            }
            // Climbs from the name view to the row's root, the direct child of the RecyclerView.
            while (!(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            View found = findAll(view, viewId, 0);
            // The button must lie in a row whose own name text equals name.
            if (found != null && name.contentEquals(((TextView) view.findViewById(R.id.name_ring)).getText())) {
                return found;
            }
        }
    }

    /** A shown list holding just the row name (the Favourites tab), or null. */
    private static RecyclerView listWithOnly(Activity main, String name) {
        for (int k = 0; ; k++) {
            View view = findAll(main.getWindow().getDecorView(), R.id.lv_ringtone, k);
            if (view == null) {
                return null;
            }
            RecyclerView list = (RecyclerView) view;
            // One adapter item and one laid-out row, named name, mark the Favourites list with
            // just this ringtone.
            if (list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1
                    && name.contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.name_ring)).getText())) {
                return list;
            }
        }
    }

    /** The k-th shown view with this id, depth first, or null. */
    private static View findAll(View view, int id, int k) {
        // The counter lives in an array so every recursive call shares and lowers it.
        int[] left = {k};
        return find(view, id, left);
    }

    private static View find(View view, int id, int[] left) {
        // Hidden subtrees are skipped whole, so views in unselected tabs are not counted.
        if (!view.isShown()) {
            return null;
        }
        // The counter drops at each match; the match met while it still read 0 is returned, so k =
        // 2 gives the third shown match.
        if (view.getId() == id && left[0]-- == 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The device's contacts, as far as the picker and CUSTOM_RINGTONE need them. */
    public static class FakeContacts extends ContentProvider {
        /**
         * Contact rows keyed by the id at the end of their URI.
         */
        private final Map<Long, ContentValues> rows = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and follow the number of rows.
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // The id is parsed from the end of the URI; an unknown id changes nothing and reports
            // 0 rows.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row == null) {
                return 0;
            }
            row.putAll(values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // Only the two columns the picker flow and the ringtone check read are offered.
            String[] columns = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.CUSTOM_RINGTONE};
            MatrixCursor cursor = new MatrixCursor(columns);
            // An unknown id gives an empty cursor, so moveToFirst returns false.
            if (row != null) {
                cursor.addRow(new Object[]{row.getAsString(columns[0]), row.getAsString(columns[1])});
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }

        @Override
        public String getType(Uri uri) {
            return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
        }
    }
}
