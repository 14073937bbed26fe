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

    // ---- t-screens helpers ----

    /** First boot as a user goes through it: the tutorial's pages to its start button, then the app. */
    protected void enterApp() throws Exception {
        launch();
        for (int page = 2; page <= 6; page++) {
            final String tag = jp.valrevio.workout.fragment.tutorial.TutorialPageFragment.getFragmentTag(page);
            waitFor("tutorial page " + tag, () -> fragment("TutorialFragment") != null
                    && fragment("TutorialFragment").getChildFragmentManager().findFragmentByTag(tag) != null);
            View pageView = fragment("TutorialFragment").getChildFragmentManager().findFragmentByTag(tag).getView();
            pageView.findViewById(page < 6 ? R.id.btn_next : R.id.btn_start).performClick();
        }
        waitFor("the tutorial to close", () -> fragment("TutorialFragment") == null);
    }

    /** A view of the fragment shown under the tag (ids such as detail_view also occur in the drawer). */
    @SuppressWarnings("unchecked")
    protected <T extends View> T view(String tag, int id) {
        return (T) fragment(tag).getView().findViewById(id);
    }

    protected String text(String tag, int id) {
        return ((android.widget.TextView) view(tag, id)).getText().toString();
    }

    /** The alarms the app has set (ShadowAlarmManager). */
    protected java.util.List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((android.app.AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE))
                .getScheduledAlarms();
    }
}
