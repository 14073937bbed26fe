/*
 * Hosts a six-page tutorial. It loads a background, a line image and six page images that child
 * pages read through getLineBitmap and getTutorialBitmap. The first page is added into the content
 * view, and a row of six ring views marks the current page. setCurrentPage moves the selected ring
 * as pages change. Back leaves the activity.
 */
package jp.valrevio.workout.fragment.tutorial;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;

public class TutorialFragment extends ZeroWorkoutFragment{
    private static final String TUTORIAL_FRAGMENT ="TutorialFragment";
    private Bitmap background;
    private Bitmap line;
    /**
     * Page images keyed 1 to 6, matching the tutorial_NN names loaded in onActivityCreated.
     */
    private SparseArray<Bitmap> tutorialBitmaps;

    private View ring1;
    private View ring2;
    private View ring3;
    private View ring4;
    private View ring5;
    private View ring6;
    private View currentRing;

    public static TutorialFragment newInstance(){
        return new TutorialFragment();
    }
    public static String getFragmentTag(){
        return TUTORIAL_FRAGMENT;
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_main_fragment_tutorial;
    }

    @Override
    protected int optionsMenuId() {
        return 0;
    }

    @Override
    protected String beforeView() {
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setNavigationDrawerEnabled(false);
        activity.setNavigationDrawerSwipeEnabled(false);
        ImageView backgroundImage = (ImageView) findViewById(R.id.background);
        backgroundImage.setImageBitmap(background = Config.getRgbBitmap(R.drawable.tutorial_background));
        line = Config.getBitmap(R.drawable.tutorial_line);
        tutorialBitmaps = new SparseArray<>();
        // Runs i = 1 through 6; "%02d" turns i = 3 into "tutorial_03".
        for (int i=1; i<7; i++){
            tutorialBitmaps.put(i, Config.getBitmap(String.format("tutorial_%02d", i)));
        }

        ring1 = findViewById(R.id.view_ring_01);
        ring2 = findViewById(R.id.view_ring_02);
        ring3 = findViewById(R.id.view_ring_03);
        ring4 = findViewById(R.id.view_ring_04);
        ring5 = findViewById(R.id.view_ring_05);
        ring6 = findViewById(R.id.view_ring_06);
        // currentRing must be set before setCurrentPage, because that method deselects it first.
        // Here ring1 is deselected and then selected again.
        currentRing = ring1;
        TutorialPageFragment tutorialPageFragment = TutorialPageFragment.newInstance(TutorialPageFragment.PAGE_ONE);
        String pageTag = TutorialPageFragment.getFragmentTag(TutorialPageFragment.PAGE_ONE);
        // Only the first page is added here; setCurrentPage below only updates the ring indicator.
        addView(R.id.content_view, tutorialPageFragment, pageTag);
        setCurrentPage(TutorialPageFragment.PAGE_ONE);
    }
    public Bitmap getLineBitmap(){
        return line;
    }
    /**
     * The index must be 1 to 6; SparseArray.get returns null for any other key.
     */
    public Bitmap getTutorialBitmap(int index){
        return tutorialBitmaps.get(index);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The background is detached from its view before recycling, so the view never draws a
        // recycled bitmap.
        ImageView backgroundImage = (ImageView) findViewById(R.id.background);
        backgroundImage.setImageBitmap(null);
        background.recycle();
        background = null;
    }

    /**
     * Deselects the current ring, then selects the ring for the given page.
     */
    public void setCurrentPage(int position){
        currentRing.setBackgroundResource(R.drawable.page_control_deselected);
        switch (position){
            case TutorialPageFragment.PAGE_ONE:
                currentRing = ring1;
                break;
            case TutorialPageFragment.PAGE_TWO:
                currentRing = ring2;
                break;
            case TutorialPageFragment.PAGE_THREE:
                currentRing = ring3;
                break;
            case TutorialPageFragment.PAGE_FOUR:
                currentRing = ring4;
                break;
            case TutorialPageFragment.PAGE_FIVE:
                currentRing = ring5;
                break;
            case TutorialPageFragment.PAGE_SIX:
                currentRing = ring6;
                break;
            // For an unknown position the old ring stays deselected and currentRing is unchanged,
            // so no ring is highlighted.
            default:
                return;
        }
        currentRing.setBackgroundResource(R.drawable.page_control_selected);
    }

    /**
     * Back closes the whole activity instead of returning to the screen underneath.
     */
    @Override
    public void onBackPressed() {
        activity.finish();
    }
}
