/*
 * Supplies the calendar's three pages: the month before, the month of the given calendar and the
 * month after, at positions 0, 1 and 2. Later month moves reach the pages through their setMonth,
 * not through this adapter.
 */
package jp.valrevio.workout.fragment.calendar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.Calendar;

//!< カレンダー画面（ViewPager）用アダプター
public class CalendarPageAdapter extends FragmentPagerAdapter {

    public static final int PAGE_LEFT = 0;
    public static final int PAGE_CENTER = 1;
    public static final int PAGE_RIGHT = 2;

    public static final int NUM_PAGE = 3;

    private Calendar currentCalendar;

    public CalendarPageAdapter(FragmentManager fm, Calendar calendar) {
        super(fm);
        // A clone, so later moves of the fragment's calendar do not change which months getItem
        // builds.
        currentCalendar = (Calendar)calendar.clone();
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags each fragment by this id, so a position maps to one kept
        // fragment that instantiateItem returns again.
        return position;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as changed on a data change.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        int year = currentCalendar.get(Calendar.YEAR);
        int month = currentCalendar.get(Calendar.MONTH);

        CalendarPageFragment fragment;

        switch (position) {
            case PAGE_LEFT:
                // Wraps the year: with January of year Y shown, the left page is December of Y-1.
                fragment = (month == Calendar.JANUARY) ?
                    CalendarPageFragment.newInstance(year - 1, Calendar.DECEMBER) :
                    CalendarPageFragment.newInstance(year, month - 1);
                break;
            case PAGE_RIGHT:
                fragment = (month == Calendar.DECEMBER) ?
                    CalendarPageFragment.newInstance(year + 1, Calendar.JANUARY) :
                    CalendarPageFragment.newInstance(year, month + 1);
                break;
            case PAGE_CENTER:
            default:
                fragment = CalendarPageFragment.newInstance(year, month);
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_PAGE;
    }
}
