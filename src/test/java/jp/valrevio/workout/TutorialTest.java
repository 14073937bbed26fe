/*
 * Walks the first-boot tutorial from launch to its start button. Pages must advance by timer, by
 * the next and back buttons and by horizontal swipes, while the action bar and drawer stay off.
 * Start must then write the three data files, schedule the alarms and open set-workout. The page
 * shown is read from the resumed child in TutorialFragment's content_view, through current() and
 * page().
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

/** The first-boot tutorial's pages (auto advance, next/back, swipe) and its start button. */
public class TutorialTest extends AppTest {

    @Test
    public void pagesMoveAndStartSavesDataSetsRemindersAndOpensTheApp() throws Exception {
        launch();
        waitFor("tutorial page 1", () -> page() == 1);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertFalse(activity.navigationDrawerEnabled());

        waitFor("page 1 to advance by itself", () -> page() == 2);
        clickIn(current(), R.id.btn_next);
        waitFor("page 3", () -> page() == 3);
        clickIn(current(), R.id.btn_back);
        waitFor("page 2 again", () -> page() == 2);
        swipe(-100);
        waitFor("page 3 by a left swipe", () -> page() == 3);
        swipe(100);
        waitFor("page 2 by a right swipe", () -> page() == 2);
        for (int page = 3; page <= 6; page++) {
            clickIn(current(), R.id.btn_next);
            // The loop variable changes, so the lambda needs an effectively final copy; from page
            // 2 the first tap waits for page 3.
            int next = page;
            waitFor("page " + next, () -> page() == next);
        }
        // A left swipe on page 6 must not move on; swipe idles before it returns, so the page has
        // settled when it is read.
        swipe(-100);
        assertEquals("no page after 6", 6, page());

        // Nothing is saved and no alarm is set before start, so the checks below show that start
        // does both.
        assertFalse(activity.getFileStreamPath("data.dat").exists());
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        clickIn(current(), R.id.btn_start);
        waitFor("the tutorial to close", () -> fragment("TutorialFragment") == null);

        for (String file : new String[] {"config.dat", "data.dat", "connections.dat"}) {
            assertTrue(file, activity.getFileStreamPath(file).exists());
        }
        assertEquals("one weekly alarm a weekday", 7, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(activity.navigationDrawerEnabled());
        assertTrue(fragment("SetWorkoutFragment").isVisible());
        assertNotNull(view(R.id.layout_set_num));
    }

    private Fragment current() {
        return fragment("TutorialFragment").getChildFragmentManager().findFragmentById(R.id.content_view);
    }

    /**
     * Gives 0 while the tutorial is gone or its page is missing or not yet resumed; 0 matches no
     * page number, so waitFor passes only once a page has fully arrived.
     */
    private int page() {
        Fragment tutorial = fragment("TutorialFragment");
        return tutorial == null || current() == null || !current().isResumed()
                ? 0 : current().getArguments().getInt("page");
    }

    /** Drags across the top of the current page, clear of its buttons, by dx pixels (negative: to the left). */
    private void swipe(float dx) {
        View page = current().getView();
        // The three events share one down time and come at +0, +50 and +60 ms. With dx = -100 the
        // finger goes from x 200 to x 100 while y moves only 5 px, so the gesture reads as
        // horizontal.
        long now = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 20, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 200 + dx, 25, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 200 + dx, 25, 0));
        idle();
    }
}
