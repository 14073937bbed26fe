/*
 * Wraps the Facebook SDK as a lazily created single instance. initialize stores the activity and
 * checks any saved token. login registers a result callback on the shared CallbackManager and
 * starts the SDK login, whose result arrives through onActivityResult; a successful login fetches
 * the user's profile into me and records the Facebook id with DataManager and the server. Friends
 * are fetched page by page from the Graph API and filtered into friendList, which getFriendInfo
 * sends to the app's API to build ranking and recent-status maps kept in friendInfo for the
 * getters. initialize must run before login or any Graph request, since they read activity.
 */
package jp.valrevio.workout.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoggingBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.popup.alertdialog.ProgressDialogFragment;
import jp.valrevio.workout.utils.callback.FacebookCallbacks;
import jp.valrevio.workout.utils.callback.ZwApiCallbacks;
import jp.valrevio.workout.utils.facebook.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebookのログイン・ログアウト・プロフィール・フレンドリスト取得を扱うクラス
 */
public class FacebookManager {
	/**
	 * Created on the first call of sharedManager() and reused for every later call.
	 */
	private static FacebookManager sharedManager;
	/**
	 * Set by initialize and used as the login host and for reading the locale string, so it stays
	 * null until initialize runs.
	 */
	private SherlockFragmentActivity activity;
	/**
	 * Non-null only while the login progress dialog is showing; this keeps a second dialog from
	 * being stacked on the first.
	 */
	private ProgressDialogFragment progress;
	/**
	 * Receives the activity results forwarded by onActivityResult and routes them to the callback
	 * registered in login.
	 */
	private CallbackManager callbackManager = CallbackManager.Factory.create();
	/**
	 * Profile of the signed-in user, replaced by every successful getMyInfo; ranking entries whose
	 * id is not in friendList are filled from it.
	 */
	private GraphUser me;
	/**
	 * Friends who have the app, keyed by Facebook id; rebuilt by each completed friend-list fetch
	 * and read by getFriendInfo.
	 */
	private Map<String, GraphUser> friendList = new HashMap<String, GraphUser>();
	/**
	 * Last converted data under the keys "recent_status" and "ranking"; it stays empty until
	 * getFriendInfo succeeds, and the getters treat empty as no data.
	 */
	private Map<String, Object> friendInfo = new HashMap<String, Object>();

	public static FacebookManager sharedManager() {
		if(sharedManager == null) {
			sharedManager = new FacebookManager();
		}
		return sharedManager;
	}

	/**
	 * A saved token lacking email or user_friends is logged out, so isLoggedIn reports false. An
	 * expired token that has both permissions gets an async refresh, and this method returns
	 * before that refresh finishes.
	 */
	public void initialize(SherlockFragmentActivity activity) {
		this.activity = activity;
		FacebookSdk.sdkInitialize(this.activity.getApplicationContext());
		FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken != null){
			if(!accessToken.getPermissions().containsAll(getPermissions())){
				// パーミッション不足の場合ログアウト処理する
				Config.logDebug("パーミッション不足なのでログアウト");
				LoginManager.getInstance().logOut();
			} else if(accessToken.isExpired()){
				//AccessTokenの有効期限が切れている場合リフレッシュ処理をする
				Config.logDebug("アクセストークンリフレッシュ");
				AccessToken.refreshCurrentAccessTokenAsync();
			}
		}
	}

	/**
	 * The result is handed to callbackManager 200 ms later on the main thread rather than at once,
	 * so the login callbacks run on the main looper after this method has returned.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Handler h = new Handler(Looper.getMainLooper());
		// 200ms遅延させてからコールバックに渡す
		h.postDelayed(new Runnable(){
			public void run(){
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}, 200);
	}

	/**
	 * True only when a current token exists and grants both permissions from getPermissions;
	 * expiry is not checked here.
	 */
	public boolean isLoggedIn() {
		boolean result = false;
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if(accessToken != null){
			result = accessToken.getPermissions().containsAll(getPermissions());
		}
		return result;
	}

	/**
	 * Shows at most one dialog at a time; dismissLoginDialog clears the reference so that the next
	 * call can show a new one.
	 */
	public void showLoginDialog(SherlockFragmentActivity activity){
		if(progress == null) {
			progress = ProgressDialogFragment.show(activity, R.string.facebook_login_dialog);
		}
	}

	public void dismissLoginDialog(){
		if(progress != null) {
			progress.dismiss();
			progress = null;
		}
	}

	// アプリで使用するパーミッションのリスト
	private List<String> getPermissions() {
		// initialize and isLoggedIn both compare tokens against this list, so adding a permission
		// here logs out users whose saved token lacks it.
		List<String> permissions = new ArrayList<String>();
		permissions.add("email");
		permissions.add("user_friends");
		return permissions;
	}

	/**
	 * Each call registers a new callback on the shared callbackManager before starting the login.
	 * On success the profile is fetched and saved before callback sees the result; cancel and
	 * error report false with no user. callback may be null.
	 */
	public void login(final FacebookCallbacks.FacebookLoginCallback callback) {
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				getMyInfo(callback);
			}
			@Override
			public void onCancel() {
				Config.logDebug("ログインキャンセル");
				if(callback != null) {
					callback.loginDidFinished(false, null);
				}
			}

			@Override
			public void onError(FacebookException exception) {
				Config.logDebug(exception.toString());
				if(callback != null) {
					callback.loginDidFinished(false, null);
				}
			}
		});
		loginManager.logInWithReadPermissions(activity, getPermissions());
	}

	/**
	 * Adapts the login callback to the profile callback. The user is saved only on success, but
	 * the same success flag and user are reported either way.
	 */
	private void getMyInfo(final FacebookCallbacks.FacebookLoginCallback callback)
	{
		getMyInfo(new FacebookCallbacks.FacebookGetMyInfoCallback(){
			@Override
			public void getMyInfoDidFinished(boolean success, GraphUser user)
			{
				if(success) {
					saveMyInfo(user);
				}
				if(callback != null) {
					callback.loginDidFinished(success, user);
				}
			}
		});
	}

	/**
	 * Asynchronously requests the current user's id, name, installed flag and a 100x100 picture in
	 * the app's locale. A null JSON body logs the response error and reports failure, and a user
	 * rejected by isValid also reports failure; in both cases me is left unchanged.
	 */
	public void getMyInfo(final FacebookCallbacks.FacebookGetMyInfoCallback callback) {
		GraphRequest request = GraphRequest.newMeRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONObjectCallback(){
					@Override
					public void onCompleted(JSONObject object, GraphResponse response) {
						if(object == null) {
							Config.logDebug(response.getError().toString());
							if(callback != null) {
								callback.getMyInfoDidFinished(false, null);
							}
						} else {
							GraphUser user = new GraphUser(object);
							if(user.isValid()) {
								me = user;
								if(callback != null) {
									callback.getMyInfoDidFinished(true, user);
								}
							} else {
								if(callback != null) {
									callback.getMyInfoDidFinished(false, null);
								}
							}
						}
					}
				});
		// The parameters are read, extended and written back, so any parameters the SDK already
		// placed on the request are kept.
		Bundle params = request.getParameters();
		params.putString("fields", "id,name,installed,picture.width(100).height(100)");
		params.putString("locale", activity.getString(R.string.facebook_locale));
		request.setParameters(params);
		request.executeAsync();
	}

	/**
	 * The id is stored locally and the config written before the server is told about the account.
	 */
	private void saveMyInfo(GraphUser user) {
		DataManager dm = DataManager.sharedManager();
		dm.setFacebookUserId(user.getId());
		dm.writeConfig();
		ZwApiClient apiClient = ZwApiClient.sharedClient();
		apiClient.addFacebookAccount();
	}

	/**
	 * Clears the SDK session, blanks the stored id and asks the server to remove the account;
	 * friendList, friendInfo and me keep their contents.
	 */
	public void logout() {
		LoginManager.getInstance().logOut();
		DataManager dm = DataManager.sharedManager();
		dm.setFacebookUserId("");
		dm.writeConfig();
		ZwApiClient apiClient = ZwApiClient.sharedClient();
		apiClient.deleteFacebookAccount();
	}

	/**
	 * Starts paging with no users gathered yet and no cursor parameters.
	 */
	public void getFriendList(final FacebookCallbacks.FacebookGetFriendListCallback callback) {
		getNextFriendList(null, null, callback);
	}

	/**
	 * Each call copies the users gathered so far into a new list, requests one page of up to 100
	 * friends and appends the valid ones. It then either recurses with the next page's cursor
	 * parameters or hands the whole list on. A failed page reports failure, and the users gathered
	 * from earlier pages are dropped.
	 */
	private void getNextFriendList(final List<GraphUser> friendUsers, final Bundle params,
			final FacebookCallbacks.FacebookGetFriendListCallback callback) {
		final List<GraphUser> list = new ArrayList<GraphUser>();
		if(friendUsers != null) {
			list.addAll(friendUsers);
		}
		GraphRequest request = GraphRequest.newMyFriendsRequest(
				AccessToken.getCurrentAccessToken(),
				new GraphRequest.GraphJSONArrayCallback(){
					@Override
					public void onCompleted(JSONArray objects, GraphResponse response) {
						if(objects == null) {
							Config.logDebug(response.getError().toString());
							if(callback != null) {
								callback.getFriendListDidFinished(false, null);
							}
						} else {
							// JSON -> GraphUserオブジェクトに変換
							List<GraphUser> users = new ArrayList<GraphUser>();
							for(int i = 0; i < objects.length(); i++) {
								JSONObject friend = objects.optJSONObject(i);
								if(friend != null) {
									GraphUser user = new GraphUser(friend);
									if(user.isValid()) {
										users.add(user);
									}
								}
							}
							list.addAll(users);

							// ページ送りになっているか確認
							JSONObject paging = response.getJSONObject().optJSONObject("paging");
							if(paging == null) {
								convertToFriendList(list, callback);
							} else {
								String url = paging.optString("next");
								if(TextUtils.isEmpty(url)) {
									convertToFriendList(list, callback);
								} else {
									// Only the cursor keys are copied from the next URL; the other
									// query parameters are set again below. For example,
									// "…/friends?limit=100&after=abc" gives nextParams
									// {after=abc}.
									String[] strs = url.split("\\?");
									String query = strs[1];
									String[] queries = query.split("&");
									Bundle nextParams = new Bundle();
									for(String queryStr : queries) {
										String[] pair = queryStr.split("=");
										if(TextUtils.equals("offset", pair[0])
												|| TextUtils.equals("__after_id", pair[0])
												|| TextUtils.equals("after", pair[0])) {
											nextParams.putString(pair[0], pair[1]);
										}
									}
									getNextFriendList(list, nextParams, callback);
								}
							}
						}
					}
				});
		// Cursor parameters are merged first and fields, limit and locale are put afterwards, so
		// those three always carry the fixed values below.
		Bundle reqParam = request.getParameters();
		if(params != null) {
			reqParam.putAll(params);
		}
		reqParam.putString("fields", "id,name,installed,picture.width(100).height(100)");
		reqParam.putString("limit", "100");
		reqParam.putString("locale", activity.getString(R.string.facebook_locale));
		request.setParameters(reqParam);
		request.executeAsync();
	}

	/**
	 * Keeps only friends whose installed flag is set and replaces any earlier contents. The
	 * callback receives the shared friendList map itself, not a copy.
	 */
	private void convertToFriendList(List<GraphUser> users, FacebookCallbacks.FacebookGetFriendListCallback callback) {
		friendList.clear();
		for(GraphUser user : users) {
			if(user.isInstalled()) {
				friendList.put(user.getId(), user);
			}
		}
		callback.getFriendListDidFinished(true, friendList);
	}

	/**
	 * Fails at once when friendList is empty, so getFriendList must have completed first.
	 * Otherwise it sends every friend id with the current year and month to the API and converts
	 * the reply.
	 */
	public void getFriendInfo(final FacebookCallbacks.FacebookGetFriendInfoCallback callback) {
		if(friendList.isEmpty()) {
			callback.getFriendInfoDidFinished(false, null);
		} else {
			List<String> keys = new ArrayList<String>();
			for(String key : friendList.keySet()) {
				keys.add(key);
			}
			Calendar calendar = GregorianCalendar.getInstance();
			final int year = calendar.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, so March is sent as 2.
			final int month = calendar.get(Calendar.MONTH);

			ZwApiClient apiClient = ZwApiClient.sharedClient();
			apiClient.getFriendInfo(
					year,
					month,
					keys,
					new ZwApiCallbacks.GetFriendInfoCallback() {
						@Override
						public void onSuccess(Map<String, Object> response) {
							convertToFriendInfo(response, callback);
						}
						@Override
						public void onFailure(int errorCode, String body) {
							Config.logDebug(body);
							callback.getFriendInfoDidFinished(false, null);
						}
					});
		}
	}

	/**
	 * Reshapes the API reply. Each entry of recent_status, and of the month and sum lists under
	 * ranking.day, ranking.seconds and ranking.point, becomes a map holding id, name and picture,
	 * the value under "day", "time" or "point", and the rank. On output "month" and "sum" become
	 * "monthly" and "total", and "seconds" becomes "time".
	 */
	private void convertToFriendInfo(Map<String, Object> response, FacebookCallbacks.FacebookGetFriendInfoCallback callback) {
		// 直近ステータス
		List<Map<String, Object>> recentStatus = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> status = (List<Map<String, Object>>) response.get("recent_status");
		for(Map<String, Object> data : status) {
			String id = (String)data.get("facebook_id");
			GraphUser user = null;
			// An id missing from friendList is treated as the current user, so its name and
			// picture are taken from me.
			if(friendList.containsKey(id)){
				user = friendList.get(id);
			} else {
				user = me;
			}
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("id", id);
			obj.put("name", user.getName());
			obj.put("picture", user.getPicture());
			obj.put("date", data.get("date"));
			obj.put("time", data.get("time"));
			obj.put("point", data.get("point"));
			recentStatus.add(obj);
		}

		// ランキング
		Map<String, Object> ranking = (Map<String, Object>) response.get("ranking");
		// 日数
		Map<String, Object> day = (Map<String, Object>) ranking.get("day");
		List<Map<String, Object>> dayMonthly = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> dayMonthlyRank = (List<Map<String, Object>>) day.get("month");
		for(Map<String, Object> data : dayMonthlyRank) {
			String id = (String)data.get("facebook_id");
			GraphUser user = null;
			if(friendList.containsKey(id)){
				user = friendList.get(id);
			} else {
				user = me;
			}
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("id", id);
			obj.put("picture", user.getPicture());
			obj.put("name", user.getName());
			obj.put("day", data.get("value"));
			obj.put("ranking", data.get("rank"));
			dayMonthly.add(obj);
		}
		List<Map<String, Object>> dayTotal = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> dayTotalRank = (List<Map<String, Object>>) day.get("sum");
		for(Map<String, Object> data : dayTotalRank) {
			String id = (String)data.get("facebook_id");
			GraphUser user = null;
			if(friendList.containsKey(id)){
				user = friendList.get(id);
			} else {
				user = me;
			}
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("id", id);
			obj.put("picture", user.getPicture());
			obj.put("name", user.getName());
			obj.put("day", data.get("value"));
			obj.put("ranking", data.get("rank"));
			dayTotal.add(obj);
		}
		// 時間
		Map<String, Object> time = (Map<String, Object>) ranking.get("seconds");
		List<Map<String, Object>> timeMonthly = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> timeMonthlyRank = (List<Map<String, Object>>) time.get("month");
		for(Map<String, Object> data : timeMonthlyRank) {
			String id = (String)data.get("facebook_id");
			GraphUser user = null;
			if(friendList.containsKey(id)){
				user = friendList.get(id);
			} else {
				user = me;
			}
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("id", id);
			obj.put("picture", user.getPicture());
			obj.put("name", user.getName());
			obj.put("time", data.get("value"));
			obj.put("ranking", data.get("rank"));
			timeMonthly.add(obj);
		}
		List<Map<String, Object>> timeTotal = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> timeTotalRank = (List<Map<String, Object>>) time.get("sum");
		for(Map<String, Object> data : timeTotalRank) {
			String id = (String)data.get("facebook_id");
			GraphUser user = null;
			if(friendList.containsKey(id)){
				user = friendList.get(id);
			} else {
				user = me;
			}
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("id", id);
			obj.put("picture", user.getPicture());
			obj.put("name", user.getName());
			obj.put("time", data.get("value"));
			obj.put("ranking", data.get("rank"));
			timeTotal.add(obj);
		}
		// ポイント
		Map<String, Object> point = (Map<String, Object>) ranking.get("point");
		List<Map<String, Object>> pointMonthly = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> pointMonthlyRank = (List<Map<String, Object>>) point.get("month");
		for(Map<String, Object> data : pointMonthlyRank) {
			String id = (String)data.get("facebook_id");
			GraphUser user = null;
			if(friendList.containsKey(id)){
				user = friendList.get(id);
			} else {
				user = me;
			}
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("id", id);
			obj.put("picture", user.getPicture());
			obj.put("name", user.getName());
			obj.put("point", data.get("value"));
			obj.put("ranking", data.get("rank"));
			pointMonthly.add(obj);
		}
		List<Map<String, Object>> pointTotal = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> pointTotalRank = (List<Map<String, Object>>) point.get("sum");
		for(Map<String, Object> data : pointTotalRank) {
			String id = (String)data.get("facebook_id");
			GraphUser user = null;
			if(friendList.containsKey(id)){
				user = friendList.get(id);
			} else {
				user = me;
			}
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("id", id);
			obj.put("picture", user.getPicture());
			obj.put("name", user.getName());
			obj.put("point", data.get("value"));
			obj.put("ranking", data.get("rank"));
			pointTotal.add(obj);
		}
		// The local variables are reused for the output maps; the maps inside the response are not
		// modified.
		day = new HashMap<String, Object>();
		day.put("monthly", dayMonthly);
		day.put("total", dayTotal);
		time = new HashMap<String, Object>();
		time.put("monthly", timeMonthly);
		time.put("total", timeTotal);
		point = new HashMap<String, Object>();
		point.put("monthly", pointMonthly);
		point.put("total", pointTotal);
		ranking = new HashMap<String, Object>();
		ranking.put("day", day);
		ranking.put("time", time);
		ranking.put("point", point);

		// friendInfo is cleared and refilled in place, and this same map is passed to the
		// callback.
		friendInfo.clear();
		friendInfo.put("recent_status", recentStatus);
		friendInfo.put("ranking", ranking);
		callback.getFriendInfoDidFinished(true, friendInfo);
	}

	/**
	 * Returns null until a successful conversion has filled friendInfo; the day, time and point
	 * getters rely on this null check.
	 */
	public Map<String, Object> getFriendRankingData() {
		if(friendInfo.isEmpty()) {
			return null;
		} else {
			return (Map<String, Object>)friendInfo.get("ranking");
		}
	}

	public List<Object> getFriendRecentStatusData() {
		if(friendInfo.isEmpty()) {
			return null;
		} else {
			return (List<Object>)friendInfo.get("recent_status");
		}
	}

	/**
	 * Returns a map with "monthly" and "total" lists whose entries hold id, name, picture, day and
	 * ranking.
	 */
	public Map<String, Object> getFriendDayRankingData() {
		Map<String, Object> rankingData = getFriendRankingData();
		if(rankingData == null) {
			return null;
		} else {
			return (Map<String, Object>)rankingData.get("day");
		}
	}

	/**
	 * Same shape as the day ranking, with each entry's value under "time".
	 */
	public Map<String, Object> getFriendTimeRankingData() {
		Map<String, Object> rankingData = getFriendRankingData();
		if(rankingData == null) {
			return null;
		} else {
			return (Map<String, Object>)rankingData.get("time");
		}
	}

	/**
	 * Same shape as the day ranking, with each entry's value under "point".
	 */
	public Map<String, Object> getFriendPointRankingData() {
		Map<String, Object> rankingData = getFriendRankingData();
		if(rankingData == null) {
			return null;
		} else {
			return (Map<String, Object>)rankingData.get("point");
		}
	}
}
