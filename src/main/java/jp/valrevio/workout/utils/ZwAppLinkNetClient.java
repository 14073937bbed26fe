/*
 * Fetches the recommended-app menu items for an app id over HTTP and hands them to an
 * OnGetMenuItemListener as a list of MenuItem objects. One lazily created instance is shared.
 * getMenuItem builds the query and passes an anonymous response handler that keeps itself in
 * runningHandlers until onFinish. That handler parses the JSON body on success and reports either
 * the list or a failure to the listener.
 */
package jp.valrevio.workout.utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.ateam.app.link.net.listener.OnGetMenuItemListener;
import jp.co.ateam.app.link.net.model.MenuItem;
import jp.valrevio.workout.R;
import jp.valrevio.workout.config.Config;

/**
 * Shared HTTP client for the recommended-app list in the drawer. Requests go to the
 * app_link_base_url setting, read through Config, so Config must be initialized first.
 */
public class ZwAppLinkNetClient extends AsyncHttpClient {
	/**
	 * The one instance handed out by sharedClient(); it stays null until the first call.
	 */
	private static ZwAppLinkNetClient sharedClient;

	/**
	 * loopj 1.4.4 reaches a handler from the main looper only through a weak reference, so an
	 * answer was lost when garbage collection came first: each handler is held until it finishes.
	 */
	private final Set<AsyncHttpResponseHandler> runningHandlers =
			Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	public static ZwAppLinkNetClient sharedClient() {
		// Created on the first call; every later call returns that same instance.
		if (sharedClient == null) {
			sharedClient = new ZwAppLinkNetClient();
		}
		return sharedClient;
	}

	/**
	 * GET menu_items?app_id=... , answered with {"menu_items":[{"title", "caption", "icon_url",
	 * "url_scheme", "link_url"}, ...]}. The response handler is made on the calling thread, so a
	 * call from the main thread gets onSuccess and onFailure on the main thread.
	 */
	public void getMenuItem(final OnGetMenuItemListener listener, String appId) {
		RequestParams params = new RequestParams();
		params.put("app_id", appId);
		get(Config.getString(R.string.app_link_base_url) + "menu_items", params, new AsyncHttpResponseHandler() {
			{
				// An instance initializer runs while the handler is being constructed, so the
				// handler is held before get() even sends the request.
				runningHandlers.add(this);
			}

			@Override
			public void onFinish() {
				// Releases the hold once the request has ended, so the set only holds requests
				// still in flight.
				runningHandlers.remove(this);
			}

			@Override
			public void onSuccess(int statusCode, String content) {
				List<MenuItem> menuItems = new ArrayList<MenuItem>();
				try {
					// A body that is not a JSON object or has no menu_items array throws here and
					// becomes a failure. Missing fields inside an item do not fail, because
					// optString gives them an empty string. For example, {"menu_items":[]} gives
					// onSuccess with an empty list.
					JSONArray items = new JSONObject(content).getJSONArray("menu_items");
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						menuItems.add(new MenuItem(item.optString("title"), item.optString("caption"),
								item.optString("icon_url"), item.optString("url_scheme"), item.optString("link_url")));
					}
				} catch (JSONException e) {
					// Items parsed before the error are dropped; the listener gets only the
					// failure, with the success status code and the raw body.
					listener.onFailure(statusCode, content);
					return;
				}
				listener.onSuccess(menuItems);
			}

			@Override
			public void onFailure(int statusCode, Throwable error, String content) {
				// The Throwable is not passed on; the listener sees only the status code and the
				// body.
				listener.onFailure(statusCode, content);
			}
		});
	}
}
