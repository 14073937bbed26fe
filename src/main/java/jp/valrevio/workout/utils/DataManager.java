/*
 * Keeps the app's settings, its per-day workout records and a queue of failed API requests in
 * three maps, each saved as JSON in its own private file. The constructor registers itself as the
 * shared instance and loads all three files. If any file fails to load, all three are rebuilt with
 * defaults and the run counts as a first boot. Workout and queue changes are written to disk at
 * once, while config setters only change memory until writeConfig is called. Queued requests are
 * resent through ZwApiClient, and the ones whose success callback fires are removed.
 */
package jp.valrevio.workout.utils;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.callback.ZwApiCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	public static final String PREFERENCE_KEY_USER_ID = "user_id";
	public static final String PREFERENCE_KEY_MENU_ADS_URL = "menu_ads_url";

	public static final String DATA_KEY_LEVEL = "level";
	public static final String DATA_KEY_PARTS = "parts";
	public static final String DATA_KEY_POINTS = "points";
	public static final String DATA_KEY_SET = "set";
	public static final String DATA_KEY_TIME = "time";

	private static final String KEY_VERSION = "version";

	private static final String CONFIG_KEY_USER_ID = "user_id";
	private static final String CONFIG_KEY_MUTE = "mute";
	private static final String CONFIG_KEY_BREAK_TIME = "break_time";
	private static final String CONFIG_KEY_REMIND_TIME = "remind_time";
	private static final String CONFIG_KEY_REMIND_WEEKDAY = "remind_weekday";
	private static final String CONFIG_KEY_IS_REMIND = "remind";
	private static final String CONFIG_KEY_BUY_PRODUCT_IDS = "buy";
	private static final String CONFIG_KEY_DECLINE_INFO_URLS = "decline_info_urls";
	private static final String CONFIG_KEY_REVIEW = "review_popup";
	private static final String CONFIG_KEY_FACEBOOK_USER_ID = "facebook_user_id";
	private static final String CONFIG_KEY_RECOMMEND_UPGRADE = "recommend_upgrade";

	private static final String REMINDER_SUNDAY = "sunday";
	private static final String REMINDER_MONDAY = "monday";
	private static final String REMINDER_TUESDAY = "tuesday";
	private static final String REMINDER_WEDNESDAY = "wednesday";
	private static final String REMINDER_THURSDAY = "thursday";
	private static final String REMINDER_FRIDAY = "friday";
	private static final String REMINDER_SATURDAY = "saturday";

	private static final String DATA_KEY_TRAINING_COUNT = "training_count";

	private static final String CONNECTION_KEY_PATH = "path";
	private static final String CONNECTION_KEY_PARAMS = "params";
	private static final String CONNECTION_KEY_METHOD = "method";

	private static final String SAVE_DATA_NAME_CONFIG = "config.dat";
	private static final String SAVE_DATA_NAME_DATA = "data.dat";
	private static final String SAVE_DATA_NAME_CONNECTIONS = "connections.dat";

	private static final int DATA_VERSION = 1;
	private static final int CONFIG_VERSION = 1;
	private static final int DEFAULT_BREAK_TIME = 20;
	private static final String DEFAULT_REMIND_TIME = "21:00";

	private static DataManager sharedManager;

	private SherlockFragmentActivity activity;

	private Map<String, Object> config;
	private Map<String, Object> data;
	private Map<String, Object> failedConnections;

	private int connectionCount;
	private boolean isFirstBoot;
	private boolean isShowReview;

	private String infoUrl;
	private long lastUpdateTimeMillis;

	private List<String> debugBuyProductIds;

	/**
	 * Runs the constructor, which stores itself in sharedManager, and returns that instance;
	 * sharedManager() returns null until this has been called.
	 */
	public static DataManager initialize(SherlockFragmentActivity activity) {
		new DataManager(activity);
		return sharedManager;
	}

	public static DataManager sharedManager() {
		return sharedManager;
	}

	public DataManager(SherlockFragmentActivity activity) {
		sharedManager = this;
		this.activity = activity;
		loadConfig();
		loadData();
		loadConnections();
		lastUpdateTimeMillis = 0;

		debugBuyProductIds = new ArrayList<String>();

		// The load methods leave their field null when the file is missing, unreadable or not
		// valid JSON, so a single failure resets all three stores to defaults, not just the one
		// that failed.
		if (config == null || data == null || failedConnections == null) {
			isFirstBoot = true;
			initAllData();
		} else {
			isFirstBoot = false;

			long nextShowReviewTime = Long.parseLong(String.valueOf(config.get(CONFIG_KEY_REVIEW)));
			// A stored time of 0 is the value setShowReviewTime(false) writes.
			if (nextShowReviewTime == 0) {
				isShowReview = true;
			} else {
				isShowReview = (nextShowReviewTime <= System.currentTimeMillis() ? false : true);
			}

			if (config == null) {
				initConfig();
			}
			if (data == null) {
				initData();
			}
			if (failedConnections == null) {
				initConnections();
			}
		}
	}

	/**
	 * First-boot defaults are an empty info URL, the review prompt enabled, and fresh config, data
	 * and connection maps; nothing is written to disk here.
	 */
	private void initAllData() {
		infoUrl = "";
		isShowReview = true;
		initConfig();
		initData();
		initConnections();
	}

	private void initConfig() {
		config = new HashMap<String, Object>();
		config.put(KEY_VERSION, CONFIG_VERSION);
		config.put(CONFIG_KEY_BREAK_TIME, DEFAULT_BREAK_TIME);
		config.put(CONFIG_KEY_MUTE, false);
		config.put(CONFIG_KEY_REMIND_TIME, DEFAULT_REMIND_TIME);
		config.put(CONFIG_KEY_IS_REMIND, true);
		// All seven weekdays start enabled, keyed by the lowercase day names that reminderKey maps
		// from Calendar constants.
		Map<String, Boolean> reminders = new HashMap<String, Boolean>();
		reminders.put(REMINDER_SUNDAY, true);
		reminders.put(REMINDER_MONDAY, true);
		reminders.put(REMINDER_TUESDAY, true);
		reminders.put(REMINDER_WEDNESDAY, true);
		reminders.put(REMINDER_THURSDAY, true);
		reminders.put(REMINDER_FRIDAY, true);
		reminders.put(REMINDER_SATURDAY, true);
		config.put(CONFIG_KEY_REMIND_WEEKDAY, reminders);
		config.put(CONFIG_KEY_USER_ID, "");
		config.put(CONFIG_KEY_BUY_PRODUCT_IDS, new ArrayList<String>());
		config.put(CONFIG_KEY_DECLINE_INFO_URLS, new ArrayList<String>());
		// One day in milliseconds is 1000 * 60 * 60 * 24 = 86,400,000, so the first review time is
		// 24 hours after the defaults are built.
		config.put(CONFIG_KEY_REVIEW, System.currentTimeMillis() + (1000 * 60 * 60 * 24));
		config.put(CONFIG_KEY_FACEBOOK_USER_ID, "");
		config.put(CONFIG_KEY_RECOMMEND_UPGRADE, true);
	}

	/**
	 * The training count starts at 0 and counts distinct days that have a record, not individual
	 * sessions.
	 */
	private void initData() {
		data = new HashMap<String, Object>();
		data.put(KEY_VERSION, DATA_VERSION);
		data.put(DATA_KEY_TRAINING_COUNT, 0);
	}

	private void initConnections() {
		failedConnections = new HashMap<String, Object>();
	}

	/**
	 * Stores one record per calendar day in nested maps data[yyyy][MM][dd], replacing any earlier
	 * record for that day, then saves data.dat. The month arrives 0-based as in Calendar and is
	 * shifted by one here, so year 7, month 0, day 5 is stored under "0007", "01", "05".
	 */
	@SuppressLint("DefaultLocale")
	public void addTrainingData(int set, int level, int parts, int points, int year, int month, int day, int hour, int minute) {
		month++;
		Map<String, Object> trainingData = new HashMap<String, Object>();
		// The time is zero-padded as "HH:mm", so hour 9 and minute 5 give "09:05".
		trainingData.put(DATA_KEY_TIME, String.format("%02d:%02d", hour, minute));
		trainingData.put(DATA_KEY_SET, set);
		trainingData.put(DATA_KEY_LEVEL, level);
		trainingData.put(DATA_KEY_PARTS, parts);
		trainingData.put(DATA_KEY_POINTS, points);
		String keyYear = String.format("%04d", year);
		String keyMonth = String.format("%02d", month);
		String keyDay = String.format("%02d", day);

		@SuppressWarnings("unchecked")
		Map<String, Object> yearData;
		@SuppressWarnings("unchecked")
		Map<String, Object> monthData;

		// A missing year or month map is created here and attached below, so the nested structure
		// exists after the first record of a new month.
		if (data.containsKey(keyYear)) {
			yearData = (Map<String, Object>)data.get(keyYear);
			if (yearData.containsKey(keyMonth)) {
				monthData = (Map<String, Object>)yearData.get(keyMonth);
			} else {
				monthData = new HashMap<String, Object>();
			}
		} else {
			yearData = new HashMap<String, Object>();
			monthData = new HashMap<String, Object>();
		}

		// The count rises only for a day that had no record yet; a second workout on the same day
		// overwrites the first and leaves the count unchanged.
		if (!monthData.containsKey(keyDay)) {
			int count = (Integer)data.get(DATA_KEY_TRAINING_COUNT);
			data.put(DATA_KEY_TRAINING_COUNT, ++count);
		}

		monthData.put(keyDay, trainingData);
		yearData.put(keyMonth, monthData);
		data.put(keyYear, yearData);
		// Every record rewrites the whole data file immediately.
		writeData();
	}

	public int trainingCount() {
		return (Integer)data.get(DATA_KEY_TRAINING_COUNT);
	}

	/**
	 * Looks up one day's record with the same 0-based month shift as addTrainingData, and returns
	 * null when the year, month or day is absent.
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("DefaultLocale")
	public Map<String, Object> trainingData(int year, int month, int day) {
		String keyYear = String.format("%04d", year);
		String keyMonth = String.format("%02d", month + 1);
		String keyDay = String.format("%02d", day);

		if (data.containsKey(keyYear)) {
			Map<String, Object> yearData = (Map<String, Object>)data.get(keyYear);
			if (yearData.containsKey(keyMonth)) {
				Map<String, Object> monthData = (Map<String, Object>)yearData.get(keyMonth);
				if (monthData.containsKey(keyDay)) {
					return (Map<String, Object>)monthData.get(keyDay);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the day-keyed map for one month, or a new empty map when nothing is recorded, so
	 * callers can iterate without a null check. When the month exists, the returned map is the
	 * stored one, so changes to it alter the in-memory data and are saved on the next writeData.
	 */
	@SuppressWarnings("unchecked")
	@SuppressLint("DefaultLocale")
	public Map<String, Object> trainingData(int year, int month) {
		String keyYear = String.format("%04d", year);
		String keyMonth = String.format("%02d", month + 1);

		if (data.containsKey(keyYear)) {
			Map<String, Object> yearData = (Map<String, Object>)data.get(keyYear);
			if (yearData.containsKey(keyMonth)) {
				return (Map<String, Object>)yearData.get(keyMonth);
			}
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Queues a request that could not be sent, storing its path, parameters and method under a
	 * numeric string key, and saves connections.dat at once.
	 */
	public void addFailureConnection(String path, Map<String, String> params, int method) {
		Map<String, Object> connectionInfo = new HashMap<String, Object>();
		connectionInfo.put(CONNECTION_KEY_PATH, path);
		connectionInfo.put(CONNECTION_KEY_PARAMS, params);
		connectionInfo.put(CONNECTION_KEY_METHOD, method);
		// The key starts at the map size, so the first entry in an empty map goes under "0"; a key
		// still held by a queued entry is skipped, so no queued request is overwritten.
		int key = failedConnections.size();
		while (failedConnections.containsKey(Integer.toString(key))) key++;
		failedConnections.put(Integer.toString(key), connectionInfo);
		writeConnections();
	}

	/**
	 * Removes the given IDs from the queue; IDs not present are ignored by Map.remove, and the
	 * file is rewritten even if nothing changed.
	 */
	public void deleteFailureConnection(List<String> connectionIds) {
		for (String connectionId: connectionIds) {
			failedConnections.remove(connectionId);
		}
		writeConnections();
	}

	/**
	 * Resends every queued request asynchronously, passing the queue key as connectionId so each
	 * success callback reports which entry went through. Each callback, success or failure,
	 * increments connectionCount. When the count reaches the queue size, all successful IDs are
	 * removed in one call. With three requests queued and two successes, the third callback
	 * deletes those two and the failed one stays for the next round. An empty queue sends nothing.
	 */
	@SuppressWarnings("unchecked")
	public void sendFailureConnections() {
		if (failedConnections.size() > 0) {
			ZwApiClient apiClient = ZwApiClient.sharedClient();
			final List<String> successConnections = new ArrayList<String>();
			// connectionCount is a field shared by all callbacks of this round, so it is reset
			// before any request is sent.
			connectionCount = 0;
			for (String connectionId: failedConnections.keySet()) {
				Map<String, Object> info = (Map<String, Object>)failedConnections.get(connectionId);
				String path = (String)info.get(CONNECTION_KEY_PATH);
				Map<String, String> params = (Map<String, String>)info.get(CONNECTION_KEY_PARAMS);
				int method = (Integer)info.get(CONNECTION_KEY_METHOD);
				apiClient.sendFailureConnection(path, params, method, connectionId, new ZwApiCallbacks.SendFailureConnectionCallback() {
					@Override
					public void onSuccess(String connectionId) {
						successConnections.add(connectionId);
						checkConnectionCount();
					}
					@Override
					public void onFailure() {
						checkConnectionCount();
					}
					private void checkConnectionCount() {
						connectionCount++;
						if (connectionCount >= failedConnections.size()) {
							deleteFailureConnection(successConnections);
						}
					}
				});
			}
		}
	}

	public boolean isFirstBoot() {
		return isFirstBoot;
	}

	public int breakTime() {
		return (Integer)config.get(CONFIG_KEY_BREAK_TIME);
	}

	/**
	 * Like every config setter here, this changes memory only; writeConfig must run for the value
	 * to be saved.
	 */
	public void setBreakTime(int breakTime) {
		config.put(CONFIG_KEY_BREAK_TIME, breakTime);
	}

	public boolean isMute() {
		return (Boolean)config.get(CONFIG_KEY_MUTE);
	}

	public void setIsMute(boolean isMute) {
		config.put(CONFIG_KEY_MUTE, isMute);
	}

	/**
	 * lastUpdateTimeMillis is held only in memory and starts at 0 on every construction.
	 */
	public void setLastUpdateTimeMillis(long timeMillis) {
		this.lastUpdateTimeMillis = timeMillis;
	}

	public long lastUpdateTimeMillis() {
		return this.lastUpdateTimeMillis;
	}

	public String facebookUserId() {
		return (String)config.get(CONFIG_KEY_FACEBOOK_USER_ID);
	}

	public void setFacebookUserId(String userId) {
		config.put(CONFIG_KEY_FACEBOOK_USER_ID, userId);
	}

	public void doneRecommendUpgrade() {
		config.put(CONFIG_KEY_RECOMMEND_UPGRADE, false);
	}

	/**
	 * True only when "workout_upgrade" is not recorded as bought, the prompt has not been turned
	 * off through doneRecommendUpgrade, and exactly one training day has been recorded. Since the
	 * count never decreases, it stops being true once a second day is recorded.
	 */
	public boolean showRecommendUpgrade() {
		if (!didBuy("workout_upgrade") && (Boolean)config.get(CONFIG_KEY_RECOMMEND_UPGRADE)) {
			return (trainingCount() == 1) ? true : false;
		}
		return false;
	}

	/**
	 * The info URL is kept only in memory and is not saved to any file.
	 */
	public String infoUrl() {
		return this.infoUrl;
	}

	public void setInfoUrl(String url) {
		this.infoUrl = url;
	}

	/**
	 * Unlike the other settings, the menu ads URL lives in the default SharedPreferences, so it
	 * persists without writeConfig and reads as "" when unset.
	 */
	public String menuAdsUrl() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		return preferences.getString(PREFERENCE_KEY_MENU_ADS_URL, "");
	}

	public void setMenuAdsUrl(String url) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// commit writes the preference synchronously before returning.
		preferences.edit().putString(PREFERENCE_KEY_MENU_ADS_URL, url).commit();
	}

	public boolean isShowReview() {
		return this.isShowReview;
	}

	public void setIsShowReview(boolean isShow) {
		this.isShowReview = isShow;
	}

	/**
	 * Passing true sets the next review time two days ahead (1000 * 60 * 60 * 24 * 2 = 172,800,000
	 * ms), and false stores 0; only config changes, not isShowReview for the current run.
	 */
	public void setShowReviewTime(boolean isShow) {
		if (isShow) {
			config.put(CONFIG_KEY_REVIEW, System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 2));
		} else {
			config.put(CONFIG_KEY_REVIEW, 0L);
		}
	}

	public boolean isRemind() {
		return (Boolean)this.config.get(CONFIG_KEY_IS_REMIND);
	}

	public void setIsRemind(boolean isRemind) {
		this.config.put(CONFIG_KEY_IS_REMIND, isRemind);
	}

	public String reminderTime() {
		return (String)this.config.get(CONFIG_KEY_REMIND_TIME);
	}

	public void setRemindTime(String remindTime) {
		this.config.put(CONFIG_KEY_REMIND_TIME, remindTime);
	}

	/**
	 * Returns the Calendar weekday numbers whose reminder flag is true. The loop bound
	 * Calendar.DAY_OF_WEEK has the value 7, so i runs from SUNDAY (1) to SATURDAY (7). With only
	 * Monday and Friday enabled the result is [2, 6].
	 */
	@SuppressWarnings("unchecked")
	public List<Integer> reminderWeekdays() {
		List<Integer> weekdays = new ArrayList<Integer>();
		Map<String, Boolean> reminders = (Map<String, Boolean>)config.get(CONFIG_KEY_REMIND_WEEKDAY);
		for (int i=1; i<=Calendar.DAY_OF_WEEK; i++) {
			String key = reminderKey(i);
			if (reminders.get(key)) {
				weekdays.add(i);
			}
		}
		return weekdays;
	}

	/**
	 * Clears all seven flags first and then sets the listed ones, so any day left out of weekdays
	 * is turned off and an empty list disables every day. A weekday listed twice just sets the
	 * same flag again.
	 */
	@SuppressWarnings("unchecked")
	public void setRemindWeekdays(List<Integer> weekdays) {
		Map<String, Boolean> reminders = (Map<String, Boolean>)config.get(CONFIG_KEY_REMIND_WEEKDAY);
		for (int i=1; i<=Calendar.DAY_OF_WEEK; i++) {
			String key = reminderKey(i);
			reminders.put(key, false);
		}
		for (Integer weekday: weekdays) {
			String key = reminderKey(weekday);
			reminders.put(key, true);
		}
		config.put(CONFIG_KEY_REMIND_WEEKDAY, reminders);
	}

	/**
	 * Maps a Calendar weekday constant to its config key; any other value yields an empty string.
	 */
	private String reminderKey(int weekday) {
		String key = "";
		switch (weekday) {
		case Calendar.SUNDAY:
			key = REMINDER_SUNDAY;
			break;
		case Calendar.MONDAY:
			key = REMINDER_MONDAY;
			break;
		case Calendar.TUESDAY:
			key = REMINDER_TUESDAY;
			break;
		case Calendar.WEDNESDAY:
			key = REMINDER_WEDNESDAY;
			break;
		case Calendar.THURSDAY:
			key = REMINDER_THURSDAY;
			break;
		case Calendar.FRIDAY:
			key = REMINDER_FRIDAY;
			break;
		case Calendar.SATURDAY:
			key = REMINDER_SATURDAY;
			break;
		}
		return key;
	}

	public String userId() {
		return (String)config.get(CONFIG_KEY_USER_ID);
	}

	public void setUserId(String userId) {
		config.put(CONFIG_KEY_USER_ID, userId);
	}

	/**
	 * Replaces the whole purchase list with the given list object.
	 */
	public void setDidBuyProductIds(List<String> productIds) {
		config.put(CONFIG_KEY_BUY_PRODUCT_IDS, productIds);
	}

	/**
	 * Appends to the stored list in place, so an ID already present is added again; didBuy only
	 * tests membership.
	 */
	@SuppressWarnings("unchecked")
	public void addDidBuyProductIds(List<String> productIds) {
		List<String> didBuyIds = (List<String>)config.get(CONFIG_KEY_BUY_PRODUCT_IDS);
		didBuyIds.addAll(productIds);
		setDidBuyProductIds(didBuyIds);
	}

	public void addDidBuyProductId(String productId) {
		@SuppressWarnings("unchecked")
		List<String> didBuyIds = (List<String>)config.get(CONFIG_KEY_BUY_PRODUCT_IDS);
		didBuyIds.add(productId);
		setDidBuyProductIds(didBuyIds);
	}

	public void addDebugDidBuyProductId(String productId) {
		this.debugBuyProductIds.add(productId);
	}

	@SuppressWarnings("unchecked")
	public boolean didBuy(String productId) {
		List<String> didBuyIds = (List<String>)config.get(CONFIG_KEY_BUY_PRODUCT_IDS);
		return didBuyIds.contains(productId);
	}

	/**
	 * Declined URLs are kept in config, so they need writeConfig to persist; a repeated URL is
	 * appended again.
	 */
	@SuppressWarnings("unchecked")
	public void addDeclineInfoUrls(String url) {
		List<String> declineUrls = (List<String>)config.get(CONFIG_KEY_DECLINE_INFO_URLS);
		declineUrls.add(url);
		config.put(CONFIG_KEY_DECLINE_INFO_URLS, declineUrls);
	}

	@SuppressWarnings("unchecked")
	public boolean isDeclineInfoUrl(String url) {
		List<String> declineUrls = (List<String>)config.get(CONFIG_KEY_DECLINE_INFO_URLS);
		return declineUrls.contains(url);
	}

	/**
	 * Serialises config through Config.convertToJsonObject and replaces config.dat, written as
	 * UTF-8 in private mode; writeData and writeConnections follow the same steps for their own
	 * maps and files.
	 */
	public void writeConfig() {
		boolean isSuccess = false;
		while (!isSuccess) {
			try {
				JSONObject jsonConfig = Config.convertToJsonObject(this.config);
				OutputStream os = this.activity.openFileOutput(SAVE_DATA_NAME_CONFIG, SherlockFragmentActivity.MODE_PRIVATE);
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.append(jsonConfig.toString());
				writer.close();
				isSuccess = true;
			} catch (FileNotFoundException e) {}
			  catch (UnsupportedEncodingException e) {}
		}
	}

	public void writeData() {
		boolean isSuccess = false;
		while (!isSuccess) {
			try {
				JSONObject jsonData = Config.convertToJsonObject(this.data);
				OutputStream os = this.activity.openFileOutput(SAVE_DATA_NAME_DATA, SherlockFragmentActivity.MODE_PRIVATE);
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.append(jsonData.toString());
				writer.close();
				isSuccess = true;
			} catch (FileNotFoundException e) {}
			  catch (UnsupportedEncodingException e) {}
		}
	}

	public void writeConnections() {
		boolean isSuccess = false;
		while (!isSuccess) {
			try {
				JSONObject jsonConnections = Config.convertToJsonObject(this.failedConnections);
				OutputStream os = this.activity.openFileOutput(SAVE_DATA_NAME_CONNECTIONS, SherlockFragmentActivity.MODE_PRIVATE);
				PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.append(jsonConnections.toString());
				writer.close();
				isSuccess = true;
			} catch (FileNotFoundException e) {}
			  catch (UnsupportedEncodingException e) {}
		}
	}

	/**
	 * Reads the whole file and joins its lines with "\n" only between them, so the text matches
	 * the file apart from a trailing newline. On a missing file, a read error or bad JSON the
	 * field stays null, which the constructor treats as a first boot.
	 */
	private void loadConfig() {
		try {
			InputStream is = this.activity.openFileInput(SAVE_DATA_NAME_CONFIG);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String lineBuffer = reader.readLine();
			String jsonData = "";
			while (lineBuffer != null) {
				jsonData = jsonData.concat(lineBuffer);
				lineBuffer = reader.readLine();
				if (lineBuffer != null) {
					jsonData = jsonData.concat("\n");
				}
			}
			reader.close();
			this.config = Config.convertToMap(new JSONObject(jsonData));
		} catch (FileNotFoundException e) { // 保存していたデータが存在しない場合は、初回起動とみなす
		} catch (IOException e) { // ファイルの読み込みに失敗したらデータはないものとする
		} catch (JSONException e) { // JSONデータが不正だったらデータはないものとする
		}
	}

	/**
	 * Same reading steps for data.dat; a null result here also triggers the full reset in the
	 * constructor.
	 */
	private void loadData() {
		try {
			InputStream is = this.activity.openFileInput(SAVE_DATA_NAME_DATA);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String lineBuffer = reader.readLine();
			String jsonData = "";
			while (lineBuffer != null) {
				jsonData = jsonData.concat(lineBuffer);
				lineBuffer = reader.readLine();
				if (lineBuffer != null) {
					jsonData = jsonData.concat("\n");
				}
			}
			reader.close();
			this.data = Config.convertToMap(new JSONObject(jsonData));
		} catch (FileNotFoundException e) { // 保存していたデータが存在しない場合は、初回起動とみなす
		} catch (IOException e) { // ファイルの読み込みに失敗したらデータはないものとする
		} catch (JSONException e) { // JSONデータが不正だったらデータはないものとする
		}
	}

	/**
	 * Same reading steps for connections.dat; a null result here also triggers the full reset in
	 * the constructor.
	 */
	private void loadConnections() {
		try {
			InputStream is = this.activity.openFileInput(SAVE_DATA_NAME_CONNECTIONS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String lineBuffer = reader.readLine();
			String jsonData = "";
			while (lineBuffer != null) {
				jsonData = jsonData.concat(lineBuffer);
				lineBuffer = reader.readLine();
				if (lineBuffer != null) {
					jsonData = jsonData.concat("\n");
				}
			}
			reader.close();
			this.failedConnections = Config.convertToMap(new JSONObject(jsonData));
		} catch (FileNotFoundException e) { // 保存していたデータが存在しない場合は、初回起動とみなす
		} catch (IOException e) { // ファイルの読み込みに失敗したらデータはないものとする
		} catch (JSONException e) { // JSONデータが不正だったらデータはないものとする
		}
	}
}
