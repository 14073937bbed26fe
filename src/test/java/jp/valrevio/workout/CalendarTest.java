/*
 * Checks the calendar screen end to end. The test reads the month the centre page shows and stores
 * four training records through DataManager, one of them in the previous month. It reopens the
 * calendar so the pages pick the records up. It then checks day marks, the record panel for tapped
 * days, month change by the arrows and by taps on outside days, the selection after a settled page
 * scroll, and the grid under a UK locale. Pages are found as ViewPager child fragments, and day
 * cells by the CalendarDateInfo tag each cell carries.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;

import jp.valrevio.workout.fragment.calendar.CalendarDateInfo;
import jp.valrevio.workout.fragment.calendar.CalendarFragment;
import jp.valrevio.workout.fragment.calendar.CalendarPageFragment;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;

/** The calendar's month pages mark days with records, a tapped day shows its record, the arrows change the month. */
public class CalendarTest extends AppTest {
    private static final String CAL = "CalendarFragment";

    @Test
    public void recordsOnMonthPagesAndMonthButtons() throws Exception {
        launch();
        finishTutorial();
        click(R.id.calendar_text);
        waitFor("the month pages", () -> centre() != null && centre().getView() != null);
        // the month the app shows as this month (month 0-based as DataManager takes it)
        String[] shown = text(centre(), R.id.calendar_month).split(" / ");
        // A header of "2025 / 03" gives year 2025 and month index 2.
        int year = Integer.parseInt(shown[0]);
        int month = Integer.parseInt(shown[1]) - 1;
        // January wraps: month index 0 of 2025 gives previous year 2024 and month 11.
        int prevYear = month == 0 ? year - 1 : year;
        int prevMonth = month == 0 ? 11 : month - 1;
        // The assertions below read these arguments as set index, level, parts, points, year,
        // month, day, hour and minute. Set index 2 shows as "3", and 14:05 shows as 2:05 PM.
        DataManager.sharedManager().addTrainingData(2, 1, 0, 45, year, month, 10, 14, 5);
        DataManager.sharedManager().addTrainingData(0, 3, 1, 120, prevYear, prevMonth, 20, 7, 30);
        // Days 12 and 13 cover the 12-hour edges: 12:40 shows as 12:40 PM and 0:15 shows as 12:15
        // AM.
        DataManager.sharedManager().addTrainingData(0, 0, 0, 20, year, month, 12, 12, 40);
        DataManager.sharedManager().addTrainingData(0, 0, 0, 20, year, month, 13, 0, 15);

        // Records added after the pages were built show only once the calendar is built again.
        reopen();
        // Day 11 has no record, so its mark is INVISIBLE rather than GONE.
        assertEquals(View.VISIBLE, day(10).findViewById(R.id.fire).getVisibility());
        assertEquals(View.INVISIBLE, day(11).findViewById(R.id.fire).getVisibility());
        day(10).performClick();
        idle();
        assertRecord("2:05 PM", "3", 1, 0, "45 pt");
        day(12).performClick();
        idle();
        assertEquals("12:40 PM", text(CAL, R.id.text_set_record_time));
        day(13).performClick();
        idle();
        assertEquals("12:15 AM", text(CAL, R.id.text_set_record_time));
        centre().getView().findViewById(R.id.btn_next).performClick();
        idle();
        // December wraps to January of the next year: month 11 gives (11+1)%12+1 = 1. Month index
        // 3 gives 5.
        assertEquals(String.format("%04d / %02d", month == 11 ? year + 1 : year, (month + 1) % 12 + 1), text(centre(), R.id.calendar_month));

        // each button press starts a page scroll that only drawn frames finish, so the calendar is opened afresh
        reopen();
        centre().getView().findViewById(R.id.btn_prev).performClick();
        idle();
        assertEquals(String.format("%04d / %02d", prevYear, prevMonth + 1), text(centre(), R.id.calendar_month));
        // The previous-month record on day 20 is marked on that month's page.
        assertEquals(View.VISIBLE, day(20).findViewById(R.id.fire).getVisibility());
        day(20).performClick();
        idle();
        assertRecord("7:30 AM", "1", 3, 1, "120 pt");

        // a tap on a next-month day and then on a previous-month day comes back to this month; after
        // a tap on another day there, a page scroll that settles on it selects today again
        reopen();
        CalendarFragment calendar = (CalendarFragment) fragment(CAL);
        // A next-month day and then a previous-month day cancel out, so the header must show this
        // month again.
        calendar.showData(new CalendarDateInfo(1, CalendarDateInfo.TYPE_NEXT));
        calendar.showData(new CalendarDateInfo(1, CalendarDateInfo.TYPE_PREV));
        assertEquals(String.format("%04d / %02d", year, month + 1), text(centre(), R.id.calendar_month));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Taps any day other than today: day 2, or day 3 when today is the 2nd.
        day(today == 2 ? 3 : 2).performClick();
        idle();
        // Reads the pager listener held in the calendar's onPageChanged field; calling it with
        // SCROLL_STATE_IDLE acts as the end of a page scroll.
        ViewPager.OnPageChangeListener settled = ReflectionHelpers.getField(calendar, "onPageChanged");
        settled.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // The blue_translucent background marks the selected cell.
        assertEquals(activity.getResources().getColor(R.color.blue_translucent), ((ColorDrawable) day(today).getBackground()).getColor());

        // a Monday-first locale keeps the Sunday-first grid: 30 days from a Saturday take six rows
        Locale.setDefault(Locale.UK);
        reopen();
        ((CalendarPageFragment) centre()).setMonth(2025, Calendar.NOVEMBER);
        ViewGroup weeks = (ViewGroup) centre().getView().findViewById(R.id.calendar_layout);
        assertEquals(View.VISIBLE, weeks.getChildAt(5).getVisibility());
        assertEquals(weeks.getChildAt(5), day(30).getParent());
    }

    /** Leaves the calendar for another screen and comes back, which builds it anew on this month. */
    private void reopen() throws Exception {
        click(R.id.settings_text);
        click(R.id.calendar_text);
        waitFor("the month pages", () -> centre() != null && centre().getView() != null);
    }

    private Fragment centre() {
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", and
        // position 1 is the centre page.
        return fragment(CAL).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.calendar_pager + ":1");
    }

    private String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    /** The centre page's cell of that day of its own month. */
    private View day(int date) {
        ViewGroup weeks = (ViewGroup) centre().getView().findViewById(R.id.calendar_layout);
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) weeks.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                CalendarDateInfo info = (CalendarDateInfo) week.getChildAt(d).getTag();
                // Cells of neighbouring months' days also carry a CalendarDateInfo but are not the
                // current month, so a date such as 30 shown in row 0 is skipped.
                if (info != null && info.isCurrentMonth() && info.getDate() == date) {
                    return week.getChildAt(d);
                }
            }
        }
        // Fails the test when no cell of this month carries that date.
        throw new AssertionError("no cell for day " + date);
    }

    /** The record panel: time, set count on the set bar, level on the level bar, parts and points. */
    private void assertRecord(String time, String sets, int level, int parts, String points) {
        ExercisesManager ex = ExercisesManager.sharedManager();
        assertEquals(time, text(CAL, R.id.text_set_record_time));
        assertEquals(sets, barLabel(R.id.layout_set_record_num));
        assertEquals(ex.levelName(level), barLabel(R.id.layout_set_record_level));
        assertEquals(ex.partsName(parts), text(CAL, R.id.text_set_record_parts));
        assertEquals(points, text(CAL, R.id.text_set_record_point));
    }

    private String barLabel(int id) {
        // The bar's first TextView child is its label; null is returned when the bar has none.
        ViewGroup bar = view(CAL, id);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof TextView) {
                return ((TextView) bar.getChildAt(i)).getText().toString();
            }
        }
        return null;
    }
}
