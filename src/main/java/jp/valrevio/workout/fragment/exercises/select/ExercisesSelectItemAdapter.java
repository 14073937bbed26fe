/*
 * Feeds a grid with exercise IDs, showing each exercise's name and a thumbnail kept in a
 * per-adapter cache keyed by exercise ID. getView binds a row and, when the cache has no entry,
 * shows a progress bar and asks the shared ExercisesManager for the thumbnail asynchronously. The
 * load callback always caches the bitmap but updates the row only if it still shows the same
 * exercise. updateGridView swaps the ID list and refreshes the grid. recycleBitmap recycles every
 * cached bitmap and empties the cache, so later rows start loading again.
 */
package jp.valrevio.workout.fragment.exercises.select;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.callback.ImageLoaderCallbacks;

public class ExercisesSelectItemAdapter extends BaseAdapter{
	
	private List<Integer> exercises;
	private ExercisesManager exManager;
	/**
	 * Keyed by exercise ID rather than position, so a thumbnail stays valid after updateGridView
	 * reorders or filters the list.
	 */
	private SparseArray<Bitmap> thumbnails;// 画像キャッシュ
	
	public ExercisesSelectItemAdapter(List<Integer> exercises){
		this.exercises = exercises;
		this.exManager = ExercisesManager.sharedManager();
		this.thumbnails = new SparseArray<Bitmap>();
	}
	
	/** メモリを解放 */
	public void recycleBitmap(){
		// SparseArray is walked by index with keyAt; clearing afterwards makes getView find no
		// entry and start a fresh load.
		for(int i=0; i<thumbnails.size(); i++){
			int key = thumbnails.keyAt(i);
			thumbnails.get(key).recycle();
		}
		thumbnails.clear();
	}
	
	@Override
	public int getCount() {
		return exercises.size();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the exercise ID, so a caller wanting the ID has to
		// index the exercises list.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView = Config.getLayout(R.layout.activity_main_fragment_exercises_select_item);
		}
		final TextView textExerciseName = (TextView) convertView.findViewById(R.id.text_exercise_name);
		final ImageView imageExercise = (ImageView) convertView.findViewById(R.id.image_exercise);
		final int exerciseId = exercises.get(position);
		final String exName = String.format(exManager.exerciseName(exerciseId));
		textExerciseName.setText(exName);
		
		// The tag records which exercise this possibly reused view is bound to, and the load
		// callback compares against it later.
		imageExercise.setTag(exerciseId);
		Bitmap image = thumbnails.get(exerciseId);
		if(image==null){
			imageExercise.setImageBitmap(null);
		}else{
			// A bitmap already recycled by recycleBitmap is shown as blank rather than drawn.
			imageExercise.setImageBitmap(image.isRecycled() ? null : image);
		}
		
		final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.loading_progress);
		if(image==null){
			progress.setVisibility(View.VISIBLE);
			exManager.exerciseThumbnailImageAsync(exerciseId, new ImageLoaderCallbacks.LoadImageCallback() {
				@Override
				public void loadImageDidFinished(int exerciseId, Bitmap bitmap) {
					// Cached even when the view has moved on, so the next getView for this
					// exercise finds the bitmap at once.
					thumbnails.put(exerciseId, bitmap);
					// getTag holds a boxed Integer, so equals compares values. Example: a view
					// bound to exercise 3 starts a load, then is reused for exercise 7; when 3's
					// bitmap arrives the tag is 7, so the bitmap is only cached.
					if(imageExercise.getTag().equals(exerciseId)){
						progress.setVisibility(View.INVISIBLE);
						imageExercise.setImageBitmap(bitmap);
					}
				}
			});
		}else{
			progress.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	/** GridViewを更新 */
	public void updateGridView(List<Integer> exercises){
		this.exercises = exercises;
		notifyDataSetChanged();
	}

}
