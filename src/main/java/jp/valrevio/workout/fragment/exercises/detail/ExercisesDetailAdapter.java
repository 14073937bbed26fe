/*
 * Supplies the detail pager with one page fragment per exercise id and tracks the live pages by
 * position, so that only the selected page holds a loaded animation. getItem builds a fresh page
 * each time the pager instantiates one, and only the first page built at the starting position is
 * told to load at once. When the host reports a newly settled position, updateFragment unloads
 * every tracked page and loads the one at that position. destroyItem drops a page from the
 * tracking map before removing it.
 */
package jp.valrevio.workout.fragment.exercises.detail;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.List;

public class ExercisesDetailAdapter extends FragmentPagerAdapter {

	/**
	 * Exercise ids in page order; the page count and each page's id come from here.
	 */
	private List<Integer> exercises;

	private FragmentManager fm;
	/**
	 * Pages currently instantiated, keyed by pager position; updateFragment walks this map.
	 */
	private SparseArray<ExercisesDetailPageFragment> fragments;
	/**
	 * isInit stays true until the page at the starting position has been built.
	 */
	private boolean isInit;
	/**
	 * Starts as the starting position, then holds the last position passed to updateFragment.
	 */
	private int prevPosition;
	
	public ExercisesDetailAdapter(FragmentManager fm, List<Integer> exercises, int firstPosition) {
		super(fm);
		this.fm = fm;
		this.exercises = exercises;
		this.fragments = new SparseArray<>();
		this.isInit = true;
		this.prevPosition = firstPosition;
	}
	
	@Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes the pager treat every existing page as gone whenever the data set is
        // reported changed, so all pages are rebuilt.
        return POSITION_NONE;
    }
	
	@Override
	public Fragment getItem(int position) {
		boolean initLoad = false;
		if(isInit) {
			if(position == prevPosition) {
				isInit = false;
				initLoad = true;
			}
		}
		
		ExercisesDetailPageFragment fragment = ExercisesDetailPageFragment.newInstance(exercises.get(position), initLoad);
		fragments.append(position, fragment);
		
		return fragment;
	}

	public boolean updateFragment(int position) {
		boolean updated = false;
		
		// Returns false without touching any page when the position has not changed, e.g. a settle
		// back onto the same page.
		if(prevPosition == position) return updated;
		prevPosition = position;
		
		// Unload
		for(int i = 0; i < fragments.size(); i++) {
			// Every tracked page is unloaded, including the one about to be reloaded, so at most
			// the selected page ends up loaded.
			ExercisesDetailPageFragment fragment = fragments.valueAt(i);
			fragment.unloadExercise();
		}
		
		// Reload
		ExercisesDetailPageFragment current = fragments.get(position);
		current.loadExercise();
		
		updated = true;
		
		return updated;
	}
	
	// Dynamic instantiate ViewPager
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // Fragment取得
        Fragment item = getItem(position);

        // Fragmentの追加(FragmentInFragment対応版)
        FragmentTransaction ft = fm.beginTransaction();
        // Going through getItem on every call, instead of the base class's lookup by tag, means
        // each instantiation adds a newly built fragment.
        ft.add(container.getId(), item);
        ft.commit();

        return item;
    }

    // Dynamic destroy ViewPager
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);

        if(position <= getCount()) {
        	// Dropping the entry first keeps updateFragment from calling unloadExercise on a page
        	// that is being removed.
        	fragments.delete(position);

        	// Fragmentの削除(FragmentInFragment対応版)
        	FragmentManager manager = ((Fragment) object).getFragmentManager();
        	FragmentTransaction trans = manager.beginTransaction();
        	trans.remove((Fragment) object);
        	trans.commit();
        }
    }

	@Override
	public int getCount() {
		return exercises.size();
	}
}
