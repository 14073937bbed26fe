/*
 * Drives the exercise screen from the home screen: the grid is checked against ExercisesManager's
 * level list, then against two of its parts lists, and a grid item opens the detail pager, which
 * is swiped once. assertShows matches the grid's laid-out rows by index against an id list. page
 * finds a pager child by the name text it shows, and playing inspects that page's character
 * drawable. The thumbnail load at the end starts only after the grid has shown, so its cancel
 * always meets a loader that has already called back.
 */
package jp.valrevio.workout;

import static org.junit.Assert.*;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import jp.valrevio.workout.utils.ExercisesManager;

/** The exercise list by level and by parts with thumbnails, and the detail pager with each exercise's animation. */
public class ExercisesTest extends AppTest {
    /**
     * Fragment tag passed to view(tag, id), so the grid is looked up inside the exercise selection
     * fragment.
     */
    private static final String LIST = "SelectExercisesFragment";

    @Test
    public void listByLevelAndPartsThenDetailPages() throws Exception {
        launch();
        finishTutorial();
        click(R.id.exercise_text);
        ExercisesManager ex = ExercisesManager.sharedManager();
        GridView grid = view(LIST, R.id.gridview_exercises);
        // The level tab is the one shown on entry, and its first id list is what the grid starts
        // with.
        assertShows(grid, ex.exerciseIdsWithLevel().get(0));

        click(R.id.radiobtn_workout_parts);
        // Under parts the center-left mode button is hidden, and the right-hand button selects
        // parts list index 1.
        assertEquals(View.GONE, view(R.id.radiobtn_workout_mode_center_left).getVisibility());
        assertShows(grid, ex.exerciseIdsWithParts().get(0));
        click(R.id.radiobtn_workout_mode_right);
        List<Integer> parts1 = ex.exerciseIdsWithParts().get(1);
        assertShows(grid, parts1);

        // open the second exercise: its page plays its animation, and a swipe loads the next one's
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle();
        ViewGroup pager = view("ExerciseDetailFragment", R.id.pager);
        // Indices 1 and 2 of parts1 are the opened exercise and the one a left swipe brings in.
        String second = ex.exerciseName(parts1.get(1));
        String third = ex.exerciseName(parts1.get(2));
        waitFor("the animation of " + second, () -> playing(pager, second));
        assertEquals(ex.exercisePartsName(parts1.get(1)), page(pager, second).<TextView>findViewById(R.id.text_exercise_parts).getText());
        swipeLeft(pager);
        waitFor("the animation of " + third, () -> playing(pager, third));
        // Once the next page plays, the page swiped away no longer counts as playing, so the pager
        // keeps only one animation running.
        assertFalse(playing(pager, second));

        // cancelling a load that has finished, its loader gone, does nothing
        int[] done = new int[1];
        // The counter is a one-element array so the lambda can change it; cancelLoading after the
        // callback has run must return without throwing.
        int loader = ex.exerciseThumbnailImageAsync(parts1.get(0), (exerciseId, bitmap) -> done[0]++);
        waitFor("the thumbnail", () -> done[0] == 1);
        ex.cancelLoading(loader);
    }

    /** The grid holds these exercises, and its rows show their names and loaded thumbnails. */
    private void assertShows(GridView grid, List<Integer> ids) throws Exception {
        // The count is compared first, because the loop below sees only the rows laid out, which
        // can be fewer than the ids.
        assertEquals(ids.size(), grid.getAdapter().getCount());
        waitFor("the grid to show " + ids, () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View row = grid.getChildAt(i);
                CharSequence name = ((TextView) row.findViewById(R.id.text_exercise_name)).getText();
                BitmapDrawable thumbnail = (BitmapDrawable) ((ImageView) row.findViewById(R.id.image_exercise)).getDrawable();
                // Row i is matched with ids.get(i), so the grid's first child must be position 0;
                // a row whose bitmap has not arrived yet keeps the wait going.
                if (!ExercisesManager.sharedManager().exerciseName(ids.get(i)).contentEquals(name) || thumbnail.getBitmap() == null) {
                    return false;
                }
            }
            // Requiring more than one row stops an empty or half laid-out grid from passing with
            // no rows checked.
            return grid.getChildCount() > 1;
        });
    }

    private View page(ViewGroup pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.text_exercise_name)).getText().toString().equals(name)) {
                return page;
            }
        }
        // Failing with the name here gives a clear message where the caller would otherwise hit a
        // NullPointerException.
        throw new AssertionError("no page for " + name);
    }

    private boolean playing(ViewGroup pager, String name) {
        Object d = ((ImageView) page(pager, name).findViewById(R.id.image_detail_charcter)).getDrawable();
        // Playing means the drawable is an AnimationDrawable of exactly two frames that is
        // running; a still image or a stopped animation gives false.
        return d instanceof AnimationDrawable && ((AnimationDrawable) d).getNumberOfFrames() == 2 && ((AnimationDrawable) d).isRunning();
    }

    /** A finger moving from right to left across the pager. */
    private void swipeLeft(View v) {
        // All events share down time t: down at 0.9 of the width, four moves 20 ms apart at 0.7,
        // 0.5, 0.3 and 0.1 of the width, then up at t+100, all at half the height.
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * 0.9f, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, v.getWidth() * (0.9f - i * 0.2f), y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() * 0.1f, y, 0));
        idle();
    }
}
