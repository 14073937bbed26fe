/*
 * Runs training sessions on a clock that the test steps by hand. start() presses start, takes the
 * 100 ms TimerTask out of the fragment's Timer by reflection, stops that Timer and puts a
 * TakenTimer in its place, so the app's later cancel() is recorded. steps() then runs the task
 * once per step, updates CountDownView three times and idles 100 ms, until a condition holds.
 * Titles, state text, break labels, sounds counted on the shadowed SoundPool and the dials'
 * geometry are checked along the way.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.media.SoundPool;
import android.support.v4.app.Fragment;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import jp.valrevio.workout.fragment.workout.training.CircleView;
import jp.valrevio.workout.fragment.workout.training.CountDownView;
import jp.valrevio.workout.fragment.workout.training.TrainingFragment;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.SoundManager;

/**
 * A training session, and the rules of its clock. The test runs the clock itself: it takes
 * the fragment's 100 ms timer task over and calls the count-down view's per-frame update.
 */
public class TrainingTest extends AppTest {
    /**
     * Set by openTraining(); start() and the helpers reach the fragment's timer and views through
     * it.
     */
    private TrainingFragment training;
    /**
     * The exercise ids from the fragment's "exercises" argument, in session order; exercise(i)
     * names the i-th one.
     */
    private List<Integer> menu;
    /**
     * Stands in the fragment's timer field after start(); its cancelled flag tells whether the app
     * has stopped the clock.
     */
    private TakenTimer timer;
    /**
     * The fragment's task taken from the Timer queue; steps() runs it directly.
     */
    private TimerTask tick;

    @Test
    public void oneSetSessionCountsDownTrainsBreaksAndFinishes() throws Exception {
        openTraining();
        assertEquals("SET 1/1", text(R.id.text_max_set));

        start();
        // The 3-2-1 count-down ends in the GO state; after that the first exercise's name becomes
        // the title.
        steps(() -> state().equals(string(R.string.go)), 70);
        steps(() -> title().equals(exercise(0)), 15);
        playedOnce(R.raw.voice_count_3, R.raw.voice_count_2, R.raw.voice_count_1, R.raw.whistle_start);
        assertEquals("", state());
        assertTrue(((AnimationDrawable) ((ImageView) view(R.id.image_character)).getDrawable()).isRunning());

        // 150 steps of 100 ms are 15 s, so the label shows 15 halfway through a 30 s exercise.
        assertEquals(150, steps(() -> text(R.id.text_set_break_time).equals("15"), 200));
        Object bar = view(R.id.timerbarview);
        // 6 × 30 × 10 = 1800: six 30 s exercises at ten 100 ms ticks a second.
        assertEquals("bar frames of the whole session", 6 * 30 * 10f, field(bar, "towardTime"));
        assertEquals(true, field(bar, "isTraining"));
        playedOnce(R.raw.voice_last_15_sec_1);
        click(R.id.imagebtn_start_training);
        // The pause cancel lands on the TakenTimer; start() is called again to take over the new
        // timer.
        assertTrue("pause stops the clock", timer.cancelled);
        assertEquals(string(R.string.pause), state());
        start();
        // Muting before the first exercise ends leaves its finish whistle unplayed, so the later
        // count of five covers only exercises 2 to 6.
        click(R.id.imagebtn_sound);
        steps(() -> title().equals(string(R.string.title_break_time)), 200);
        assertEquals("muted", 0, played(R.raw.whistle_finish));
        // 20 is the default break length in seconds.
        assertEquals("20", text(R.id.text_set_break_time));
        assertEquals(string(R.string.breaktime), state());
        assertEquals(exercise(1), text(R.id.text_exercise_name));
        assertEquals(false, field(bar, "isTraining"));
        click(R.id.imagebtn_sound);

        steps(() -> title().equals(exercise(1)), 250);
        // 5 × 300 + 4 × 250 bounds the five remaining 300-step exercises plus four breaks of at
        // most 250 steps each.
        steps(() -> title().equals(string(R.string.title_fininsh)), 5 * 300 + 4 * 250);
        assertEquals(string(R.string.finish), state());
        assertEquals(5, played(R.raw.whistle_finish));
        playedOnce(R.raw.voice_half_1, R.raw.voice_last_1, R.raw.voice_finish_1, R.raw.bgm_finish_1);
        // The finish screen appears only after a delay, so 2000 ms of looper time pass first.
        idleFor(2000);
        assertTrue(fragment("WorkoutFinishFragment").isResumed());
    }

    @Test
    public void helpOpensAndBackAsksToCancel() throws Exception {
        openTraining();
        start();
        steps(() -> title().equals(exercise(0)), 70);

        click(R.id.imagebtn_help);
        waitFor("the help screen", () -> fragment("HelpFragment") != null && fragment("HelpFragment").isResumed());
        assertTrue("help stops the clock", timer.cancelled);
        activity.onBackPressed();
        // Coming back from help leaves the clock paused on the same exercise.
        waitFor("training again", () -> training.isResumed());
        assertEquals(exercise(0), text(R.id.text_exercise_name));
        assertEquals(string(R.string.pause), state());

        // The second back press, on training, opens the cancel dialog instead of leaving.
        activity.onBackPressed();
        idle();
        Fragment alert = training.getChildFragmentManager().findFragmentByTag("alert_dialog");
        assertNotNull("the cancel dialog", alert);
        clickIn(alert, R.id.btn_positive);
        waitFor("set-workout again", () -> fragment("SetWorkoutFragment").isResumed());
        // After training is cancelled, the navigation drawer must be enabled again.
        assertTrue(activity.navigationDrawerEnabled());
    }

    /** Two sets (set index 1) with the 5 s minimum break from the settings. */
    @Test
    public void clockCountsSetsExercisesAndBreaks() throws Exception {
        launch();
        finishTutorial();
        // 5 is the break picker's minimum; it is set before training opens so that the session
        // uses it.
        DataManager.sharedManager().setBreakTime(5);
        // Set index 1 gives two sets, as the "SET n/2" label shows.
        pick(R.id.layout_set_num, "set", 1);
        openTraining();
        start();
        steps(() -> title().equals(exercise(0)), 70);

        String breakTitle = string(R.string.title_break_time);
        for (int set = 1; set <= 2; set++) {
            for (int i = 0; i < 6; i++) {
                assertEquals("SET " + set + "/2", text(R.id.text_max_set));
                String name = exercise(i);
                assertEquals(name, title());
                // The steps counted until the title changes give the length of that exercise.
                int steps = steps(() -> !title().equals(name), 400);
                // 30 s; the set's last exercise passes through the next-set state (one tick), and
                // the workout's end takes one more.
                assertEquals(i < 5 ? 300 : set == 1 ? 301 : 302, steps);
                // The last exercise of the last set has no break after it.
                if (set == 2 && i == 5) {
                    break;
                }
                assertEquals(breakTitle, title());
                // The empty state text shows that the 5 s break runs from its first tick, with no
                // state on screen.
                assertEquals("5 s break counts down at once", "", state());
                List<String> shown = new ArrayList<>(Arrays.asList(text(R.id.text_set_break_time)));
                // The lambda records each new label value once, so the list shows the order of the
                // values, not how long each one lasted.
                steps(() -> {
                    if (!shown.get(shown.size() - 1).equals(text(R.id.text_set_break_time))) {
                        shown.add(text(R.id.text_set_break_time));
                    }
                    return !title().equals(breakTitle);
                }, 100);
                // The break counts from 5 down to 0, then the label resets to 30 for the next
                // exercise.
                assertEquals(Arrays.asList("5", "4", "3", "2", "1", "0", "30"), shown);
            }
        }
        assertEquals(string(R.string.title_fininsh), title());
        assertTrue("the end stops the clock", timer.cancelled);
        idleFor(2000);
        // The finish screen receives set index 1, the value picked above, not the set count 2.
        assertEquals(1, fragment("WorkoutFinishFragment").getArguments().getInt("set"));
    }

    /** The set dial and the count-down dial: their geometry follows size and set count, their thread starts once. */
    @Test
    public void dialsFollowTheirSizeAndSetCountAndStartTheirThreadOnce() throws Exception {
        openTraining();
        CircleView sets = (CircleView) view(R.id.circleview_set_num);
        // In a 100 × 160 view, the ring's rect must be centered at half the height, 80.
        sets.layout(0, 0, 100, 160);
        assertEquals("the ring's fill is centred in a tall view", 80f, ((RectF) field(sets, "arcRect")).centerY(), 0.01f);
        // After setMaxSet(4) and four increments, drawing must give oneSector 360 / 5 = 72
        // degrees.
        sets.setMaxSet(4);
        for (int i = 0; i < 4; i++) {
            sets.incrementSet();
        }
        sets.draw(new Canvas(Bitmap.createBitmap(100, 160, Bitmap.Config.ARGB_8888)));
        assertEquals(360f / 5, (float) field(sets, "oneSector"), 0.01f);

        CountDownView dial = (CountDownView) view(R.id.count_down_view);
        SurfaceHolder holder = dial.getHolder();
        // The surface callbacks are delivered in platform order; surfaceChanged comes twice with
        // the same size, the case where the drawing thread must not start again.
        dial.surfaceCreated(holder);
        dial.surfaceChanged(holder, PixelFormat.TRANSPARENT, 100, 100);
        dial.surfaceChanged(holder, PixelFormat.TRANSPARENT, 100, 100);
        dial.surfaceDestroyed(holder);
    }

    /** Starts from set-workout's start button; the first boot's tutorial is passed if it is up. */
    private void openTraining() throws Exception {
        // activity is null until launch(); clockCountsSetsExercisesAndBreaks launches earlier to
        // set the break time, so it skips this step.
        if (activity == null) {
            launch();
            finishTutorial();
        }
        click(R.id.imagebtn_start_training);
        waitFor("the training screen", () -> fragment("TrainingFragment") != null && fragment("TrainingFragment").isResumed());
        training = (TrainingFragment) fragment("TrainingFragment");
        menu = training.getArguments().getIntegerArrayList("exercises");
        assertEquals(string(R.string.title_start), title());
    }

    /** Presses the training's start button, which starts the clock, and takes the clock over. */
    private void start() throws Exception {
        view(R.id.imagebtn_start_training).performClick();
        // The Timer's queue is a heap that starts at index 1, so element 1 is the next task due.
        Timer started = (Timer) field(training, "timer");
        tick = ((TimerTask[]) field(field(started, "queue"), "queue"))[1];
        // Cancelling the Timer and joining its thread ensures the original task no longer runs by
        // itself, so every tick comes from steps().
        started.cancel();
        ((Thread) field(started, "thread")).join();
        // With the TakenTimer in the field, a later timer.cancel() by the app sets cancelled
        // instead of going to the stopped Timer.
        declared(training, "timer").set(training, timer = new TakenTimer());
        idle();
    }

    /** Runs 100 ms steps until the condition holds; returns how many it took. */
    private int steps(Callable<Boolean> until, int max) throws Exception {
        for (int n = 1; n <= max; n++) {
            // Once the app cancels the clock, ticks stop as they would in real use, but the dial
            // updates and looper time still advance.
            if (!timer.cancelled) {
                tick.run();
                idle();
            }
            // Each step also advances the count-down view by three frames, idling after each one.
            for (int i = 0; i < 3; i++) {
                ((CountDownView) view(R.id.count_down_view)).update();
                idle();
            }
            // Advancing looper time by 100 ms keeps the app's delayed posts due in step with the
            // ticks.
            idleFor(100);
            if (until.call()) {
                return n;
            }
        }
        // max bounds each wait, so a clock that never reaches the condition fails instead of
        // hanging.
        throw new AssertionError("not reached in " + max + " steps");
    }

    /** Takes the place of the fragment's timer once its task is taken over; records the app's cancel. */
    private static class TakenTimer extends Timer {
        boolean cancelled;

        TakenTimer() {
            // super(true) makes the Timer's thread a daemon, so it does not keep the JVM running.
            super(true);
        }

        @Override
        public void cancel() {
            cancelled = true;
            // super.cancel() is still called so that this Timer's own thread ends.
            super.cancel();
        }
    }

    private String string(int id) {
        return activity.getString(id);
    }

    private String exercise(int index) {
        return ExercisesManager.sharedManager().exerciseName(menu.get(index));
    }

    private String title() {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
    }

    private String state() {
        // A hidden state view reads as "", so the tests compare against the empty string to mean
        // no state.
        return view(R.id.training_state_text).isShown() ? text(R.id.training_state_text) : "";
    }

    private int played(int sound) throws Exception {
        SoundPool pool = (SoundPool) field(SoundManager.sharedManager(), "soundPool");
        // Counts playbacks of one raw resource on SoundManager's SoundPool through Robolectric's
        // shadow.
        return shadowOf(pool).getResourcePlaybacks(sound).size();
    }

    private void playedOnce(int... sounds) throws Exception {
        for (int sound : sounds) {
            // The entry name is the failure message, so a failure names the sound that was not
            // played exactly once.
            assertEquals(activity.getResources().getResourceEntryName(sound), 1, played(sound));
        }
    }

    private static Field declared(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the field must be declared
        // there and not in a superclass.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object field(Object owner, String name) throws Exception {
        return declared(owner, name).get(owner);
    }
}
