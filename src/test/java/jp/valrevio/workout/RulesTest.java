/*
 * Covers two rules the screens depend on. The first test sets one setting of each JSON value kind
 * through DataManager, writes the config and a training record, destroys the activity and launches
 * again, then reads every value back, so any value whose type changes on the way through the file
 * fails. The second test drives the reminder screen's hour, minute and AM/PM wheels outside Japan.
 * It checks how 12 AM and 12 PM are stored, shown and read back, then turns every weekday off.
 */
package jp.valrevio.workout;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ToggleButton;

import net.simonvt.numberpicker.NumberPicker;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ReminderManager;

/**
 * Rules the screens rest on: Config's JSON round trip through DataManager's files, and the reminder
 * time and weekday rules of the reminder screen.
 */
public class RulesTest extends AppTest {
    /**
     * Tag under which view() finds the reminder screen's wheels.
     */
    private static final String R_SCREEN = "reminderFragment";

    @Test
    public void savedSettingsAndRecordsSurviveRestartWithTheirTypes() throws Exception {
        launch();
        finishTutorial();
        DataManager dm = DataManager.sharedManager();
        dm.setBreakTime(7);                            // int
        dm.setIsMute(true);                            // boolean
        dm.setShowReviewTime(true);                    // long (now + 2 days)
        dm.addDidBuyProductId("workout_upgrade");      // list
        dm.addDeclineInfoUrls("http://127.0.0.1:18080/notice");
        dm.setRemindWeekdays(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY)); // nested map of booleans
        // writeConfig() is called before the teardown so the settings above are in the config file
        // when the next launch reads it.
        dm.writeConfig();
        // 2020-02-29 is a real leap day, so the date is valid; hour 6 and minute 7 come back below
        // as the zero-padded "06:07".
        dm.addTrainingData(3, 2, 1, 77, 2020, Calendar.FEBRUARY, 29, 6, 7); // nested maps, written at once
        // The activity is torn down so that the second launch starts from the saved state;
        // isFirstBoot() being false afterwards shows the finished tutorial was saved too.
        controller.pause().stop().destroy();

        launch();
        dm = DataManager.sharedManager();
        assertFalse(dm.isFirstBoot());
        assertEquals(7, dm.breakTime());
        assertTrue(dm.isMute());
        assertTrue(dm.isShowReview());
        assertTrue(dm.didBuy("workout_upgrade"));
        assertTrue(dm.isDeclineInfoUrl("http://127.0.0.1:18080/notice"));
        assertEquals(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY), dm.reminderWeekdays());
        assertEquals(1, dm.trainingCount());
        Map<String, Object> record = dm.trainingData(2020, Calendar.FEBRUARY, 29);
        assertEquals("06:07", record.get("time"));
        // The record's numbers come back in the order they were passed: set 3, level 2, parts 1,
        // points 77.
        assertEquals(Arrays.asList(3, 2, 1, 77), Arrays.asList(record.get("set"), record.get("level"), record.get("parts"), record.get("points")));
    }

    @Test
    public void reminderTimeAmPmAndNoWeekday() throws Exception {
        launch();
        finishTutorial();
        click(R.id.settings_text);
        // outside Japan the stored 21:00 shows as 9 pm: hour index = hour - 13
        click(R.id.layout_set_reminder);
        // Wheel positions 8, 0, 1 mean the hour wheel's 9, minute 0, and PM.
        assertPicked(8, 0, 1);
        // "12" pm stores noon and "12" am midnight; the label and the wheels read them back as chosen
        pick(11, 15, 1);
        assertEquals("12:15", ReminderManager.sharedManager().reminderTime());
        // The label holds the time, then three spaces, then the weekdays; the split keeps only the
        // time.
        assertEquals("12:15 PM", text("SettingFragment", R.id.text_set_reminder).split("   ")[0]);
        click(R.id.layout_set_reminder);
        assertPicked(11, 15, 1);
        // The same hour position with AM (0) must store 00:05, so 12 AM maps to hour zero.
        pick(11, 5, 0);
        assertEquals("00:05", ReminderManager.sharedManager().reminderTime());
        assertEquals("12:05 AM", text("SettingFragment", R.id.text_set_reminder).split("   ")[0]);
        click(R.id.layout_set_reminder);
        assertPicked(11, 5, 0);

        // no weekday chosen: reminders go off and every alarm is cancelled
        for (int day : new int[]{R.id.layout_sunday, R.id.layout_monday, R.id.layout_tuesday, R.id.layout_wednesday,
                R.id.layout_thursday, R.id.layout_friday, R.id.layout_saturday}) {
            // All seven days start on from the tutorial defaults, so one click on each turns every
            // one off.
            click(day);
        }
        // The weekday choice is applied when the screen is left with back.
        activity.onBackPressed();
        idle();
        assertFalse(ReminderManager.sharedManager().isRemind());
        // With no weekday left, the reminder is off and not even one alarm remains.
        assertEquals(0, alarms().size());
        assertFalse(((ToggleButton) view("SettingFragment", R.id.togglebtn_reminder)).isChecked());
        assertEquals(View.GONE, view("SettingFragment", R.id.layout_set_reminder).getVisibility());
    }

    /** Turns the reminder screen's wheels and leaves it with back. */
    private void pick(int hourIndex, int minute, int amPm) {
        ((NumberPicker) view(R_SCREEN, R.id.number_picker_hour)).setValue(hourIndex);
        ((NumberPicker) view(R_SCREEN, R.id.number_picker_minute)).setValue(minute);
        ((NumberPicker) view(R_SCREEN, R.id.number_picker_am_pm)).setValue(amPm);
        // The wheels are set before back, because leaving the screen is what saves them.
        activity.onBackPressed();
        idle();
    }

    /**
     * Reads the three wheels after the screen reopens, to check that they show the stored time.
     */
    private void assertPicked(int hourIndex, int minute, int amPm) {
        assertEquals(hourIndex, ((NumberPicker) view(R_SCREEN, R.id.number_picker_hour)).getValue());
        assertEquals(minute, ((NumberPicker) view(R_SCREEN, R.id.number_picker_minute)).getValue());
        assertEquals(amPm, ((NumberPicker) view(R_SCREEN, R.id.number_picker_am_pm)).getValue());
    }
}
