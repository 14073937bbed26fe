/*
 * Backend calls come in two kinds. Reads and user setup (createUser, checkLockStatus, getInitData,
 * unlockProduct) parse the answer through JsonResponseHandler into model objects for a listener.
 * Writes (workouts, Facebook link and unlink) go through sendOrKeep, report nothing, and on
 * failure are stored by DataManager, which later replays them with sendFailureConnection.
 * getFriendInfo turns its answer into nested maps with Config.convertToMap, and every handler
 * derives from HeldResponseHandler so it stays referenced until its request ends.
 */
package jp.valrevio.workout.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.valrevio.api.listener.OnCheckLockStatusListener;
import jp.valrevio.api.listener.OnCreateUserListener;
import jp.valrevio.api.listener.OnGetInitDataListener;
import jp.valrevio.api.listener.OnUnlockProductListener;
import jp.valrevio.api.model.InitData;
import jp.valrevio.api.model.LockStatus;
import jp.valrevio.api.model.Product;
import jp.valrevio.api.model.User;
import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.callback.ZwApiCallbacks;

/**
 * Shared HTTP client for the app's backend at api_base_url. Parameters are sent form encoded
 * (in the query for GET), answers are JSON and every callback runs on the main looper.
 * Failures reach listeners as onFailure(statusCode, body): status 0 and the exception message
 * when no response came. Failed requests that change the backend are handed to DataManager,
 * which sends them again through sendFailureConnection.
 */
public class ZwApiClient extends AsyncHttpClient {
	/** Method codes stored with a failed request in DataManager's connections. */
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;

	private static final String PATH_USERS = "users";
	private static final String PATH_LOCK_STATUS = "lock_status";
	private static final String PATH_INIT_DATA = "init_data";
	private static final String PATH_UNLOCK_PRODUCT = "products/unlock";
	private static final String PATH_WORKOUTS = "workouts";
	private static final String PATH_ADD_FACEBOOK_ACCOUNT = "facebook_accounts";
	private static final String PATH_DELETE_FACEBOOK_ACCOUNT = "facebook_accounts/delete";
	private static final String PATH_FRIEND_INFO = "friend_info";

	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Created lazily and never replaced, so every request goes through the same client instance.
	 */
	private static ZwApiClient sharedClient;

	/** Handlers of the requests still running; see HeldResponseHandler. */
	private static final Set<AsyncHttpResponseHandler> runningHandlers =
			Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	public static ZwApiClient sharedClient() {
		if (sharedClient == null) {
			sharedClient = new ZwApiClient();
		}
		return sharedClient;
	}

	/** The base URL is read on every request, from the app's settings. */
	private String url(String path) {
		// Needs Config.initialize to have run; a changed setting takes effect on the next request.
		return Config.getString(R.string.api_base_url) + path;
	}

	public void createUser(final OnCreateUserListener listener) {
		// The form body is empty; the new user's fields come back only in the answer.
		post(url(PATH_USERS), new RequestParams(), new JsonResponseHandler() {
			@Override
			void onSuccess(JSONObject json) {
				listener.onSuccess(new User(json));
			}
			@Override
			void onFailure(int statusCode, String body) {
				listener.onFailure(statusCode, body);
			}
		});
	}

	public void checkLockStatus(final OnCheckLockStatusListener listener, String userId, String productId) {
		RequestParams params = new RequestParams();
		params.put("user_id", userId);
		params.put("product_id", productId);
		get(url(PATH_LOCK_STATUS), params, new JsonResponseHandler() {
			@Override
			void onSuccess(JSONObject json) {
				listener.onSuccess(new LockStatus(json));
			}
			@Override
			void onFailure(int statusCode, String body) {
				listener.onFailure(statusCode, body);
			}
		});
	}

	public void getInitData(final OnGetInitDataListener listener, String userId) {
		RequestParams params = new RequestParams();
		params.put("user_id", userId);
		get(url(PATH_INIT_DATA), params, new JsonResponseHandler() {
			@Override
			void onSuccess(JSONObject json) {
				listener.onSuccess(new InitData(json));
			}
			@Override
			void onFailure(int statusCode, String body) {
				listener.onFailure(statusCode, body);
			}
		});
	}

	public void unlockProduct(final OnUnlockProductListener listener, String userId, String productId) {
		RequestParams params = new RequestParams();
		params.put("user_id", userId);
		params.put("product_id", productId);
		post(url(PATH_UNLOCK_PRODUCT), params, new JsonResponseHandler() {
			@Override
			void onSuccess(JSONObject json) {
				// optJSONObject gives null for a missing "user" or "product" key, and that null is
				// passed to the model constructor as it is.
				listener.onSuccess(new User(json.optJSONObject("user")), new Product(json.optJSONObject("product")));
			}
			@Override
			void onFailure(int statusCode, String body) {
				listener.onFailure(statusCode, body);
			}
		});
	}

	/**
	 * Month is zero-based as Calendar gives it; the backend takes it one-based.
	 */
	public void registerWorkoutInfo(int set, int level, int parts, int points, int trainingSec,
			int year, int month, int day, int hour, int minute, int sec) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", DataManager.sharedManager().userId());
		params.put("set", Integer.toString(set));
		params.put("level", Integer.toString(level));
		params.put("parts", Integer.toString(parts));
		params.put("points", Integer.toString(points));
		params.put("training_sec", Integer.toString(trainingSec));
		params.put("year", Integer.toString(year));
		// Example: a workout in January arrives as month 0 and is sent as "1".
		params.put("month", Integer.toString(month + 1));
		params.put("day", Integer.toString(day));
		params.put("hour", Integer.toString(hour));
		params.put("minute", Integer.toString(minute));
		params.put("sec", Integer.toString(sec));
		sendOrKeep(PATH_WORKOUTS, params);
	}

	public void addFacebookAccount() {
		DataManager dataManager = DataManager.sharedManager();
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", dataManager.userId());
		// facebookUserId is read now, so a later replay sends the value of this moment.
		params.put("facebook_id", dataManager.facebookUserId());
		sendOrKeep(PATH_ADD_FACEBOOK_ACCOUNT, params);
	}

	/**
	 * Unlinks whatever Facebook id the user has; FacebookManager has already cleared its own.
	 */
	public void deleteFacebookAccount() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", DataManager.sharedManager().userId());
		sendOrKeep(PATH_DELETE_FACEBOOK_ACCOUNT, params);
	}

	/** Posts a request that changes the backend; when it fails, DataManager keeps it to resend. */
	private void sendOrKeep(final String path, final Map<String, String> params) {
		post(url(path), new RequestParams(params), new HeldResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The same path and params map are kept, so a replay sends exactly these fields.
				// The status and body of the failure are dropped, and on success nothing is
				// called.
				DataManager.sharedManager().addFailureConnection(path, params, METHOD_POST);
			}
		});
	}

	/**
	 * Month is zero-based as Calendar gives it; the backend takes it one-based. The Facebook ids
	 * go comma separated.
	 */
	public void getFriendInfo(int year, int month, List<String> facebookIds, final ZwApiCallbacks.GetFriendInfoCallback callback) {
		StringBuilder ids = new StringBuilder();
		for (String facebookId : facebookIds) {
			// Example: ["12", "34", "56"] becomes "12,34,56"; an empty list sends an empty string.
			if (ids.length() > 0) {
				ids.append(',');
			}
			ids.append(facebookId);
		}
		RequestParams params = new RequestParams();
		params.put("user_id", DataManager.sharedManager().userId());
		params.put("year", Integer.toString(year));
		params.put("month", Integer.toString(month + 1));
		params.put("facebook_ids", ids.toString());
		get(url(PATH_FRIEND_INFO), params, new HeldResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String body = bodyString(responseBody);
				Map<String, Object> info;
				try {
					// Nested objects and arrays become maps and lists, and JSON numbers stay
					// Integer, Long or Double.
					info = Config.convertToMap(new JSONObject(body));
				} catch (JSONException e) {
					// An answer that is not a JSON object counts as a failure, carrying the raw
					// text.
					callback.onFailure(statusCode, body);
					return;
				}
				callback.onSuccess(info);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				callback.onFailure(statusCode, failureBody(responseBody, error));
			}
		});
	}

	/**
	 * Sends again a request kept by DataManager. The callback gets the connection id on success;
	 * a failed one is not kept again (DataManager still holds it).
	 */
	public void sendFailureConnection(String path, Map<String, String> params, int method, final String connectionId,
			final ZwApiCallbacks.SendFailureConnectionCallback callback) {
		AsyncHttpResponseHandler handler = new HeldResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				callback.onSuccess(connectionId);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				callback.onFailure();
			}
		};
		// Any code other than METHOD_GET, including unknown ones, is sent as a POST.
		if (method == METHOD_GET) {
			get(url(path), new RequestParams(params), handler);
		} else {
			post(url(path), new RequestParams(params), handler);
		}
	}

	private static String bodyString(byte[] responseBody) {
		// The body is decoded as UTF-8 whatever charset the response declares, and a response
		// without a body gives "".
		return responseBody == null ? "" : new String(responseBody, UTF_8);
	}

	private static String failureBody(byte[] responseBody, Throwable error) {
		// The exception text is used only when no body came at all, as with a timeout or no
		// network; that message may itself be null.
		if (responseBody == null && error != null) {
			return error.getMessage();
		}
		return bodyString(responseBody);
	}

	/**
	 * loopj 1.4.4 passes an answer to its handler on the main looper through a weak reference only,
	 * so a handler that nothing else holds can be collected before the answer arrives, and the answer
	 * is lost. Each handler is therefore held from its request until it has finished.
	 */
	private static class HeldResponseHandler extends AsyncHttpResponseHandler {
		HeldResponseHandler() {
			// Added in the constructor, which runs where the request is made, and removed in
			// onFinish on the main looper, hence the synchronized set.
			runningHandlers.add(this);
		}

		@Override
		public void onFinish() {
			// onFinish follows success and failure alike, so the handler leaves the set either
			// way.
			runningHandlers.remove(this);
		}
	}

	/** Hands a JSON object answer to onSuccess; an answer that is no JSON object is a failure. */
	private abstract static class JsonResponseHandler extends HeldResponseHandler {
		/**
		 * Package-private overloads of the library's callback names: subclasses implement these,
		 * and the public byte-array versions below feed them.
		 */
		abstract void onSuccess(JSONObject json);

		abstract void onFailure(int statusCode, String body);

		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			String body = bodyString(responseBody);
			JSONObject json;
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				// A body that fails to parse, including an empty one or a JSON array, goes to
				// onFailure with the success status code.
				onFailure(statusCode, body);
				return;
			}
			onSuccess(json);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			onFailure(statusCode, failureBody(responseBody, error));
		}
	}
}
