/*
 * Adds a training record dated now, relaunches, and checks that set-workout shows
 * SetWorkoutEndFragment as its child, with that record's set, level and parts names. From there it
 * shares the result through a chooser, opens the calendar through detail check and comes back. It
 * then restarts through the options menu and its confirm dialog. Afterwards the start child
 * replaces the result and the restart item is gone from the menu.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.Window;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Calendar;

import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;

/** Set-workout shows today's result when today has a record: share, detail check, restart. */
public class TodayResultTest extends AppTest {

    @Test
    public void todaysRecordShowsTheResultWithShareDetailAndRestart() throws Exception {
        launch();
        finishTutorial();
        Calendar now = Calendar.getInstance();
        // The current date and time make this today's record; set 2, level 1 and parts 0 are
        // checked below by their names.
        DataManager.sharedManager().addTrainingData(2, 1, 0, 100, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
                now.get(Calendar.DATE), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        controller.pause().stop().destroy();
        launch();
        ExercisesManager exercises = ExercisesManager.sharedManager();
        // The child must be resumed as well as present, so the wait does not pass while the child
        // is still being attached.
        waitFor("today's result", () -> child("SetWorkoutEndFragment") != null && child("SetWorkoutEndFragment").isResumed());
        assertEquals(exercises.setName(2), text(R.id.text_set_num_mode));
        assertEquals(exercises.levelName(1), text(R.id.text_set_level_mode));
        assertEquals(exercises.partsName(0), text(R.id.text_set_parts_mode));

        click(R.id.btn_share);
        // A one-element array lets the lambda keep the intent it polled, since a lambda can only
        // capture effectively final locals.
        Intent[] chooser = new Intent[1];
        waitFor("the share chooser", () -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // startsWith allows extra text after the formatted share message; only that prefix is
        // checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_message,
                exercises.setName(2), exercises.levelName(1), exercises.partsName(0))));

        click(R.id.btn_detal_check);
        waitFor("the calendar", () -> fragment("CalendarFragment") != null && fragment("CalendarFragment").isResumed());
        click(R.id.workout_text);
        waitFor("today's result again", () -> child("SetWorkoutEndFragment") != null && child("SetWorkoutEndFragment").isResumed());

        assertNotNull(optionsMenu().findItem(R.id.option_menu_restart));
        // Selecting the menu item is done by calling onMenuItemSelected with a RoboMenuItem of
        // that id, as a tap would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.option_menu_restart));
        idle();
        // The restart asks for confirmation first; the positive button confirms it.
        clickIn(fragment("SetWorkoutFragment").getChildFragmentManager().findFragmentByTag("alert_dialog"), R.id.btn_positive);
        waitFor("the start screen", () -> child("SetWorkoutStartFragment") != null && child("SetWorkoutStartFragment").isResumed());
        assertNull(child("SetWorkoutEndFragment"));
        assertNull(optionsMenu().findItem(R.id.option_menu_restart));
    }

    private Fragment child(String tag) {
        Fragment setWorkout = fragment("SetWorkoutFragment");
        // Returns null when set-workout is absent, so waits can poll across screen changes without
        // throwing.
        return setWorkout == null ? null : setWorkout.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The options menu as the activity builds it now. */
    private Menu optionsMenu() {
        // A new RoboMenu on each call makes the menu reflect the activity's current state, not an
        // earlier build.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }
}
