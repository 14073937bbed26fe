/*
 * A static front for the activity-bound services the app uses everywhere. It covers strings,
 * colors, dimensions, layouts and bitmaps from the resources, cached fonts, unit and random
 * helpers, weekday names, store URLs, debug logging, and a two-way conversion between nested maps
 * and JSON. Nearly every method reads the activity kept by initialize, so a call before initialize
 * throws a NullPointerException. The bitmap methods differ only in the decode options they pass,
 * and the retina ones share decodeRetinaBitmap. Once loaded, the two fonts are kept even when a
 * later initialize hands over a new activity.
 */
package jp.valrevio.workout.config;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.valrevio.workout.BuildConfig;
import jp.valrevio.workout.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide access to the app's resources, fonts and small helpers. initialize must run before
 * any other method; each call replaces the kept activity.
 */
public class Config {
	private static final String LOG_TAG = "Workout";

	private static final String FONT_ZERO = "fonts/zero.ttf";
	private static final String FONT_ZERO_ITALIC = "fonts/zero_italic.ttf";

	private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=";
	private static final String GOOGLE_PLAY_REVIEW_URL = "market://details?id=";

	/**
	 * Held statically, so the activity stays reachable until the next initialize replaces it.
	 */
	private static SherlockFragmentActivity activity;

	private static Typeface zeroTypeFace;
	private static Typeface italicZeroTypeFace;

	/**
	 * One generator for the whole process, created once when the class loads.
	 */
	private static final Random random = new Random();

	public static void initialize(SherlockFragmentActivity activity) {
		Config.activity = activity;
	}

	/***********************************************************
	 * Resources
	 ***********************************************************/
	public static Resources getResources() {
		return activity.getResources();
	}

	public static String getString(int resId) {
		return activity.getString(resId);
	}

	public static String getString(int resId, Object... formatArgs) {
		return activity.getString(resId, formatArgs);
	}

	public static String[] getStringArray(int resId) {
		return getResources().getStringArray(resId);
	}

	@SuppressWarnings("deprecation")
	public static int getColor(int resId) {
		return getResources().getColor(resId);
	}

	@SuppressWarnings("deprecation")
	public static ColorStateList getColorStateList(int resId) {
		return getResources().getColorStateList(resId);
	}

	public static float getDimension(int resId) {
		return getResources().getDimension(resId);
	}

	public static int getDimensionPixelSize(int resId) {
		return getResources().getDimensionPixelSize(resId);
	}

	/**
	 * Inflated with the activity's theme and no parent, so the root's layout params are dropped.
	 */
	public static View getLayout(int layoutId) {
		return LayoutInflater.from(activity).inflate(layoutId, null);
	}

	public static XmlResourceParser getXml(int resId) {
		return getResources().getXml(resId);
	}

	/**
	 * Looks a resource up by name in the app's package, e.g. ("tutorial_01", "string"). Gives 0
	 * when there is no such resource.
	 */
	public static int getResId(String name, String type) {
		// Every name-based bitmap getter goes through here, so a misspelled name becomes id 0
		// before any decoding happens.
		return getResources().getIdentifier(name, type, activity.getPackageName());
	}

	/***********************************************************
	 * Bitmaps
	 ***********************************************************/
	/**
	 * Decoded as the resources scale it: from the density of the drawable folder to the screen's.
	 */
	public static Bitmap getBitmap(int resId) {
		return BitmapFactory.decodeResource(getResources(), resId);
	}

	public static Bitmap getBitmap(String name) {
		return getBitmap(getResId(name, "drawable"));
	}

	/**
	 * The file's own pixels, never scaled.
	 */
	public static Bitmap getOriginalBitmap(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Without this, a file found in the drawable folder of another density would be stretched
		// or shrunk to the screen's density.
		options.inScaled = false;
		return BitmapFactory.decodeResource(getResources(), resId, options);
	}

	/**
	 * Scaled like getBitmap, in RGB_565 (no alpha, half the memory) for full-screen pictures.
	 */
	public static Bitmap getRgbBitmap(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(getResources(), resId, options);
	}

	/**
	 * The file is taken as drawn for a 2x (xhdpi, 320 dpi) screen, whatever folder it is in, and
	 * scaled to this screen's density.
	 */
	public static Bitmap getRetinaBitmap(int resId) {
		return decodeRetinaBitmap(resId, 1);
	}

	public static Bitmap getRetinaBitmap(String name) {
		return getRetinaBitmap(getResId(name, "drawable"));
	}

	/**
	 * Half the size of getRetinaBitmap.
	 */
	public static Bitmap getHalfRetinaBitmap(int resId) {
		return decodeRetinaBitmap(resId, 2);
	}

	public static Bitmap getHalfRetinaBitmap(String name) {
		return getHalfRetinaBitmap(getResId(name, "drawable"));
	}

	/**
	 * A quarter of the size of getRetinaBitmap.
	 */
	public static Bitmap getThumbnailBitmap(int resId) {
		return decodeRetinaBitmap(resId, 4);
	}

	public static Bitmap getThumbnailBitmap(String name) {
		return getThumbnailBitmap(getResId(name, "drawable"));
	}

	/**
	 * Decodes to 1/divisor of the retina size. The bitmap's density is set to the screen's, so
	 * views draw it at its decoded pixel size.
	 */
	private static Bitmap decodeRetinaBitmap(int resId, int divisor) {
		int screenDensity = getResources().getDisplayMetrics().densityDpi;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = DisplayMetrics.DENSITY_XHIGH;
		// Example: a 480 dpi screen with divisor 2 targets 240 dpi, so a 400 px wide file comes
		// out 400 * 240 / 320 = 300 px wide, and divisor 4 gives 150 px. The division is an
		// integer one, so 213 / 4 gives 53.
		options.inTargetDensity = screenDensity / divisor;
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId, options);
		if (bitmap != null) {
			// Set after decoding because the decoder marks the bitmap with the target density;
			// left at 240, views on a 480 dpi screen would scale the 300 px bitmap up again.
			bitmap.setDensity(screenDensity);
		}
		return bitmap;
	}

	/***********************************************************
	 * Typefaces
	 ***********************************************************/
	/**
	 * Loaded from the assets on the first call and kept for the life of the process.
	 */
	public static Typeface getZeroTypeFace() {
		if (zeroTypeFace == null) {
			zeroTypeFace = Typeface.createFromAsset(activity.getAssets(), FONT_ZERO);
		}
		return zeroTypeFace;
	}

	public static Typeface getItalicZeroTypeFace() {
		if (italicZeroTypeFace == null) {
			italicZeroTypeFace = Typeface.createFromAsset(activity.getAssets(), FONT_ZERO_ITALIC);
		}
		return italicZeroTypeFace;
	}

	/***********************************************************
	 * Units and numbers
	 ***********************************************************/
	/**
	 * dp to pixels on this screen, e.g. 3 dp gives 6 px at xhdpi.
	 */
	public static float convertDpToPx(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	public static float convertToRadians(float degrees) {
		return (float)Math.toRadians(degrees);
	}

	/**
	 * A random int from 0 to n - 1.
	 */
	public static int getRandom(int n) {
		// n must be positive, because Random.nextInt throws IllegalArgumentException for zero or
		// less.
		return random.nextInt(n);
	}

	/***********************************************************
	 * Locale and dates
	 ***********************************************************/
	/**
	 * True when the default locale's language is Japanese, the language of the voice sounds and
	 * Japanese texts.
	 */
	public static boolean isLocaleJapan() {
		// Only the language is compared, so any country variant of Japanese counts. The default
		// locale is read on every call, so a change of system language is picked up.
		return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	/**
	 * Calendar.SUNDAY..SATURDAY (1..7) to the short weekday string; any other number gives "".
	 */
	public static String shortWeekday(int weekday) {
		switch (weekday) {
		case Calendar.SUNDAY:
			return getString(R.string.sun);
		case Calendar.MONDAY:
			return getString(R.string.mon);
		case Calendar.TUESDAY:
			return getString(R.string.tue);
		case Calendar.WEDNESDAY:
			return getString(R.string.wed);
		case Calendar.THURSDAY:
			return getString(R.string.thu);
		case Calendar.FRIDAY:
			return getString(R.string.fri);
		case Calendar.SATURDAY:
			return getString(R.string.sat);
		}
		return "";
	}

	/**
	 * The same strings as shortWeekday, for a Calendar.DAY_OF_WEEK value.
	 */
	public static String calendarWeekday(int dayOfWeek) {
		return shortWeekday(dayOfWeek);
	}

	/***********************************************************
	 * Store pages
	 ***********************************************************/
	/**
	 * The app's store page on the web, for links in shared texts.
	 */
	public static String googlePlayUrl() {
		return GOOGLE_PLAY_URL + activity.getPackageName();
	}

	/**
	 * The app's page in the store app, where the user can rate it.
	 */
	public static String googlePlayReviewUrl() {
		return GOOGLE_PLAY_REVIEW_URL + activity.getPackageName();
	}

	/***********************************************************
	 * Log
	 ***********************************************************/
	public static void logDebug(String message) {
		// BuildConfig.DEBUG is false in release builds, so those builds log nothing, though the
		// caller has still built the message string.
		if (BuildConfig.DEBUG) {
			Log.d(LOG_TAG, message);
		}
	}

	/***********************************************************
	 * JSON
	 ***********************************************************/
	/**
	 * Maps become objects and lists become arrays, at any depth; other values are put as they
	 * are. A value JSON cannot hold (NaN, infinity) is left out.
	 */
	public static JSONObject convertToJsonObject(Map<String, ?> map) {
		JSONObject jsonObject = new JSONObject();
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			try {
				// JSONObject.put throws for NaN or infinite doubles; the catch drops only that
				// entry and the loop carries on.
				jsonObject.put(entry.getKey(), convertToJsonValue(entry.getValue()));
			} catch (JSONException e) {}
		}
		return jsonObject;
	}

	@SuppressWarnings("unchecked")
	private static Object convertToJsonValue(Object value) {
		// Map keys are cast to String unchecked, so a map with other keys fails with
		// ClassCastException when its entries are read.
		if (value instanceof Map<?, ?>) {
			return convertToJsonObject((Map<String, ?>)value);
		} else if (value instanceof List<?>) {
			JSONArray jsonArray = new JSONArray();
			for (Object item : (List<?>)value) {
				jsonArray.put(convertToJsonValue(item));
			}
			return jsonArray;
		} else if (value == null) {
			// JSONObject.put with a plain null would remove the key, while JSONObject.NULL keeps
			// it as a JSON null, so {"a": null} survives a round trip through convertToMap.
			return JSONObject.NULL;
		}
		return value;
	}

	/**
	 * Objects become HashMaps and arrays ArrayLists, at any depth. Numbers come back as the parser
	 * reads them: Integer when they fit in an int, else Long (Double with a fraction); booleans as
	 * Boolean, JSON null as null.
	 */
	public static Map<String, Object> convertToMap(JSONObject jsonObject) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		Iterator<String> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, convertFromJsonValue(jsonObject.get(key)));
		}
		return map;
	}

	private static Object convertFromJsonValue(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			return convertToMap((JSONObject)value);
		} else if (value instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray)value;
			List<Object> list = new ArrayList<Object>();
			// Items keep their array order, e.g. [1, [2]] becomes a list holding 1 and a one-item
			// list holding 2.
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(convertFromJsonValue(jsonArray.get(i)));
			}
			return list;
		} else if (value == JSONObject.NULL) {
			// The inverse of convertToJsonValue: a JSON null becomes a Java null stored under its
			// key, so containsKey still reports that key.
			return null;
		}
		return value;
	}
}
