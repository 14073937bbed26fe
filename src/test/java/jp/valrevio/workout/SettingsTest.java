/*
 * Walks through the settings screen outside Japan, and under the ja-rJP locale in a second test.
 * Each control is checked against both the label it updates and config.dat, which saved() parses
 * as JSON after each change. Break time goes through a NumberPicker popup found by its tag. The
 * sound and reminder switches change the mute flag and the alarm count, and reminder screen
 * changes apply on back. The Japan test covers the paths only that locale takes: the official
 * twitter link and the 24-hour reminder wheels.
 */
package jp.valrevio.workout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.simonvt.numberpicker.NumberPicker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import jp.valrevio.workout.utils.SoundManager;

/** Settings (break time, sound, reminder switch and screen, help, app version, official twitter), without Facebook. */
public class SettingsTest extends AppTest {
    private static final String S = "SettingFragment";

    @Test
    public void settingsChangeAndSave() throws Exception {
        launch();
        finishTutorial();
        click(R.id.settings_text);
        assertEquals("1.0", text(S, R.id.text_app_version));

        // break time: the 5-30 s picker saves, and the label follows
        assertEquals("20 sec", text(S, R.id.text_set_breaktime));
        click(R.id.layout_breaktime);
        DialogFragment popup = (DialogFragment) fragment(S).getChildFragmentManager().findFragmentByTag("break_time");
        NumberPicker picker = (NumberPicker) popup.getView().findViewById(R.id.number_picker);
        assertEquals(5, picker.getMinValue());
        assertEquals(30, picker.getMaxValue());
        assertEquals(20, picker.getValue());
        int digits = ((TextView) picker.findViewById(R.id.np__numberpicker_input)).getCurrentTextColor();
        // The digit color's three channels must sum below 384 (3 × 128), so the digits are dark
        // enough to read on the white box.
        assertTrue("numbers readable on the white box", Color.red(digits) + Color.green(digits) + Color.blue(digits) < 384);
        picker.setValue(12);
        // Only the set button stores the value; it also dismisses the popup, which the null lookup
        // below checks.
        popup.getView().findViewById(R.id.btn_set_number_picker).performClick();
        idle();
        assertEquals("12 sec", text(S, R.id.text_set_breaktime));
        assertEquals(12, saved().getInt("break_time"));
        assertNull(fragment(S).getChildFragmentManager().findFragmentByTag("break_time"));

        // sound: the switch and its row both toggle mute
        ToggleButton sound = view(S, R.id.togglebtn_sound);
        assertTrue(sound.isChecked());
        // Checked means sound on, so this click mutes; the row click that follows flips it back,
        // so the switch and the row share one state.
        click(R.id.togglebtn_sound);
        assertTrue(SoundManager.sharedManager().isMute());
        assertTrue(saved().getBoolean("mute"));
        click(R.id.layout_sound);
        assertTrue(sound.isChecked());
        assertFalse(saved().getBoolean("mute"));

        // reminder switch: off cancels the seven alarms and hides the time row, on sets them again
        assertEquals(7, alarms().size());
        click(R.id.togglebtn_reminder);
        assertEquals(0, alarms().size());
        assertFalse(saved().getBoolean("remind"));
        assertEquals(View.GONE, view(S, R.id.layout_set_reminder).getVisibility());
        click(R.id.layout_reminder);
        assertEquals(7, alarms().size());
        // Turning the reminder back on restores 21:00 and all seven days.
        assertEquals("9:00 PM   Sun, Mon, Tue, Wed, Thu, Fri, Sat", text(S, R.id.text_set_reminder));

        // reminder screen: Sunday off and minute 30, saved on back
        click(R.id.layout_set_reminder);
        click(R.id.layout_sunday);
        // Outside Japan the AM/PM wheel is shown, unlike in the ja-rJP test below.
        assertEquals(View.VISIBLE, view("reminderFragment", R.id.number_picker_am_pm).getVisibility());
        ((NumberPicker) view("reminderFragment", R.id.number_picker_minute)).setValue(30);
        activity.onBackPressed();
        idle();
        // Minute 30 with the stored hour 21 is saved in 24-hour form as "21:30", while the label
        // shows 9:30 PM; without Sunday, six alarms remain.
        assertEquals("9:30 PM   Mon, Tue, Wed, Thu, Fri, Sat", text(S, R.id.text_set_reminder));
        assertEquals("21:30", saved().getString("remind_time"));
        assertEquals(6, alarms().size());

        // the twitter row answers only in the Japan locale; help and inquiry opens help
        click(R.id.layout_official_twitter);
        // In this locale the twitter row starts no activity, so the next started activity is null.
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(R.id.layout_help_and_inquiry);
        assertNotNull(fragment("HelpFragment"));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void japanOpensOfficialTwitterAndSetsRemindersOnA24HourClock() throws Exception {
        // Confirms that the qualifier set the default locale before launch; the rest of the test
        // depends on it.
        assertEquals("ja", Locale.getDefault().getLanguage());
        launch();
        finishTutorial();
        click(R.id.settings_text);
        click(R.id.layout_official_twitter);
        Intent twitter = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, twitter.getAction());
        assertEquals(activity.getString(R.string.zero_app_twitter_url), twitter.getDataString());

        // the reminder screen has only the hour (0-23) and minute pickers
        click(R.id.layout_set_reminder);
        // A maximum of 23 means the hour wheel shows the hours 0 to 23 directly, with no AM/PM
        // wheel.
        assertEquals(23, ((NumberPicker) view("reminderFragment", R.id.number_picker_hour)).getMaxValue());
        assertEquals(View.GONE, view("reminderFragment", R.id.number_picker_am_pm).getVisibility());
    }

    /** config.dat as DataManager wrote it. */
    private JSONObject saved() throws Exception {
        // The file is read afresh on each call, so every assertion sees what was last written; the
        // stream is closed by try-with-resources.
        try (FileInputStream in = activity.openFileInput("config.dat")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
