/*
 * Loads exercise definitions from a plist-style XML resource into a list of string-keyed maps when
 * constructed, then answers questions about names, levels, body parts, frame counts and pose
 * images by 1-based exercise id. The constructor also stores itself in a static field, so
 * sharedManager returns null until initialize or the constructor has run. Images come either
 * synchronously through Config helpers or through the activity's support LoaderManager. Each async
 * request takes a fresh loader id and stores its callback under that id. onLoadFinished then
 * destroys that loader and removes the callback before calling it, so each request's callback is
 * invoked at most once.
 */
package jp.valrevio.workout.utils;

import android.annotation.SuppressLint;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.SparseArray;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.callback.ImageLoaderCallbacks;
import jp.valrevio.workout.utils.loader.ExerciseImageLoader;

import org.xmlpull.v1.XmlPullParserException;

public class ExercisesManager implements LoaderManager.LoaderCallbacks<List<Bitmap>> {
	
	/**
	 * Set by every constructor call, so the most recently constructed manager is the shared one.
	 */
	private static ExercisesManager sharedManager = null;
	
	/**
	 * Returns the instance through the static field, which the constructor has just overwritten.
	 */
	public static ExercisesManager initialize(SherlockFragmentActivity activity) {
		new ExercisesManager(activity);
		return sharedManager;
	}
	
	public static synchronized ExercisesManager sharedManager() {
		return sharedManager;
	}
	
	private SherlockFragmentActivity activity;
	private String[] setNames;
	private String[] levelNames;
	private String[] partsNames;
	/**
	 * Callbacks keyed by loader id. The single-image map is checked before the multi-image map
	 * when a load finishes.
	 */
	private SparseArray<ImageLoaderCallbacks.LoadImageCallback> loadImageCallbacks;
	private SparseArray<ImageLoaderCallbacks.LoadImagesCallback> loadImagesCallbacks;
	/**
	 * Last issued loader id. It starts at 1000, so the first request receives 1001.
	 */
	private int loaderId;
	/**
	 * One map per exercise, in XML order. Integer and real values are kept as text, which is why
	 * the getters parse them with Integer.valueOf or Float.valueOf.
	 */
	private List<Map<String, Object>> exerciseData;
	
	private static final String KEY_ROOT = "root";
	
	private static final String TAG_KEY = "key";
	private static final String TAG_DICT = "dict";
	private static final String TAG_ARRAY = "array";
	private static final String TAG_REAL = "real";
	private static final String TAG_INTEGER = "integer";
	private static final String TAG_STRING = "string";
	private static final String TAG_BOOL_TRUE = "true";
	private static final String TAG_BOOL_FALSE = "false";
	
	public ExercisesManager(SherlockFragmentActivity activity) {
		this.activity = activity;
		ExercisesManager.sharedManager = this;
		// These arrays are indexed directly by the set, level and parts numbers passed to setName,
		// levelName and partsName.
		setNames = Config.getStringArray(R.array.set_count_list);
		levelNames = Config.getStringArray(R.array.level_list);
		partsNames = Config.getStringArray(R.array.parts_list);
		loaderId = 1000;
		loadImageCallbacks = new SparseArray<ImageLoaderCallbacks.LoadImageCallback>();
		loadImagesCallbacks = new SparseArray<ImageLoaderCallbacks.LoadImagesCallback>();
		exerciseData = new ArrayList<Map<String,Object>>();
		// Replaces the empty list assigned just above with the parsed data, or with a fresh empty
		// list if parsing fails.
		loadExerciseData();
	}
	
	public String setName(int set) {
		return setNames[set];
	}

	public String levelName(int level) {
		return levelNames[level];
	}

	public String partsName(int parts) {
		return partsNames[parts];
	}
	
	public int numExercises() {
		return exerciseData.size();
	}
	
	/**
	 * Rebuilds the whole grouping on each call, so the cost grows with the number of exercises.
	 */
	public int numLevelExercises(int level) {
		return exerciseIdsWithLevel().get(level).size();
	}
	
	public int numPartsExercises(int parts) {
		return exerciseIdsWithParts().get(parts).size();
	}
	
	/**
	 * Ids are 1-based list positions, and each "level" must be 0 to 3 or get(level) throws. For
	 * example, levels "2","0","2" give [[2],[],[1,3],[]].
	 */
	public List<List<Integer>> exerciseIdsWithLevel() {
		List<List<Integer>> exercises = new ArrayList<List<Integer>>();
		final int LEVEL_NUM = 4;
		for (int i=0; i<LEVEL_NUM; i++) {
			exercises.add(new ArrayList<Integer>());
		}
		int exerciseId = 0;
		int level;
		for (Map<String, Object> map : exerciseData) {
			level = Integer.valueOf((String)map.get("level"));
			exercises.get(level).add(++exerciseId);
		}
		return exercises;
	}
	
	/**
	 * Same grouping as exerciseIdsWithLevel but by "parts", which must be 0 or 1.
	 */
	public List<List<Integer>> exerciseIdsWithParts() {
		List<List<Integer>> exercises = new ArrayList<List<Integer>>();
		final int PARTS_NUM = 2;
		for (int i=0; i<PARTS_NUM; i++) {
			exercises.add(new ArrayList<Integer>());
		}
		int exerciseId = 0;
		int parts;
		for (Map<String, Object> map : exerciseData) {
			parts = Integer.valueOf((String)map.get("parts"));
			exercises.get(parts).add(++exerciseId);
		}
		return exercises;
	}
	
	public String exerciseName(int exerciseId) {
		// Subtracts one because exercise ids are 1-based while exerciseData is 0-based.
		return (String)exerciseData.get(exerciseId-1).get("name");
	}
	
	public String exerciseDesc(int exerciseId) {
		return (String)exerciseData.get(exerciseId-1).get("desc");
	}
	
	public int exerciseLevel(int exerciseId) {
		return Integer.valueOf((String)exerciseData.get(exerciseId-1).get("level"));
	}
	
	public String exerciseLevelName(int exerciseId) {
		int level = exerciseLevel(exerciseId);
		return levelName(level);
	}
	
	public int exerciseParts(int exerciseId) {
		return Integer.valueOf((String)exerciseData.get(exerciseId-1).get("parts"));
	}
	
	public String exercisePartsName(int exerciseId) {
		int parts = exerciseParts(exerciseId);
		return partsName(parts);
	}
	
	// Loader ids cycle within 1000..1999
	private int updateLoaderId() {
		// Wraps around, for example 1999 becomes 2000, which is over the limit, so 1000 is
		// returned.
		if (++loaderId > 1999) loaderId = 1000;
		return loaderId;
	}
	
	public void cancelLoading(int loaderId) {
		AsyncTaskLoader<?> loader = (AsyncTaskLoader<?>)activity.getSupportLoaderManager().getLoader(loaderId);
		// A load that has finished has had its loader destroyed already.
		if (loader != null) loader.cancelLoad();
		// Destroying the loader means onLoadFinished will not run for this id, so the stored
		// callback is never invoked.
		activity.getSupportLoaderManager().destroyLoader(loaderId);
	}
	
	@SuppressLint("DefaultLocale")
	public Bitmap exerciseFirstImage(int exerciseId) {
		// Exercise 7 gives "exercise_07_pose_01", the first pose frame.
		String imageName = String.format("exercise_%02d_pose_%02d", exerciseId, 1);
		return Config.getRetinaBitmap(imageName);
	}
	
	@SuppressLint("DefaultLocale")
	public int exerciseFirstImageAsync(int exerciseId, ImageLoaderCallbacks.LoadImageCallback callback) {
		String imageName = String.format("exercise_%02d_pose_%02d", exerciseId, 1);
		// The drawable is resolved to an int here so it can travel in the Bundle to
		// onCreateLoader.
		int resId = Config.getResId(imageName, "drawable");
		int loaderId = updateLoaderId();
		loadImageCallbacks.put(loaderId, callback);
		Bundle args = new Bundle();
		args.putInt("exercise_id", exerciseId);
		args.putInt("res_id", resId);
		args.putInt("type", ExerciseImageLoader.TYPE_RETINA);
		// With a fresh id, initLoader creates the loader through onCreateLoader. The returned id
		// is what cancelLoading expects.
		activity.getSupportLoaderManager().initLoader(loaderId, args, this);
		return loaderId;
	}
	
	@SuppressLint("DefaultLocale")
	public Bitmap exerciseThumbnailImage(int exerciseId) {
		String imageName = String.format("exercise_%02d_pose_%02d", exerciseId, 1);
		return Config.getThumbnailBitmap(imageName);
	}
	
	@SuppressLint("DefaultLocale")
	public int exerciseThumbnailImageAsync(int exerciseId, ImageLoaderCallbacks.LoadImageCallback callback) {
		String imageName = String.format("exercise_%02d_pose_%02d", exerciseId, 1);
		int resId = Config.getResId(imageName, "drawable");
		int loaderId = updateLoaderId();
		loadImageCallbacks.put(loaderId, callback);
		Bundle args = new Bundle();
		args.putInt("exercise_id", exerciseId);
		args.putInt("res_id", resId);
		args.putInt("type", ExerciseImageLoader.TYPE_THUMBNAIL);
		activity.getSupportLoaderManager().initLoader(loaderId, args, this);
		return loaderId;
	}
	
	public int exerciseNumFrame(int exerciseId) {
		// The "images" entry is the number of pose frames, numbered from 1.
		return Integer.valueOf((String)exerciseData.get(exerciseId-1).get("images"));
	}
	
	@SuppressLint("DefaultLocale")
	public AnimationComponents exerciseImages(int exerciseId) {
		Map<String, Object> data = exerciseData.get(exerciseId-1);
		int numImages = Integer.valueOf((String)data.get("images"));
		// Converts the seconds stored as text to whole milliseconds, so "0.5" becomes 500.
		int interval = Math.round(Float.valueOf((String)data.get("interval"))*1000);
		Stack<Bitmap> bms = new Stack<Bitmap>();
		// Requests a collection before a batch of full-size bitmaps is decoded.
		System.gc();
		String imageName;
		for (int i=1; i<=numImages; i++) {
			imageName = String.format("exercise_%02d_pose_%02d", exerciseId, i);
			// Frames are pushed in pose order, so iterating the stack as a list yields pose 1
			// first.
			bms.push(Config.getRetinaBitmap(imageName));
		}
		return new AnimationComponents(bms, interval);
	}
	
	@SuppressLint("DefaultLocale")
	public AnimationComponents halfExerciseImages(int exerciseId) {
		Map<String, Object> data = exerciseData.get(exerciseId-1);
		int numImages = Integer.valueOf((String)data.get("images"));
		int interval = Math.round(Float.valueOf((String)data.get("interval"))*1000);
		Stack<Bitmap> bms = new Stack<Bitmap>();
		System.gc();
		String imageName;
		for (int i=1; i<=numImages; i++) {
			imageName = String.format("exercise_%02d_pose_%02d", exerciseId, i);
			// Same sequence as exerciseImages, but using the half-size decode.
			bms.push(Config.getHalfRetinaBitmap(imageName));
		}
		return new AnimationComponents(bms, interval);
	}
	
	@SuppressLint("DefaultLocale")
	public int exerciseImagesAsync(int exerciseId, ImageLoaderCallbacks.LoadImagesCallback callback) {
		Map<String, Object> data = exerciseData.get(exerciseId-1);
		int numImages = Integer.valueOf((String)data.get("images"));
		ArrayList<Integer> resIds = new ArrayList<Integer>();
		String imageName;
		for (int i=1; i<=numImages; i++) {
			imageName = String.format("exercise_%02d_pose_%02d", exerciseId, i);
			// Only resource ids are collected here. The loader decodes them later, off the calling
			// thread.
			resIds.add(Config.getResId(imageName, "drawable"));
		}
		int interval = Math.round(Float.valueOf((String)data.get("interval"))*1000);
		int loaderId = updateLoaderId();
		loadImagesCallbacks.put(loaderId, callback);
		Bundle args = new Bundle();
		args.putInt("exercise_id", exerciseId);
		args.putIntegerArrayList("res_ids", resIds);
		args.putInt("interval", interval);
		args.putInt("type", ExerciseImageLoader.TYPE_RETINA);
		activity.getSupportLoaderManager().initLoader(loaderId, args, this);
		return loaderId;
	}
	
	// Reads the plist-style exercise XML into nested maps and lists
	@SuppressWarnings("unchecked")
	private void loadExerciseData() {
		XmlResourceParser parser = Config.getXml(R.xml.exercises);
		try {
			int eventType = parser.getEventType();
			// Starting with the "root" key makes the outermost container land in data under
			// KEY_ROOT.
			String key = KEY_ROOT;
			// The top of the stack is always the container that new values are added to.
			Stack<Object> stack = new Stack<Object>();
			Map<String, Object> data = new HashMap<String, Object>();
			stack.push(data);
			String tag;
			while(eventType != XmlResourceParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlResourceParser.START_TAG:
					tag = parser.getName();
					if (TAG_KEY.equals(tag)) {
						// nextText consumes the text and stops on the closing tag, so this key
						// applies to the next value element.
						key = parser.nextText();
					} else if (TAG_DICT.equals(tag)) {
						Map<String, Object> dict = new HashMap<String, Object>();
						// A new dict is first attached to its parent, then becomes the current
						// container until its END_TAG pops it.
						setParam(stack.peek(), key, dict);
						stack.push(dict);
					} else if (TAG_ARRAY.equals(tag)) {
						List<Object> array = new ArrayList<Object>();
						setParam(stack.peek(), key, array);
						stack.push(array);
					} else if (TAG_REAL.equals(tag)) {
						// Real, integer and string values are all stored as raw text.
						setParam(stack.peek(), key, parser.nextText());
					} else if (TAG_INTEGER.equals(tag)) {
						setParam(stack.peek(), key, parser.nextText());
					} else if (TAG_STRING.equals(tag)) {
						setParam(stack.peek(), key, parser.nextText());
					} else if (TAG_BOOL_TRUE.equals(tag)) {
						// Booleans are the only values stored as Boolean objects rather than
						// strings.
						setParam(stack.peek(), key, true);
					} else if (TAG_BOOL_FALSE.equals(tag)) {
						setParam(stack.peek(), key, false);
					}
					break;
				case XmlResourceParser.END_TAG:
					tag = parser.getName();
					// Only dict and array were pushed, so only their closing tags pop. This keeps
					// the stack balanced.
					if (TAG_DICT.equals(tag) || TAG_ARRAY.equals(tag)) {
						stack.pop();
					}
					break;
				}
				eventType = parser.next();
			}
			// The root container is expected to be an array of dicts; if it is missing,
			// exerciseData becomes null.
			exerciseData = (List<Map<String, Object>>)data.get(KEY_ROOT);
		} catch (XmlPullParserException e) {
			// A malformed resource leaves an empty list, so numExercises returns 0.
			exerciseData = new ArrayList<Map<String,Object>>();
		} catch (IOException e) {
			exerciseData = new ArrayList<Map<String,Object>>();
		} finally {
			parser.close();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void setParam(Object object, String key, Object value) {
		// Inside an array the key is ignored and values are appended in order. Inside a dict each
		// value goes under the most recently read key.
		if (object instanceof List<?>) {
			((List<Object>)object).add(value);
		} else if (object instanceof Map<?,?>) {
			((Map<String, Object>)object).put(key, value);
		}
	}

	@Override
	public Loader<List<Bitmap>> onCreateLoader(int loaderId, Bundle args) {
		// Requests built in this class always set "type". TYPE_DEFAULT only applies when it is
		// absent.
		int type = args.getInt("type", ExerciseImageLoader.TYPE_DEFAULT);
		int exerciseId = args.getInt("exercise_id");
		Loader<List<Bitmap>> loader = null;
		// A single "res_id" marks a one-image request, while "res_ids" marks an animation request
		// that also carries its interval.
		if (args.containsKey("res_id")) {
			int resId = args.getInt("res_id");
			loader = new ExerciseImageLoader(activity, exerciseId, resId, type);
		} else if (args.containsKey("res_ids")) {
			List<Integer> resIds = args.getIntegerArrayList("res_ids");
			int interval = args.getInt("interval");
			loader = new ExerciseImageLoader(activity, exerciseId, resIds, type, interval);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<Bitmap>> loader, List<Bitmap> data) {
		int loaderId = loader.getId();
		ExerciseImageLoader imgLoader = (ExerciseImageLoader)loader;
		// The loader is destroyed before the callback runs, so a later cancelLoading on this id
		// finds no loader.
		activity.getSupportLoaderManager().destroyLoader(loaderId);
		ImageLoaderCallbacks.LoadImageCallback singleCallback = loadImageCallbacks.get(loaderId);
		if (singleCallback != null) {
			loadImageCallbacks.remove(loaderId);
			// A single-image request reports only the first bitmap of the result.
			singleCallback.loadImageDidFinished(imgLoader.getExerciseId(), data.get(0));
		} else {
			ImageLoaderCallbacks.LoadImagesCallback multipleCallback = loadImagesCallbacks.get(loaderId);
			if (multipleCallback != null) {
				loadImagesCallbacks.remove(loaderId);
				multipleCallback.loadImagesDidFinished(imgLoader.getExerciseId(), 
						new AnimationComponents(data, imgLoader.getInterval()));
			}
		}
	}

	/**
	 * No loader state is kept here, so there is nothing to release on reset.
	 */
	@Override
	public void onLoaderReset(Loader<List<Bitmap>> loader) {
	}
}
