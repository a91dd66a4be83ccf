/*
 * Feeds a view pager exactly three tabs, each an AdsBaseFragment made for one tab type: position 0
 * LISTRINGTONE, 1 FAVORITE, 2 MOREAPP.
 */
package com.nortalia.ringtone.forwhatsapp.list;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.nortalia.ringtone.forwhatsapp.AppUtils;
import com.nortalia.ringtone.forwhatsapp.fragment.AdsBaseFragment;

public class TabsPagerAdapter extends FragmentPagerAdapter {

    private String[] titles;

    public TabsPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes titles directly, so the array needs at least three entries.
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        AppUtils.TabType type;
        if (position == 2) {
            type = AppUtils.TabType.MOREAPP;
        } else if (position == 0) {
            type = AppUtils.TabType.LISTRINGTONE;
        } else if (position == 1) {
            type = AppUtils.TabType.FAVORITE;
        } else {
            // Positions outside 0 to 2 yield no fragment.
            return null;
        }

        return AdsBaseFragment.newInstance(type);
    }
}
