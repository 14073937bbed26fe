/*
 * One lazily created client sends every ad request. setup stores the media and user ids that
 * getAdvertisement, sendAdImp and sendAdClick add to each request, so setup has to come first.
 * sendPurchaseLog takes its own ids instead. The ad answer is parsed here into an ASuiroAd for the
 * listener, while event posts use a bare response handler and their outcome is not reported.
 */
package jp.valrevio.workout.utils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.ateam.a.suiro.listener.OnGetAdListener;
import jp.co.ateam.a.suiro.model.ASuiroAd;
import jp.valrevio.workout.R;

/**
 * Shared HTTP client for the drawer's menu ad: fetches the ad and reports its impressions, clicks
 * and purchases. Requests go to the asuiro_base_url setting, read from the activity passed in.
 */
public class ZwASuiroClient extends AsyncHttpClient {
	private static ZwASuiroClient sharedClient;

	/**
	 * Created on first use and kept for the life of the process, so the ids stored by setup apply
	 * to every later call.
	 */
	public static ZwASuiroClient sharedClient() {
		if (sharedClient == null) {
			sharedClient = new ZwASuiroClient();
		}
		return sharedClient;
	}

	private String mediaId;
	private String userId;

	/**
	 * Keeps the media and user ids sent with later ad requests, impressions and clicks. A null
	 * user id is left out of those requests.
	 */
	public void setup(SherlockFragmentActivity activity, String mediaId, String userId) {
		this.mediaId = mediaId;
		this.userId = userId;
	}

	/**
	 * GET ad?media_id=...&user_id=...&spot_id=... , answered with {"ad":{"ad_id", "image_url",
	 * "link_url"}}, or {"ad":null} when no ad is registered for the spot, which gives
	 * onSuccess(null). The listener may block (it downloads the ad image), so onSuccess and
	 * onFailure run on the client's worker thread, not on the calling thread.
	 */
	public void getAdvertisement(final OnGetAdListener listener, SherlockFragmentActivity activity, String spotId) {
		RequestParams params = new RequestParams();
		params.put("media_id", mediaId);
		params.put("user_id", userId);
		params.put("spot_id", spotId);
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, String content) {
				ASuiroAd ad = null;
				try {
					JSONObject json = new JSONObject(content);
					// isNull is true both for a JSON null and for a missing key, so an answer
					// without "ad" also ends in onSuccess(null).
					if (!json.isNull("ad")) {
						JSONObject item = json.getJSONObject("ad");
						// ad_id must be an int or a numeric string (getInt), or the JSONException
						// turns the answer into a failure; a missing image or link URL becomes ""
						// through optString.
						ad = new ASuiroAd(item.getInt("ad_id"), item.optString("image_url"), item.optString("link_url"));
					}
				} catch (JSONException e) {
					// A body that is not JSON, or an "ad" that is not an object, reaches onFailure
					// with the HTTP status and the raw body.
					listener.onFailure(statusCode, content);
					return;
				}
				listener.onSuccess(ad);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				listener.onFailure(statusCode, content);
			}
		};
		handler.setUseSynchronousMode(true);
		get(activity.getString(R.string.asuiro_base_url) + "ad", params, handler);
	}

	/** POST imp: media_id, user_id, ad_id, spot_id. */
	public void sendAdImp(SherlockFragmentActivity activity, String adId, String spotId) {
		sendAdEvent(activity, "imp", adId, spotId);
	}

	/** POST click: media_id, user_id, ad_id, spot_id. */
	public void sendAdClick(SherlockFragmentActivity activity, String adId, String spotId) {
		sendAdEvent(activity, "click", adId, spotId);
	}

	private void sendAdEvent(SherlockFragmentActivity activity, String path, String adId, String spotId) {
		RequestParams params = new RequestParams();
		params.put("media_id", mediaId);
		params.put("user_id", userId);
		params.put("ad_id", adId);
		params.put("spot_id", spotId);
		// A plain handler, so the outcome of the event post is not passed on.
		post(activity.getString(R.string.asuiro_base_url) + path, params, new AsyncHttpResponseHandler());
	}

	/** POST purchase: media_id, value, currency, user_id, as passed here. */
	public void sendPurchaseLog(SherlockFragmentActivity activity, String mediaId, String value, String currency, String userId) {
		RequestParams params = new RequestParams();
		params.put("media_id", mediaId);
		params.put("value", value);
		params.put("currency", currency);
		params.put("user_id", userId);
		post(activity.getString(R.string.asuiro_base_url) + "purchase", params, new AsyncHttpResponseHandler());
	}
}
