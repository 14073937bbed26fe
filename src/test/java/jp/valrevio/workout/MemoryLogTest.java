/*
 * Checks that a heap figure line is logged under the MEMORY tag soon after launch, in a fixed
 * format. After a pause, the activity's private logTimer must have been cancelled. After a resume,
 * logging must start again.
 */
package jp.valrevio.workout;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/** While the activity is resumed a timer logs heap figures (MemoryLogTimerTask); pausing stops it. */
public class MemoryLogTest extends AppTest {

    @Test
    public void heapLoggedWhileResumed() throws Exception {
        launch();
        waitFor("a memory log line", () -> !ShadowLog.getLogsForTag("MEMORY").isEmpty());
        // Four whole numbers in KB, with two spaces before the unit.
        assertTrue(ShadowLog.getLogsForTag("MEMORY").get(0).msg.matches("free:\\d+ / used:\\d+ / total:\\d+ / max:\\d+  \\(KB\\)"));

        // Read by reflection because the activity keeps the timer in a private field.
        Field field = MainFragmentActivity.class.getDeclaredField("logTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(activity);
        controller.pause();
        try {
            // Timer.schedule throws IllegalStateException once the timer is cancelled, so reaching
            // fail means pause left it running.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            fail("the log timer still runs after pause");
        } catch (IllegalStateException cancelled) {
        }
        idle();
        // The log is cleared so that only lines written after resume can satisfy the last wait.
        ShadowLog.clear();
        controller.resume();
        waitFor("logging again after resume", () -> !ShadowLog.getLogsForTag("MEMORY").isEmpty());
    }
}
