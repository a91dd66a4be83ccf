package com.nortalia.ringtone.forwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.nortalia.ringtone.forwhatsapp.list.RingtoneListAdapter;
import com.nortalia.ringtone.forwhatsapp.model.Ringtone;
import com.nortalia.ringtone.forwhatsapp.network.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The start-up sync against the stand-in server: the device's language is looked up as a country,
 * that country's default ringtones fill the Ringtones tab, and the config-driven lists are asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupServerTest {

    /**
     * Both paths can be set as system properties. The defaults are relative to the directory the
     * tests run in.
     */
    private static final File DATA = new File(System.getProperty("stub.server.data", "stubs/server-data"));
    private static final File LOG = new File(System.getProperty("stub.server.log", "target/stub-server.log"));

    private long logStart;

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        freshProcess();
        // The log file grows across tests, so only the text after this offset belongs to this
        // test.
        logStart = LOG.length();
    }

    /** Lets this test's background tasks end here, so none reports into the next test. */
    @After
    public void settle() throws Exception {
        AppHost.settle();
    }

    @Test
    public void ringtonesTabListsTheServerDefaultsOfTheDeviceCountry() throws Exception {
        // en-US: the server maps the language "en" to its country, whose ServerInfo entry is shown.
        String country = serverCountryOf(Locale.getDefault().getLanguage());
        // The expected names come from the data files rather than being written out here, so edits
        // to those files need no change in the test.
        List<String> expected = defaultNames(country);

        assertEquals(expected, startAndListRingtonesTab(expected));
        String log = serverLog();
        // The trailing comma after the country ends its value, so a country "US" does not also
        // match a line for "USA".
        for (String request : new String[]{" country {lang=" + Locale.getDefault().getLanguage() + "}",
                " default {country=" + country + ",", " latest {", " top {", " moreapps {"}) {
            assertTrue("server log lacks" + request + ":\n" + log, log.contains(request));
        }
    }

    @Test
    @Config(qualifiers = "sw")
    public void unknownLanguageFallsBackToTheOtherCountriesEntry() throws Exception {
        // The server knows no country for "sw" and the locale list has none: the "OT" entry is used.
        List<String> expected = defaultNames("OT");

        assertEquals(expected, startAndListRingtonesTab(expected));
        assertTrue(serverLog(), serverLog().contains(" default {country=OT,"));
    }

    /** Starts the app as a launcher does and returns the names the Ringtones tab lists. */
    private static List<String> startAndListRingtonesTab(List<String> awaited) throws Exception {
        Activity splash = AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.nortalia.ringtone.forwhatsapp", StartAcitivity.class.getName()));
        AppHost.runUntil(splash::isFinishing, 10000);
        AppCompatActivity main = (AppCompatActivity) AppHost.follow();
        List<List<String>> shown = new ArrayList<>();
        // Each round samples the list and puts the newest sample at index 0. If it never matches
        // within 30000, the last sample is returned, so assertEquals shows what was actually
        // listed.
        AppHost.runUntil(() -> {
            shown.add(0, ringtonesTab(main));
            return shown.get(0).equals(awaited);
        }, 30000);
        return shown.get(0);
    }

    private static List<String> ringtonesTab(AppCompatActivity main) {
        List<String> names = new ArrayList<>();
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // position 0 is the Ringtones tab.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        // Before the tab exists or its view is inflated, there is no list, and an empty list is
        // returned instead of failing.
        RecyclerView list = tab == null || tab.getView() == null ? null : tab.getView().findViewById(R.id.lv_ringtone);
        if (list != null && list.getAdapter() instanceof RingtoneListAdapter) {
            RingtoneListAdapter adapter = (RingtoneListAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // Only rows of view type 0 give a name here. Rows of other view types are skipped.
                if (adapter.getItemViewType(i) == 0) {
                    names.add(adapter.getItemAt(i).name());
                }
            }
        }
        return names;
    }

    /** The in-process caches a new process starts without (other tests may have filled them). */
    private static void freshProcess() {
        AppUtils.refreshAll();
        ApiClient.clearCaches();
    }

    private static String serverCountryOf(String language) throws Exception {
        // A language with no entry under "languages" gives null from get, so getAsString throws
        // NullPointerException.
        return json("countries.json").getAsJsonObject("languages").get(language).getAsString();
    }

    /** The names of the server's default ringtones for the country, in the entry's order. */
    private static List<String> defaultNames(String country) throws Exception {
        List<String> names = new ArrayList<>();
        JsonObject[] catalogue = new Gson().fromJson(Files.readString(new File(DATA, "catalogue.json").toPath()), JsonObject[].class);
        // Every entry for the country is used, in file order. An id missing from the catalogue
        // adds nothing, and an id listed twice in the catalogue adds its name twice.
        json("countries.json").getAsJsonArray("defaults").forEach(entry -> {
            if (country.equals(entry.getAsJsonObject().get("country").getAsString())) {
                entry.getAsJsonObject().getAsJsonArray("ringtones").forEach(id -> {
                    for (JsonObject tone : catalogue) {
                        if (tone.get("id").getAsString().equals(id.getAsString())) {
                            names.add(tone.get("name").getAsString());
                        }
                    }
                });
            }
        });
        return names;
    }

    private static JsonObject json(String name) throws Exception {
        return new Gson().fromJson(Files.readString(new File(DATA, name).toPath()), JsonObject.class);
    }

    private String serverLog() throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(LOG, "r")) {
            // This reads from the offset taken in setUp to the current end of the file.
            byte[] tail = new byte[(int) (file.length() - logStart)];
            file.seek(logStart);
            file.readFully(tail);
            return new String(tail, StandardCharsets.UTF_8);
        }
    }
}
