/*
 * Exercises the search screen from each way in, a browser link and a notification key through the
 * splash and main screens or the main screen's search button, then trends, typed search with
 * paging, suggestions, row actions and Back. Results come from background AsyncTasks, so tests
 * poll with AppHost.runUntil, and tearDown settles the host so no search finishes into the next
 * test. openSearch opens the screen and waits for the keyword (trends) adapter. names reads
 * ringtone names from the RingtoneListAdapter, skipping ad rows, and awaitNames polls until their
 * count matches. Reflection reaches framework internals to give the window visibility and focus
 * and to get at the suggestion popup's list.
 */
package com.nortalia.ringtone.forwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortalia.ringtone.forwhatsapp.list.RingtoneListAdapter;
import com.nortalia.ringtone.forwhatsapp.list.SearchKeywordAdapter;
import com.nortalia.ringtone.forwhatsapp.model.ModelChangeTab;
import com.nortalia.ringtone.forwhatsapp.network.RingtoneRepository;
import com.nortalia.ringtone.forwhatsapp.settings.SettingsManager;
import com.nortalia.ringtone.forwhatsapp.ui.SearchAutoCompleteTextView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Search: opening it, trends, typed search with paging, suggestions, rows and back. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
    }

    /** Lets this test's background searches end here, so none reports into the next test. */
    @After
    public void tearDown() throws Exception {
        AppHost.settle();
    }

    /** A browser's link, with no class name: the system resolves it through the manifest. */
    @Test
    public void deepLinkKeyGoesThroughMainScreenToSearch() throws Exception {
        // The hyphenated slug in the path is expected to end up as the query piano dream, as
        // checked below.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/tim-kiem/piano-dream.html"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution goes through the manifest's intent filters; MATCH_DEFAULT_ONLY keeps only
        // activities that also accept the DEFAULT category.
        ActivityInfo found = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(StartAcitivity.class.getName(), found.name);
        // The resolved class is set explicitly so AppHost.launch starts exactly the activity the
        // system would pick.
        Activity splash = AppHost.launch(link.setClassName(found.packageName, found.name));
        // The splash finishes on its own once its startup work is done, so the test waits up to 10
        // s for that.
        assertTrue(AppHost.runUntil(splash::isFinishing, 10000));
        // follow steps through the activities started in turn: first the main screen, then the
        // search it opens.
        assertTrue(AppHost.follow() instanceof MainActivity);
        Activity search = AppHost.follow();
        assertTrue(search instanceof SearchActivity);
        assertEquals("piano dream", input(search).getText().toString());
        assertTrue(AppHost.runUntil(() -> names(search).contains("Piano Dream"), 8000));
        // Exactly one row matches the linked keyword.
        assertEquals(1, names(search).size());
    }

    @Test
    public void mainSearchButtonShowsTrendsAndTopNewRowShowsLatestList() throws Exception {
        Activity main = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        main.findViewById(R.id.search_btn).performClick();
        Activity search = AppHost.follow();
        assertTrue(search instanceof SearchActivity);
        RecyclerView list = search.findViewById(R.id.list_search_ringtone);
        // Polls until the adapter is the keyword adapter and holds more than four rows, the point
        // at which the trends count as shown.
        assertTrue(AppHost.runUntil(() -> list.getAdapter() instanceof SearchKeywordAdapter
                && list.getAdapter().getItemCount() > 4, 8000));
        // Newlines become | so the order of the header and the three top rows is checked in a
        // single contains.
        String trends = AppHost.visibleTexts(search).replace('\n', '|');
        assertTrue(trends, trends.contains("SEARCH TRENDS|" + search.getString(R.string.top_new) + "|"
                + search.getString(R.string.top_downloads) + "|" + search.getString(R.string.top_new_in_world) + "|"));
        // Position 1 is the top-new row, the one after the header; tapping it loads 20 rows and
        // puts topnew in the input.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        awaitNames(search, 20);
        assertEquals("Calm Flute", names(search).get(0));
        assertEquals("topnew", input(search).getText().toString());
    }

    @Test
    public void notificationKeyWithFullDataShowsBundledTopListFirst() throws Exception {
        SettingsManager.getInstance().put("getfulldata", Boolean.TRUE);
        // Cached values are cleared so the flag just stored is read on the next access.
        SettingsManager.getInstance().clearCachedValues();
        Activity splash = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), StartAcitivity.class)
                .putExtra("onSearchKey", "topdown"));
        assertTrue(AppHost.runUntil(splash::isFinishing, 10000));
        Activity search;
        // The network page waits for this lock, so the list first holds what the app has on board.
        synchronized (RingtoneRepository.class) {
            search = AppHost.follow();
            assertTrue(search instanceof SearchActivity);
            // While the lock is held, only the six bundled rows can be shown.
            assertEquals(6, names(search).size());
        }
        // Once the lock is released, the network page of 20 rows replaces the bundled ones.
        awaitNames(search, 20);
        assertEquals("Classic Phone", names(search).get(0));
        assertEquals("Funny Duck", names(search).get(1));
        // Loading more at the end keeps the server's rows; the empty next page ends in the toast.
        RecyclerView list = search.findViewById(R.id.list_search_ringtone);
        // Reset so that only a toast raised by the next load counts.
        ShadowToast.reset();
        // Scrolling to the last row asks for the next page; it comes back empty, so the count
        // stays 20 and a toast shows.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 8000));
        assertEquals(20, names(search).size());
        assertEquals("Funny Duck", names(search).get(1));
    }

    @Test
    public void typedSearchNormalisesKeywordAndReportsNoRecord() throws Exception {
        Activity search = openSearch();
        SearchAutoCompleteTextView input = input(search);
        // A keyword expected to match nothing, so the search ends in the no-record toast with an
        // empty list.
        input.setText("zzqqxx");
        ShadowToast.reset();
        // Enter is sent straight to onKeyDown, as a keyboard's search key would arrive.
        input.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(AppHost.runUntil(() -> ShadowToast.getLatestToast() != null, 8000));
        assertEquals(search.getString(R.string.no_record), ShadowToast.getTextOfLatestToast());
        assertTrue(names(search).isEmpty());

        // Spaces, capitals and punctuation around the word still give the two piano rows in the
        // server's order.
        input.setText("  PIANO!! ");
        search.findViewById(R.id.button_search_top).performClick();
        awaitNames(search, 2);
        assertEquals("[Piano Rain, Piano Dream]", names(search).toString());
        // After results, the request-a-ringtone row is visible.
        assertEquals(View.VISIBLE, search.findViewById(R.id.layout_add_request).getVisibility());
    }

    /** A search made before the one typed just ahead of it has run shows only its own first page. */
    @Test
    public void searchTypedBeforeEarlierOneRanShowsOnlyItsOwnFirstPage() throws Exception {
        Activity search = openSearch();
        List<Runnable> waiting = new ArrayList<>();
        // AsyncTask work is queued in waiting instead of run, so both searches are started before
        // either one executes.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        input(search).setText("piano");
        search.findViewById(R.id.button_search_top).performClick();
        input(search).setText("jazz");
        search.findViewById(R.id.button_search_top).performClick();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The queued tasks run on this thread in submission order, piano first, yet only jazz's
        // single row is shown.
        waiting.forEach(Runnable::run);
        awaitNames(search, 1);
        assertEquals("Jazz Night", names(search).get(0));
    }

    @Test
    public void worldRowLoadsNextPageAtTheEndAndAppendsIt() throws Exception {
        Activity search = openSearch();
        RecyclerView list = search.findViewById(R.id.list_search_ringtone);
        // Position 3 is the world top row; it loads a first page of 20.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        awaitNames(search, 20);
        RingtoneListAdapter adapter = (RingtoneListAdapter) list.getAdapter();
        list.scrollToPosition(adapter.getItemCount() - 1);
        // Scrolling to the end appends a next page of two rows, giving 22.
        awaitNames(search, 22);
        assertEquals("Temple Gong", names(search).get(21));
        // The list scrolls to the first appended row and lays it out: the adapter told of the range.
        AppHost.runUntil(() -> false, 300);
        // The layout manager sees the new rows only if the adapter announced the inserted range.
        assertEquals(adapter.getItemCount(), list.getLayoutManager().getItemCount());
        assertTrue(AppHost.visibleTexts(search).contains("Wind Chime"));
    }

    @Test
    public void suggestionsAfterTwoCharactersAndPickingOneSearchesIt() throws Exception {
        Activity search = openSearch();
        SearchAutoCompleteTextView input = input(search);
        // The window must be shown and focused before a drop-down can appear.
        showWindow(search);
        input.requestFocus();
        input.setText("p");
        // After one character and a second's wait no popup has opened; suggestions start at two
        // characters.
        AppHost.runUntil(() -> false, 1000);
        assertFalse(input.isPopupShowing());
        input.setText("pi");
        assertTrue(AppHost.runUntil(input::isPopupShowing, 8000));
        ListView dropdown = dropdown(input);
        assertEquals(2, dropdown.getAdapter().getCount());
        // Taps the second suggestion (position 1), which fills the input and runs the search.
        dropdown.performItemClick(dropdown.getChildAt(1), 1, 1);
        assertEquals("Piano Rain", input.getText().toString());
        awaitNames(search, 1);
        assertEquals("Piano Rain", names(search).get(0));
    }

    @Test
    public void rowsPreviewOpenDetailAndRequestNew() throws Exception {
        Activity search = openSearch();
        input(search).setText("jazz");
        search.findViewById(R.id.button_search_top).performClick();
        awaitNames(search, 1);
        RecyclerView list = search.findViewById(R.id.list_search_ringtone);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Tapping the name previews that row through the shared RingtonePlayer.
        row.findViewById(R.id.name_ring).performClick();
        assertEquals(108, RingtonePlayer.getInstance().getCurrentId());
        // The row's target button opens the detail screen with the ringtone's data in ring_data.
        row.findViewById(R.id.btn_taget).performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("ring_data").contains("Jazz Night"));
        // The request row opens the request screen.
        search.findViewById(R.id.layout_add_request).performClick();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RequestNewRingActivity.class.getName(), request.getComponent().getClassName());
    }

    @Test
    public void backClearsQueryToTrendsThenClosesAndChangesTab() throws Exception {
        TabListener subscriber = new TabListener();
        // Unregistered in finally so the subscriber does not stay on the default bus for later
        // tests.
        EventBus.getDefault().register(subscriber);
        try {
            // Ad receivers counted before the screen opens, to compare with after it closes.
            long receivers = listReceivers();
            Activity search = openSearch();
            input(search).setText("rock");
            search.findViewById(R.id.button_search_top).performClick();
            awaitNames(search, 1);
            RecyclerView list = search.findViewById(R.id.list_search_ringtone);
            // The first Back, with a query shown, clears it and returns to the trends without
            // finishing.
            search.onBackPressed();
            assertTrue(AppHost.runUntil(() -> list.getAdapter() instanceof SearchKeywordAdapter, 8000));
            assertEquals("", input(search).getText().toString());
            assertFalse(search.isFinishing());
            search.onBackPressed();
            assertTrue(search.isFinishing());
            // By the time the screen finishes, two ModelChangeTab events have been posted.
            assertEquals(2, subscriber.posted.size());
            // On a device Back then calls the activity's finish() (Robolectric's Back does not): the
            // result list's ad receivers go with the screen.
            search.finish();
            assertEquals(receivers, listReceivers());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** Takes ModelChangeTab posts as the main list's fragment does (EventBus 2 onEvent). */
    public static class TabListener {
        final List<ModelChangeTab> posted = new ArrayList<>();

        /**
         * EventBus 2 finds subscriber methods named onEvent by reflection, so the method and class
         * must be public.
         */
        public void onEvent(ModelChangeTab tab) {
            posted.add(tab);
        }
    }

    /** Receivers that result lists registered. */
    private static long listReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == RingtoneListAdapter.class).count();
    }

    /** Opens the search as the main screen's search button does, and waits for the trends. */
    private static Activity openSearch() throws Exception {
        Activity search = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
        RecyclerView list = search.findViewById(R.id.list_search_ringtone);
        assertTrue(AppHost.runUntil(() -> list.getAdapter() instanceof SearchKeywordAdapter
                && list.getAdapter().getItemCount() > 4, 8000));
        return search;
    }

    /** Waits until the result list holds n ringtones. */
    private static void awaitNames(Activity search, int n) throws Exception {
        // The poll's result is ignored; the assert below fails with the names found as its
        // message.
        AppHost.runUntil(() -> names(search).size() == n, 8000);
        assertEquals(names(search).toString(), n, names(search).size());
    }

    private static SearchAutoCompleteTextView input(Activity search) {
        return search.findViewById(R.id.input_search);
    }

    /** The ringtone names of the result list, ad rows left out. */
    private static List<String> names(Activity search) {
        List<String> names = new ArrayList<>();
        RecyclerView list = search.findViewById(R.id.list_search_ringtone);
        // While the trends adapter is shown the list holds no ringtones, so the result is empty.
        if (list.getAdapter() instanceof RingtoneListAdapter) {
            RingtoneListAdapter adapter = (RingtoneListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Rows with the id nativeAd are ads and are skipped.
                if (!"nativeAd".equals(adapter.getItemAt(i).id())) {
                    names.add(adapter.getItemAt(i).name());
                }
            }
        }
        return names;
    }

    /** The host's part: the window is shown and has focus, as on a device (drop-downs need both). */
    private static void showWindow(Activity activity) throws Exception {
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        // handleAppVisibility is a private method of ViewRootImpl, so it is looked up and opened
        // by reflection.
        Method visible = root.getClass().getDeclaredMethod("handleAppVisibility", boolean.class);
        visible.setAccessible(true);
        visible.invoke(root, true);
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the suggestion dropdown a person taps in. */
    private static ListView dropdown(AutoCompleteTextView input) throws Exception {
        // mPopup is AutoCompleteTextView's private popup; its list view holds the suggestion rows
        // while the popup shows.
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        return ((ListPopupWindow) popup.get(input)).getListView();
    }
}
