/*
 * Checks under Robolectric that a launcher-style start of StartAcitivity ends that activity and
 * leads to MainActivity, whose tab layout must hold three tabs with the ringtone title on the
 * first.
 */
package com.nortalia.ringtone.forwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts as a launcher starts it: the splash hands on to the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.boot();
    }

    @Test
    public void splashOpensMainScreenWithThreeTabs() throws Exception {
        Activity splash = AppHost.launch(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.nortalia.ringtone.forwhatsapp",
                        StartAcitivity.class.getName()));
        // The splash must be finishing before follow() asks for the next activity; the test fails
        // here if runUntil returns false within its 10000 limit.
        assertTrue(AppHost.runUntil(splash::isFinishing, 10000));
        Activity main = AppHost.follow();
        assertTrue(main instanceof MainActivity);
        TabLayout tabs = main.findViewById(R.id.tablayout);
        assertEquals(3, tabs.getTabCount());
        // Tab.getText() gives a CharSequence, so toString() is needed for assertEquals to compare
        // text, not object identity.
        assertEquals(main.getString(R.string.title_ringtone), tabs.getTabAt(0).getText().toString());
    }
}
