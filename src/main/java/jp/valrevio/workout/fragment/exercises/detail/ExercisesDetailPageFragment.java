/*
 * Shows one exercise's name, level, body parts and description, plus a frame animation that is
 * loaded only on request. Text comes from the shared ExercisesManager, and the two small icons
 * come from the parent fragment, which the casts require to be an ExercisesDetailFragment.
 * loadExercise starts an asynchronous image load and records its id. The callback then either
 * shows and starts the animation and re-enables pager swiping, or, if the page is no longer
 * visible, recycles the frames at once. unloadExercise clears the image, recycles frames, cancels
 * a pending load and shows the spinner again, and runs on every view teardown.
 */
package jp.valrevio.workout.fragment.exercises.detail;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.AnimationComponents;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.callback.ImageLoaderCallbacks;

public class ExercisesDetailPageFragment extends ZeroWorkoutFragment {

	private static final String EXERCISE_DETAIL_PAGE_FRAGMENT = "ExercisesDetailPageFragment";
	private static final String KEY_EXERCISE_ID = "exercise_id";
	private static final String KEY_INIT_LOAD = "init_load";
	
	private int exerciseId;
	
	private ExercisesManager exMgr;
	
	private ImageView trainingView;
	private ProgressBar progress;
	private AnimationComponents animComps;
	/**
	 * Id of the pending image load: -1 once it finished or was cancelled, and 0 before any load,
	 * so only a positive id is cancelled.
	 */
	private int loaderId;
	
	public static ExercisesDetailPageFragment newInstance(int exerciseId, boolean isInitLoad) {
		Bundle args = new Bundle();
		args.putInt(KEY_EXERCISE_ID, exerciseId);
		args.putBoolean(KEY_INIT_LOAD, isInitLoad);
		
		ExercisesDetailPageFragment fragment = new ExercisesDetailPageFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	public static String getFragmentTag()   { return EXERCISE_DETAIL_PAGE_FRAGMENT; }
	
	@Override
	protected int layoutId() {
		return R.layout.activity_main_fragment_exercises_detail_page;
	}
	
	@SuppressLint("DefaultLocale") @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		exerciseId = getArguments().getInt(KEY_EXERCISE_ID);
		exMgr = ExercisesManager.sharedManager();
		
		String exName = String.format(exMgr.exerciseName(exerciseId));
		TextView textExerciseName = (TextView) findViewById(R.id.text_exercise_name);
		textExerciseName.setText(exName);
		
		ExercisesDetailFragment parent = (ExercisesDetailFragment) getParentFragment();
		
		ImageView imageExerciseLevel = (ImageView) findViewById(R.id.image_exercise_level);
		imageExerciseLevel.setImageBitmap(parent.getIconImage(R.drawable.workout_level_minimum));
		
		TextView textExerciseLevel = (TextView) findViewById(R.id.text_exercise_level);
		textExerciseLevel.setTypeface(Config.getZeroTypeFace());
		textExerciseLevel.setText(exMgr.exerciseLevelName(exerciseId));
		
		ImageView imageExerciseParts = (ImageView) findViewById(R.id.image_exercise_parts);
		imageExerciseParts.setImageBitmap(parent.getIconImage(R.drawable.workout_position_minimum));
		
		TextView textExerciseParts = (TextView) findViewById(R.id.text_exercise_parts);
		textExerciseParts.setText(exMgr.exercisePartsName(exerciseId));
		
		progress = (ProgressBar) findViewById(R.id.loading_progress);
		// The spinner stays visible until an animation is shown; pages not told to load keep it
		// up.
		progress.setVisibility(View.VISIBLE);
		
		trainingView = (ImageView) findViewById(R.id.image_detail_charcter);
		
		// Only the page built at the pager's starting position carries true; the others wait for
		// the adapter to call loadExercise.
		if(getArguments().getBoolean(KEY_INIT_LOAD)) {
			loadExercise();
		}
		
		TextView textExerciseDetail = (TextView) findViewById(R.id.text_exerice_desc);
		textExerciseDetail.setText(exMgr.exerciseDesc(exerciseId));
    }
	
	public void loadExercise() {
		loaderId = exMgr.exerciseImagesAsync(exerciseId, new ImageLoaderCallbacks.LoadImagesCallback() {
            
            @Override
            public void loadImagesDidFinished(int exerciseId, AnimationComponents animComps) {
                // A page that has been hidden or detached since the load began does not get the
                // frames.
                if(ExercisesDetailPageFragment.this.isVisible()) {
                    loaderId = -1;
                    
                    ExercisesDetailPageFragment.this.animComps = animComps;
    				trainingView.setImageDrawable(animComps.getAnimationDrawable());
    				animComps.startAnimation();
                    
                    // Swiping was turned off when the pager settled on this page; it is turned
                    // back on only here, after the frames are in place.
                    progress.setVisibility(View.INVISIBLE);
                    ((ExercisesDetailFragment) getParentFragment()).setPagerScrollEnabled(true);
                }
                else {
                    // Frames loaded for a page that is not visible are recycled immediately, and
                    // the spinner stays up so a later loadExercise starts from the loading state.
                    loaderId = -1;
                    animComps.recycleBitmaps();
                    progress.setVisibility(View.VISIBLE);
                }
			}
		});
	}
	
	public void unloadExercise() {
		// The image is cleared before recycling so the view does not draw recycled bitmaps.
		trainingView.setImageBitmap(null);
		// animComps is null when nothing was loaded or after a previous unload, so a second call
		// skips recycling.
		if(animComps != null)
		    animComps.recycleBitmaps();
		animComps = null;
		
		// 読み込み処理を中断
		if(loaderId > 0) {
			ExercisesManager.sharedManager().cancelLoading(loaderId);
			loaderId = -1;
		}
		
        progress.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected View.OnClickListener onClickButton() {
		return null;
	}

	@Override
	public void onDestroyView() {
	    // Unloading before the superclass call cancels a pending load and frees the frames of the
	    // shown animation while the views are still referenced.
	    unloadExercise();
		super.onDestroyView();
	}
	
	@Override
	protected String beforeView() { return null; }
}
