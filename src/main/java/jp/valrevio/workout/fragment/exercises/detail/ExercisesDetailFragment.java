/*
 * Hosts a pager of exercise detail pages that starts on a chosen exercise and lets only the
 * settled page load its animation. The exercise id list and starting index arrive as arguments.
 * They are handed to the adapter together with the child fragment manager, and the pager is then
 * moved to the starting index. When a scroll starts settling, the adapter is told the new
 * position; if it switched pages, swiping stays off until that page's load callback turns it back
 * on through setPagerScrollEnabled. The level and parts icons are decoded once here and shared
 * with every page through getIconImage.
 */
package jp.valrevio.workout.fragment.exercises.detail;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;

public class ExercisesDetailFragment extends ZeroWorkoutFragment {

	private static final String EXERCISE_DETAIL_FRAGMENT = "ExerciseDetailFragment";
	private static final String KEY_EXERCISE_ARRAY_DATA = "exercise_array_data";
	private static final String KEY_MENU_POSITION = "menu_position";
	
	private SparseArray<Bitmap> iconImages;
	
	private ExercisesDetailAdapter adapter;
	private jp.valrevio.workout.component.ViewPager pager;
	
	public static ExercisesDetailFragment newInstance(List<Integer> exercises, int position) {
		Bundle args = new Bundle();
		// The cast requires the caller to pass an ArrayList; any other List implementation throws
		// ClassCastException here.
		args.putIntegerArrayList(KEY_EXERCISE_ARRAY_DATA, (ArrayList<Integer>) exercises);
		args.putInt(KEY_MENU_POSITION, position);
		
		ExercisesDetailFragment exerciseDetailFragment = new ExercisesDetailFragment();
		exerciseDetailFragment.setArguments(args);
		return exerciseDetailFragment;
	}
	
	public static String getFragmentTag()   { return EXERCISE_DETAIL_FRAGMENT; }
	
	@Override
	protected int layoutId() {
		return R.layout.activity_main_fragment_exercises_detail;	
	}
	
	@Override
	protected int optionsMenuId() { return 0; }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
        setTitle(R.string.title_exercise);
        activity.setNavigationDrawerEnabled(false);
        activity.setNavigationDrawerSwipeEnabled(false);
        
		// Icons are keyed by their drawable resource id, the same id each page passes to
		// getIconImage.
		this.iconImages = new SparseArray<>();
		iconImages.append(R.drawable.workout_level_minimum, Config.getBitmap(R.drawable.workout_level_minimum));
		iconImages.append(R.drawable.workout_position_minimum, Config.getBitmap(R.drawable.workout_position_minimum));

		Bundle args = getArguments();
		int currentItemIndex = args.getInt(KEY_MENU_POSITION);
        adapter = new ExercisesDetailAdapter(getChildFragmentManager(), args.getIntegerArrayList(KEY_EXERCISE_ARRAY_DATA), currentItemIndex);

        pager = (jp.valrevio.workout.component.ViewPager) findViewById(R.id.pager);
        // Swiping starts off; the starting page turns it back on once its animation has loaded.
        pager.setScrollEnabled(false);
        // One page is kept on each side of the current one; those neighbours are built but not
        // loaded until selected.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(onPageChanged);
        
		// The adapter's prevPosition already equals this index, so a settle on this page makes
		// updateFragment return false.
		pager.setCurrentItem(currentItemIndex);
    }
	
	public void setPagerScrollEnabled(boolean scrollEnabled) {
		pager.setScrollEnabled(scrollEnabled);
	}
	
	public Bitmap getIconImage(int resId) {
		return iconImages.get(resId);
	}
	
	@Override
	protected View.OnClickListener onClickButton() {
		return null;
	}

	private ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) { }
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) { }
		
		@Override
		public void onPageScrollStateChanged(int state) {
			// Only the settling state triggers a swap, and pager.getCurrentItem() gives the page
			// being settled on.
			if(ViewPager.SCROLL_STATE_SETTLING == state) {
				if(adapter.updateFragment(pager.getCurrentItem())) {
					// Swiping stays disabled while the new page loads; the page's load callback
					// enables it again.
					setPagerScrollEnabled(false);
				}
			}
		}
	};

	@Override
	protected String beforeView() { return null; }
}
