/*
 * Shows column pages in a WebView, starting from the list page. Links under the column URL stay
 * inside the WebView; any other link is handed to another app through an ACTION_VIEW intent. Back
 * first walks the WebView history and finishes the activity once there is none.
 */
package jp.valrevio.workout.fragment.column;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;

/**
 * コラムを表示するフラグメント
 */
public class ColumnFragment extends ZeroWorkoutFragment {
	private static final String FRAGMENT = "ColumnFragment";

	/** webView */
	private WebView webView;
	
	public static ColumnFragment newInstance() {
		return new ColumnFragment();
	}

	public static String getFragmentTag() {
		return FRAGMENT;
	}

	@Override
	protected int layoutId() {
		return R.layout.activity_main_fragment_column;
	}

	@Override
	protected String beforeView() {
		return null;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.title_column);

		webView = (WebView) findViewById(R.id.detail_view);
		// 外部リンクならブラウザにて表示。外部ドメインへ
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean result;

				// 内部リンクなのでそのまま遷移させる
				// 内部リンクはコラムの一覧・各コラムのみ
				if (url.startsWith(getString(R.string.column_url))) {
					// The URL is loaded explicitly and true is returned, so the WebView does not
					// also start its own load of the same URL.
					webView.loadUrl(url);

					result = true;
				// 外部リンクにアクセス
				} else {
					// webView 読み込みを停止
					view.stopLoading();

					// ブラウザ起動
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					// NEW_TASK lets the viewer app start in its own task, and CLEAR_TOP is also
					// set on the intent.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// A link that no installed app opens is left unopened.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
					}

					// The page stays as it was; only the browser opens the link.
					result = true;
				}

				return result;
			}
		});

		// 設定情報を登録
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		// Passing true also deletes disk-cached files, so pages are fetched again each time the
		// fragment is created.
		webView.clearCache(true);

		// 一覧を表示させる
		String url = getString(R.string.column_url) + "?" + getString(R.string.column_url_para_1);
		// The list page URL is column_url followed by "?" and the column_url_para_1 string.
		webView.loadUrl(url);
	}

	/**
	 * ボタンを押した時に呼ばれるリスナー
	 *
	 * @return null
	 */
	@Override
	protected View.OnClickListener onClickButton() { return null; }

	@Override
	public void onBackPressed() {
		// Pages opened inside the WebView are stepped back through before the activity itself is
		// closed.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			activity.finish();
		}
	}
}
