/*
 * Shared Robolectric scaffolding for the app's tests. A JUnit fixture starts StubServer before
 * each test and tears down the activity and the server after it. Helpers launch the app, drive the
 * main looper, find fragments by tag and views by id, click and read them, step through the
 * tutorial and the set-workout pickers, and read back stored files and alarms. Tests call launch()
 * first, because controller and activity stay null until then and most helpers dereference
 * activity. Waiting is done by polling the main looper against a condition.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.valrevio.workout.fragment.tutorial.TutorialPageFragment;

import server.StubServer;

/**
 * Base of the app's tests: the stand-in server runs for each test, and the app is started the way a
 * launcher starts it, through MainFragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Kept so that teardown and relaunch can drive the activity's lifecycle; each launch replaces
     * it.
     */
    protected ActivityController<MainFragmentActivity> controller;
    protected MainFragmentActivity activity;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void stopServer() {
        // Null when the test never launched the app.
        if (controller != null) {
            // The activity is taken through pause, stop and destroy before the server goes down.
            controller.pause().stop().destroy();
        }
        StubServer.stop();
    }

    /** Starts the app and waits until the splash screen has handed over to the next screen. */
    protected MainFragmentActivity launch() throws Exception {
        // setup() takes the activity through create, start, resume and becoming visible before
        // returning.
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        activity = controller.get();
        waitFor("the splash screen to move on",
                () -> fragment("SetWorkoutFragment") != null || alertShown(fragment("SplashFragment")));
        return activity;
    }

    /** Runs the main looper, letting background HTTP answers arrive, until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 20-second budget is wall-clock time. Each round runs 100 ms of main-looper time,
        // then checks the condition.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            // The real sleep gives HTTP worker threads time to finish and post their results to
            // the main looper for the next round.
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    protected void idle() {
        // Runs only tasks already due, without moving the looper clock; idleFor moves the clock,
        // so delayed posts and animation steps up to that time also run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Fragment fragment(String tag) {
        // Null when no fragment with that tag is attached to the activity.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected boolean alertShown(Fragment parent) {
        // A null parent counts as no alert.
        return parent != null && parent.getChildFragmentManager().findFragmentByTag("alert_dialog") != null;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        // A missing id gives a NullPointerException here. The idle() afterwards runs whatever the
        // click posted.
        view(id).performClick();
        idle();
    }

    /** Ends the running activity and starts the app again: a later boot, the app's files persist. */
    protected MainFragmentActivity relaunch() throws Exception {
        // Only the activity is destroyed; the app's files in the test sandbox remain for the next
        // launch.
        controller.pause().stop().destroy();
        return launch();
    }

    /** The requests queued in connections.dat, by connection id. */
    protected JSONObject queuedConnections() throws Exception {
        File file = activity.getFileStreamPath("connections.dat");
        // A missing file reads as an empty object; otherwise the file is parsed as UTF-8 JSON
        // text.
        return new JSONObject(file.exists()
                ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "{}");
    }

    /** Moves through the first-boot tutorial with its next buttons and presses its start button. */
    protected void finishTutorial() throws Exception {
        // Each poll clicks next once if it is shown, so the tutorial moves one page per round
        // until its start button is shown. isShown also requires every ancestor to be visible.
        waitFor("the tutorial's start button", () -> {
            if (view(R.id.btn_start) != null && view(R.id.btn_start).isShown()) {
                return true;
            }
            if (view(R.id.btn_next) != null && view(R.id.btn_next).isShown()) {
                view(R.id.btn_next).performClick();
            }
            return false;
        });
        click(R.id.btn_start);
        // The tutorial counts as finished once its fragment is no longer attached.
        waitFor("the set-workout screen", () -> fragment("TutorialFragment") == null);
    }

    /** Taps a choice row of set-workout, then the given row of its picker; returns the picker's row count. */
    protected int pick(int choiceRow, String picker, int row) {
        click(choiceRow);
        // The pickers are child fragments of SetWorkoutStartFragment, which is itself a child of
        // SetWorkoutFragment.
        Fragment start = fragment("SetWorkoutFragment").getChildFragmentManager()
                .findFragmentByTag("SetWorkoutStartFragment");
        ListView list = (ListView) start.getChildFragmentManager()
                .findFragmentByTag(picker).getView().findViewById(R.id.list_set_item);
        // A fresh row view is built from the adapter and passed to the listener, with the row as
        // both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        idle();
        assertNull("the picker closes", start.getChildFragmentManager().findFragmentByTag(picker));
        // The count is read after the picker has closed, through the adapter the list still holds.
        return list.getAdapter().getCount();
    }

    /** Clicks a view of the fragment. */
    protected void clickIn(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    /** The text of a TextView. */
    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Moves the first-boot tutorial on with its next buttons to the given page (2-6) and returns it. */
    protected Fragment tutorialPage(int page) throws Exception {
        waitFor("the tutorial", () -> fragment("TutorialFragment") != null);
        FragmentManager pages = fragment("TutorialFragment").getChildFragmentManager();
        // Counting starts at page 2 because page 1 moves on by itself. Each page must be resumed
        // before its next button is clicked. A page number below 2 or past the last page never
        // matches, so the loop ends in a waitFor timeout failure.
        for (int i = 2; ; i++) {
            String tag = TutorialPageFragment.getFragmentTag(i);
            waitFor(tag, () -> pages.findFragmentByTag(tag) != null && pages.findFragmentByTag(tag).isResumed());
            if (i == page) {
                return pages.findFragmentByTag(tag);
            }
            clickIn(pages.findFragmentByTag(tag), R.id.btn_next);
        }
    }

    /** Clicks a button (R.id.btn_positive / btn_negative) of the alert dialog the fragment shows. */
    protected void clickAlert(Fragment parent, int buttonId) {
        // The buttons live in the view of the alert_dialog child fragment, not in the parent's own
        // view.
        clickIn(parent.getChildFragmentManager().findFragmentByTag("alert_dialog"), buttonId);
    }

    /** A view of the fragment shown under the tag (ids such as detail_view also occur in the drawer). */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(String tag, int id) {
        // The cast is unchecked, so a wrong T fails only when the caller assigns the result.
        return (T) fragment(tag).getView().findViewById(id);
    }

    protected String text(String tag, int id) {
        return ((TextView) view(tag, id)).getText().toString();
    }

    /** The alarms the app has set (ShadowAlarmManager). */
    protected List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Lists only the alarms still scheduled in the shadow.
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms();
    }
}
