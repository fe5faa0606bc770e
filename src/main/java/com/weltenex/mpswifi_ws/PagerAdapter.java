/*
 * Maps each pager position to its page: 1 gets MenssagesFragment.getInstance(), 2 gets
 * AlarmsFragment.getInstance(), and any other position, 0 included, a new MainFragment, while
 * getCount keeps the pager to positions 0 to 2.
 */
package com.weltenex.mpswifi_ws;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The three pages in tab order: home, messages and alarms.
 */
public class PagerAdapter extends FragmentPagerAdapter {

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return MenssagesFragment.getInstance();
            case 2:
                return AlarmsFragment.getInstance();
            default:
                return new MainFragment();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
