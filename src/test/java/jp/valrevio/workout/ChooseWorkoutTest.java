/*
 * Drives the three set-workout pickers through pick(), comparing each picker's row count and the
 * resulting label with ExercisesManager's names. It then checks that a level needing the upgrade
 * opens the upgrade popup and leaves the level as it was. It also checks that the sound button
 * toggles and stores mute in config.dat, and that help opens.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import org.junit.Test;

import java.nio.file.Files;

import jp.valrevio.workout.utils.ExercisesManager;

/** Choosing a workout on set-workout: set, level and parts pickers, sound toggle, help. */
public class ChooseWorkoutTest extends AppTest {

    @Test
    public void pickersChangeTheChoiceSoundTogglesAndHelpOpens() throws Exception {
        launch();
        finishTutorial();
        ExercisesManager exercises = ExercisesManager.sharedManager();

        // Row 9 is the last of the set picker's 10 rows.
        assertEquals(10, pick(R.id.layout_set_num, "set", 9));
        assertEquals(exercises.setName(9), text(R.id.text_set_num_mode));
        assertEquals(4, pick(R.id.layout_set_level, "level", 2));
        assertEquals(exercises.levelName(2), text(R.id.text_set_level_mode));
        assertEquals(3, pick(R.id.layout_set_parts, "parts", 0));
        assertEquals(exercises.partsName(0), text(R.id.text_set_parts_mode));

        // Row 3 is the fourth level; the label must still show row 2 afterwards.
        pick(R.id.layout_set_level, "level", 3);
        assertNotNull("level 4 needs the upgrade", setWorkout().getChildFragmentManager().findFragmentByTag("upgrade_popup"));
        assertEquals(exercises.levelName(2), text(R.id.text_set_level_mode));

        assertTrue(view(R.id.imagebtn_sound).isSelected());
        click(R.id.imagebtn_sound);
        assertFalse(view(R.id.imagebtn_sound).isSelected());
        // The check is a plain substring match on the JSON text of config.dat in the app's files
        // folder.
        String config = new String(Files.readAllBytes(activity.getFileStreamPath("config.dat").toPath()), "UTF-8");
        assertTrue(config, config.contains("\"mute\":true"));

        click(R.id.imagebtn_help);
        waitFor("the help screen", () -> fragment("HelpFragment") != null && fragment("HelpFragment").isResumed());
    }

    private Fragment setWorkout() {
        return fragment("SetWorkoutFragment");
    }
}
