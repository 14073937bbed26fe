package jp.valrevio.workout;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.StubServer;

/**
 * Base of the job tests: the stand-in server runs for each test, and the app is started the way a
 * launcher starts it, through MainFragmentActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected ActivityController<MainFragmentActivity> controller;
    protected MainFragmentActivity activity;

    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void stopServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        StubServer.stop();
    }

    /** Starts the app and waits until the splash screen has handed over to the next screen. */
    protected MainFragmentActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        activity = controller.get();
        waitFor("the splash screen to move on",
                () -> fragment("SetWorkoutFragment") != null || alertShown(fragment("SplashFragment")));
        return activity;
    }

    /** Runs the main looper, letting background HTTP answers arrive, until the condition holds. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected boolean alertShown(Fragment parent) {
        return parent != null && parent.getChildFragmentManager().findFragmentByTag("alert_dialog") != null;
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    // ---- t-ads helpers ----

    /** Walks the first boot's tutorial (page 1 moves on by itself) and taps its start button. */
    protected void finishTutorial() throws Exception {
        waitFor("the tutorial", () -> fragment("TutorialFragment") != null);
        Fragment tutorial = fragment("TutorialFragment");
        for (int page = 1; page <= 6; page++) {
            String tag = jp.valrevio.workout.fragment.tutorial.TutorialPageFragment.getFragmentTag(page);
            waitFor("tutorial page " + page, () -> tutorial.getChildFragmentManager().findFragmentByTag(tag) != null);
            View pageView = tutorial.getChildFragmentManager().findFragmentByTag(tag).getView();
            if (page > 1) {
                pageView.findViewById(page < 6 ? R.id.btn_next : R.id.btn_start).performClick();
                idle();
            }
        }
        waitFor("the tutorial to close", () -> fragment("TutorialFragment") == null);
    }

    /** Closes the app and starts it again (a later boot: the app's files are kept). */
    protected MainFragmentActivity relaunch() throws Exception {
        controller.pause().stop().destroy();
        return launch();
    }
}
