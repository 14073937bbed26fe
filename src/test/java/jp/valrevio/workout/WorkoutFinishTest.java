/*
 * Covers the finish screen in two runs that share finishWorkout. The first run reads the points
 * label, the saved day and the sent workout, then checks the share chooser and the end button's
 * return to set-workout. The second run stops StubServer before the finish, so the send is queued.
 * It then restarts the server and resumes to drain the queue, and finally recreates the activity
 * to check that nothing is saved or sent twice.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Map;

import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.fragment.workout.finish.CoinView;
import jp.valrevio.workout.fragment.workout.finish.WorkoutFinishFragment;
import jp.valrevio.workout.utils.DataManager;
import server.Backend;
import server.StubServer;

/**
 * The workout finish screen. The training clock runs in real time (minutes per workout), so
 * each test starts a workout from set-workout and then pushes WorkoutFinishFragment from that
 * TrainingFragment the way its end of workout does (gotoEndWorkout: pushView with the training's
 * set, level and parts and its start time).
 */
public class WorkoutFinishTest extends AppTest {

    @Test
    public void finishShowsPointsSavesSendsSharesAndEnds() throws Exception {
        Calendar start = finishWorkout(false);
        // The default choice: one set, level 0, whole body: ceil(1 x 8 x 1.0 + 10) points. The coin
        // view draws its label on its own surface, so the label it draws is read from it.
        CoinView coins = view("WorkoutFinishFragment", R.id.surfaceview_coin);
        assertEquals("+18 pt", ReflectionHelpers.getField(coins, "strPoint"));
        // its drawing thread starts once, however often the surface changes
        SurfaceHolder holder = coins.getHolder();
        // No assertion follows: this passes if two surfaceChanged calls between create and destroy
        // throw nothing.
        coins.surfaceCreated(holder);
        coins.surfaceChanged(holder, PixelFormat.TRANSPARENT, 100, 200);
        coins.surfaceChanged(holder, PixelFormat.TRANSPARENT, 100, 200);
        coins.surfaceDestroyed(holder);
        // The day is looked up by the start Calendar's fields, where Calendar.MONTH counts from 0.
        Map<String, Object> today = DataManager.sharedManager().trainingData(
                start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        assertEquals(18, today.get("points"));
        waitFor("the workout on the backend", () -> Backend.workouts("1").size() == 1);
        Map<String, String> sent = Backend.workouts("1").get(0);
        assertEquals("18", sent.get("points"));
        assertEquals("180", sent.get("training_sec"));
        // The backend gets a month counted from 1, so a January workout sends "1" where
        // Calendar.MONTH gives 0.
        assertEquals(Integer.toString(start.get(Calendar.MONTH) + 1), sent.get("month"));

        press(R.id.btn_shear);
        // A one-element array lets the lambda keep the intent, since getNextStartedActivity hands
        // out each started intent once.
        Intent[] chooser = new Intent[1];
        waitFor("the share chooser", () -> (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());

        press(R.id.btn_end);
        // End pops the whole back stack, removing the finish screen, and set-workout shows today's
        // result.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(fragment("WorkoutFinishFragment"));
        assertNotNull("today's result", fragment("SetWorkoutFragment").getChildFragmentManager()
                .findFragmentByTag("SetWorkoutEndFragment"));
    }

    @Test
    public void failedSendIsQueuedAndSentOnNextResume() throws Exception {
        finishWorkout(true);
        // The queue is a JSON object keyed by position, starting at "0".
        waitFor("the workout queued", () -> queuedConnections().length() == 1);
        assertEquals("workouts", queuedConnections().getJSONObject("0").getString("path"));

        // After the restart, the resume is what must send the queued workout and empty the queue.
        StubServer.restart();
        controller.pause().resume();
        waitFor("the queued workout sent and dropped from the queue",
                () -> Backend.workouts("1").size() == 1 && queuedConnections().length() == 0);

        // the activity made anew restores the finish screen, which saves and sends nothing again
        controller.recreate();
        activity = controller.get();
        waitFor("the splash screen to move on", () -> fragment("SetWorkoutFragment") != null);
        // A fixed wait plus idle, since a wait for something that must not happen can't end early;
        // a repeated save or send would show in the counts below.
        Thread.sleep(500);
        idle();
        assertEquals(1, Backend.workouts("1").size());
        assertEquals(0, queuedConnections().length());
    }

    /**
     * First boot through the tutorial, starts the default workout from set-workout and ends it;
     * with stopServer the stand-in server is down from the workout's end on. Gives the start time.
     */
    private Calendar finishWorkout(boolean stopServer) throws Exception {
        launch();
        finishTutorial();
        click(R.id.imagebtn_start_training);
        ZeroWorkoutFragment training = (ZeroWorkoutFragment) fragment("TrainingFragment");
        Bundle args = training.getArguments();
        // Stopped after the training has started, so the sends made while starting it reach the
        // server and the finish screen's send does not.
        if (stopServer) {
            StubServer.stop();
        }
        // Taken just before the push and returned, so the caller can find the saved day.
        Calendar start = Calendar.getInstance();
        training.pushView(WorkoutFinishFragment.newInstance(args.getInt("set"), args.getInt("level"),
                args.getInt("parts"), start), WorkoutFinishFragment.getFragmentTag());
        idle();
        return start;
    }

    private void press(int id) {
        fragment("WorkoutFinishFragment").getView().findViewById(id).performClick();
        idle();
    }
}
