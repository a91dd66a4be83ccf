/*
 * Robolectric tests that drive the app's screens and check its ads through log lines, broadcasts
 * and shown views. Before each test, the ad statics are reset as in a new process, AppHost boots
 * the app and the androidx startup provider runs. Most checks poll with AppHost.runUntil and a
 * time limit, then match whole ShadowLog messages with logged. Config values are changed with
 * serverSays only after the start-up sync has stored its own, and screens are reached by clicks,
 * with nextOf picking the started activity of the wanted class.
 */
package com.nortalia.ringtone.forwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.navigation.NavigationView;
import com.nortalia.ringtone.forwhatsapp.ads.AdsHelper;
import com.nortalia.ringtone.forwhatsapp.ads.AppOpenAdManager;
import com.nortalia.ringtone.forwhatsapp.ads.InterstitialAdManager;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ads through the ad stand-in: set-up chain, banners, interstitial, app-open, rewarded, native, analytics. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * The order matters: the ad statics are reset before AppHost.boot, and the log is cleared
     * last, so logged sees only what the test itself triggers.
     */
    @Before
    public void setUp() throws Exception {
        freshAdState();
        AppHost.boot();
        // As at a process start on a device: the manifest's androidx.startup provider runs
        // ProcessLifecycleInitializer (Robolectric does not start it).
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "com.nortalia.ringtone.forwhatsapp.androidx-startup");
        // Drops the boot and provider messages, so later log checks start empty.
        ShadowLog.clear();
    }

    /** Lets this test's background tasks end here, so none reports into the next test. */
    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    /** Set-up, interstitial spaced by waitingShowNextInter, CloseDetailActivity, analytics. */
    @Test
    public void interstitialShowsWhenLeavingDetailWithoutNativeAds() throws Exception {
        // serverSays waits for the start-up sync first, so these values replace the synced config
        // instead of being replaced by it.
        serverSays("supportNative", false);
        serverSays("STYLE_ADS_KEY", "only_admob");
        Activity main = openMain();
        // MainActivity's set-up starts the chain: interstitial, then rewarded, then app-open.
        assertTrue(AppHost.runUntil(() -> logged("AppOpenAd loaded"), 5000));
        // The app-open load ends the chain, so the earlier steps are already in the log and need
        // no further waiting.
        assertTrue(logged("Interstitial onAdLoaded "));
        assertTrue(logged(">>>>>> onRewardedAdLoaded"));
        // The analytics lines are matched whole, bundle text included, because logged compares
        // with equals.
        assertTrue(logged("event LoadRewardedSuccess Bundle[{value=1, group_id=_2.3.5}]"));
        assertTrue(logged("event MainScreen Bundle[{value=1, group_id=_2.3.5}]"));
        // The first leave after loading expects an interstitial. The second leave, straight after
        // it, falls inside the spacing.
        assertTrue(leaveDetailShowsInterstitial(main));
        // Within waitingShowNextInter (60 s) leaving another detail screen shows none; after it, one.
        assertFalse(leaveDetailShowsInterstitial(main));
        // Sixty-one seconds on the main looper's clock is one second past the 60 s spacing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(leaveDetailShowsInterstitial(main));
    }

    /** Random style (the config has no STYLE_ADS_KEY): after the wait the turn with no ad still closes the detail. */
    @Test
    public void randomStyleTurnWithoutAdStillClosesDetail() throws Exception {
        serverSays("supportNative", false);
        Activity main = openMain();
        assertTrue(AppHost.runUntil(() -> logged("AppOpenAd loaded"), 5000));
        // The first leave shows an interstitial. The turn after the wait shows none, but the
        // helper still requires the close broadcast, so the detail screen closes either way.
        assertTrue(leaveDetailShowsInterstitial(main));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse(leaveDetailShowsInterstitial(main));
    }

    /** Opens a detail screen and leaves it: true when an interstitial showed; it closes either way. */
    private static boolean leaveDetailShowsInterstitial(Activity main) throws Exception {
        // Log and broadcast history are cleared first, so the dismissal message and the close
        // broadcast checked below come from this leave alone.
        ShadowLog.clear();
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        Activity detail = openDetail(main);
        detail.onBackPressed();
        // The helper fails through an assertion, rather than by returning false, when the detail
        // screen does not finish within 5 s or no close broadcast came from MainApplication.
        assertTrue(AppHost.runUntil(detail::isFinishing, 5000));
        assertTrue(closeDetailFromApp());
        // Returns true when the dismissal message was logged during this leave.
        return logged("onAdDismissedFullScreenContent");
    }

    /** Stop, then restart the app: with the server's openAd on (not off) an app-open ad shows. */
    @Test
    public void appOpenAdShowsWhenAppComesBack() throws Exception {
        // A controller is kept for this test, unlike in openMain, so the helper can pause, stop,
        // restart and resume the same MainActivity instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        assertTrue(AppHost.runUntil(() -> logged("AppOpenAd loaded"), 15000));
        // The synced config leaves app-open ads unsupported, so the first return must show none.
        assertFalse(SettingsManager.getInstance().isAppOpenAdsSupported());
        assertFalse(backToAppShowsAppOpenAd(controller));
        serverSays("openAd", true);
        // With openAd set, a return shows an ad. The showAppOpenAds flag is then expected to be
        // cleared again.
        assertTrue(backToAppShowsAppOpenAd(controller));
        assertFalse(SettingsManager.getInstance().getBoolean("showAppOpenAds"));
    }

    /** The app leaves the screen (process cached) and comes back; true when an app-open ad showed. */
    private static boolean backToAppShowsAppOpenAd(ActivityController<MainActivity> controller) throws Exception {
        ShadowLog.clear();
        // The process is reported as cached before the stop and as foreground again before the
        // restart, matching a real trip to the background.
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        controller.pause().stop();
        // A stop while cached must set showAppOpenAds.
        assertTrue(SettingsManager.getInstance().getBoolean("showAppOpenAds"));
        processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        controller.restart().resume();
        // The wait result is ignored. A return without an ad just uses up the 1.5 s, and the
        // answer comes from the two log checks below.
        AppHost.runUntil(() -> logged(">>>>>> onAdDismissedFullScreenContent"), 1500);
        return logged(">>>>>> onAdShowedFullScreenContent") && logged(">>>>>> onAdDismissedFullScreenContent");
    }

    /** The fixed banner loads and shows in a tab and on the search, request and detail screens. */
    @Test
    public void fixedBannerOnTabsAndScreens() throws Exception {
        Activity main = openMain();
        assertFixedBanner(main);
        // The search button and the navigation menu item each start a screen. nextOf skips started
        // activities until one of the wanted class appears.
        main.findViewById(R.id.search_btn).performClick();
        assertFixedBanner(nextOf(SearchActivity.class));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.request_ringtone, 0);
        assertFixedBanner(nextOf(RequestNewRingActivity.class));
        assertFixedBanner(openDetail(main));
    }

    /** With support_adaptive_banner, the tab and the screens build an adaptive banner instead. */
    @Test
    public void adaptiveBannerOnTabAndScreen() throws Exception {
        serverSays("support_adaptive_banner", true);
        Activity main = openMain();
        // The adaptive check also requires the fixed banner's layout_gms_ads area to be hidden.
        assertAdaptiveBanner(main);
        main.findViewById(R.id.search_btn).performClick();
        assertAdaptiveBanner(nextOf(SearchActivity.class));
    }

    /** Native rows after the third item, then every native_ad_count items; the exit dialog's one. */
    @Test
    public void nativeRowsInMainAndSearchListsAndExitDialog() throws Exception {
        // With native_ad_count 5, ad rows sit at 3, 9 and 15. That is one ad after the third item,
        // then one ad for every five ringtones, so with the ad row itself the step is 6.
        serverSays("native_ad_count", 5);
        Activity main = openMain();
        // The main list is compared only up to its first ad row, at position 3.
        assertNativeRows(main, R.id.lv_ringtone, List.of(3));
        // The search screen opens on the top-downloads keyword, so its list is long enough for
        // three ad rows.
        Activity search = AppHost.launch(new Intent(main, SearchActivity.class)
                .putExtra("onSearchKey", AppUtils.KEY_TOP));
        assertNativeRows(search, R.id.list_search_ringtone, List.of(3, 9, 15));
        // Back on the main screen brings up the exit dialog. Its native ad is found with IdRes
        // ids, and its headline must be filled within 5 s.
        main.onBackPressed();
        assertTrue(AppHost.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 8000));
        View exitAd = ShadowDialog.getLatestDialog().findViewById(app.rating.promo.IdRes.nativeAdView);
        assertTrue(AppHost.runUntil(() -> exitAd.isShown()
                && ((TextView) exitAd.findViewById(app.rating.promo.IdRes.adHeadline)).getText().length() > 0, 5000));
    }

    /** The detail screen's download gate shows the rewarded ad and the reward reaches DetailActivity. */
    @Test
    public void rewardedAdUnlocksDownloadOnDetail() throws Exception {
        Activity main = openMain();
        // Waits for a loaded rewarded ad first, so the download gate has one to show.
        assertTrue(AppHost.runUntil(() -> logged(">>>>>> onRewardedAdLoaded"), 15000));
        DetailActivity detail = (DetailActivity) openDetail(main);
        detail.findViewById(R.id.icon_download).performClick();
        Activity dialog = nextOf(com.nortalia.ringtone.forwhatsapp.dialogs.DialogConfirmWatchAds.class);
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(AppHost.runUntil(() -> logged(">>>>>>RewardedVideoManager onAdDismissedFullScreenContent"), 3000));
        assertTrue(logged(">>>>>>RewardedVideoManager onAdShowedFullScreenContent"));
        // The regex keeps the digits of the id field in the ring_data JSON extra, for example
        // {"id":"42",...} gives 42. The reward must have added that id to list_id_ringtone.
        String id = detail.getIntent().getStringExtra("ring_data").replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
        assertTrue(SettingsManager.getInstance().getStringSet("list_id_ringtone").contains(id));
    }

    // ---- host helpers ----

    private static void assertFixedBanner(Activity screen) throws Exception {
        View area = screen.findViewById(R.id.layout_ad);
        AdManagerAdView ad = screen.findViewById(R.id.ad_detail);
        // Both the ad area and the AdManagerAdView must be shown, and the ad must have content.
        // Its first child must be a TextView reading "Ad".
        assertTrue(AppHost.runUntil(() -> area.isShown() && ad.isShown() && ad.getChildCount() > 0, 5000));
        assertEquals("Ad", ((TextView) ad.getChildAt(0)).getText().toString());
    }

    private static void assertAdaptiveBanner(Activity screen) throws Exception {
        ViewGroup box = screen.findViewById(R.id.adaptive_ad_view_banner);
        // The box must hold exactly one child, an AdManagerAdView with content of its own.
        assertTrue(AppHost.runUntil(() -> box.isShown() && box.getChildCount() == 1
                && box.getChildAt(0) instanceof AdManagerAdView
                && ((ViewGroup) box.getChildAt(0)).getChildCount() > 0, 5000));
        assertFalse(screen.findViewById(R.id.layout_gms_ads).isShown());
    }

    private static void assertNativeRows(Activity screen, int listId, List<Integer> expected) throws Exception {
        // A one-element array lets the polling lambda store the list it finds, since locals used
        // in a lambda must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        // Polls until the list is shown, has an adapter and has more rows than the last expected
        // ad position. The result is not asserted, so a timeout shows up in the checks below.
        AppHost.runUntil(() -> (list[0] = find(screen.getWindow().getDecorView(), listId, RecyclerView.class)) != null
                && list[0].getAdapter() != null && list[0].getAdapter().getItemCount() > expected.get(expected.size() - 1), 15000);
        List<Integer> adRows = new ArrayList<>();
        for (int i = 0; i < list[0].getAdapter().getItemCount(); i++) {
            // View type 2 marks an ad row.
            if (list[0].getAdapter().getItemViewType(i) == 2) {
                adRows.add(i);
            }
        }
        // Only the first expected.size() ad rows are compared, so ad rows further down the list
        // cannot fail the test.
        assertEquals(expected, adRows.subList(0, Math.min(adRows.size(), expected.size())));
        assertTrue(AppHost.runUntil(() -> {
            // Row 3 is the first ad row in both lists. Passing id -1 makes find match the
            // NativeAdView by class inside that row.
            View row = list[0].getLayoutManager().findViewByPosition(3);
            NativeAdView ad = row == null ? null : find(row, -1, NativeAdView.class);
            return ad != null && ad.isShown() && ((TextView) ad.findViewById(R.id.ad_headline)).getText().length() > 0;
        }, 5000));
    }

    /** What the server's config would say, written after the start-up sync has stored its own. */
    private static void serverSays(String key, Object value) throws Exception {
        SettingsManager settings = SettingsManager.getInstance();
        // setting_last_update appearing in the preferences shows that the start-up sync has stored
        // its config.
        assertTrue(AppHost.runUntil(() -> settings.getPreferences().contains("setting_last_update"), 15000));
        settings.put(key, value);
        // Cached values are dropped so the next read returns the value just written.
        settings.clearCachedValues();
    }

    private static Activity openMain() throws Exception {
        Activity main = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The main screen counts as ready once a shown name_ring view exists.
        assertTrue(AppHost.runUntil(() -> find(main.getWindow().getDecorView(), R.id.name_ring, View.class) != null, 15000));
        return main;
    }

    /** Taps a row's name (it plays and is selected), then its open button: the detail screen. */
    private static Activity openDetail(Activity main) throws Exception {
        View[] view = new View[1];
        assertTrue(AppHost.runUntil(() -> (view[0] = find(main.getWindow().getDecorView(), R.id.name_ring, View.class)) != null, 5000));
        view[0].performClick();
        // The open button is looked up only after the row tap, and must appear within 3 s.
        assertTrue(AppHost.runUntil(() -> (view[0] = find(main.getWindow().getDecorView(), R.id.btn_taget, View.class)) != null, 3000));
        view[0].performClick();
        Activity detail = nextOf(DetailActivity.class);
        // The condition never holds, so runUntil simply runs for 500 ms while the detail screen
        // settles. The result is ignored.
        AppHost.runUntil(() -> false, 500);
        return detail;
    }

    private static Activity nextOf(Class<? extends Activity> type) throws Exception {
        Activity next = AppHost.follow();
        // Started activities of other classes are skipped. A null result means none was left, and
        // the assert then fails with the wanted class's simple name.
        while (next != null && !type.isInstance(next)) {
            next = AppHost.follow();
        }
        assertNotNull(type.getSimpleName(), next);
        return next;
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, int id, Class<T> type) {
        // With id -1 the match is by class, otherwise by id, and only shown views count. The
        // search is depth-first in child order, so the first match wins.
        if ((id == -1 ? type.isInstance(view) : view.getId() == id) && view.isShown()) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), id, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matching uses whole-message equality, so expected texts such as "Interstitial
            // onAdLoaded " must carry their exact form, trailing space included.
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    private static boolean closeDetailFromApp() {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Counts only a close request whose SendFrom extra names MainApplication, so a close
            // from any other sender does not satisfy the check.
            if ("CloseDetailActivity".equals(sent.getAction()) && "MainApplication".equals(sent.getStringExtra("SendFrom"))) {
                return true;
            }
        }
        return false;
    }

    /** The device's view of the app's process: foreground, or cached once it left the screen. */
    private static void processImportance(int importance) {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow activity manager then reports just this one process, with the app's package,
        // pid and uid, at the given importance.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        info.uid = app.getApplicationInfo().uid;
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /** A fresh process: the ad singletons and the listen count of an earlier test's process are gone. */
    private static void freshAdState() throws Exception {
        AppUtils.resetListenCount();
        AdsHelper.interstitialAdManager = null;
        AdsHelper.currentActivity = null;
        AdsHelper.autoLoadEnabled = true;
        // Retry counters and the loading flag go back to zero and false, so retries from an
        // earlier test do not carry over.
        AdsHelper.interRetryCount = AdsHelper.rewardRetryCount = AdsHelper.appOpenRetryCount = 0;
        AdsHelper.isInterLoading = false;
        // Private statics are reached by reflection. field.set with a null target works because
        // these fields are static.
        for (Object[] f : new Object[][] {{AdsHelper.class, "rewardedAdManager"}, {AdsHelper.class, "retryHandler"},
                {InterstitialAdManager.class, "instance"}, {AppOpenAdManager.class, "instance"}}) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
