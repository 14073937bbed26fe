/*
 * Shows a help page in a WebView, loading the address held in the question_url string resource
 * each time the activity is created. Links tapped on the page load into the same WebView rather
 * than being handed to another app. JavaScript is enabled, and the cache is cleared first so the
 * page is fetched afresh.
 */
package jp.valrevio.workout.fragment.question;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;

public class QuestionFragment extends ZeroWorkoutFragment {

	private static final String FRAGMENT = "QuestionFragment";
	private WebView webView;

	public static QuestionFragment newInstance() {
		return new QuestionFragment();
	}
	
	public static String getFragmentTag(){
    	 return FRAGMENT;
     }
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.title_question);

		webView = (WebView) findViewById(R.id.detail_view);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				webView.loadUrl(url);
				return true;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// Passing true also deletes the cache files on disk, not only the in-memory cache.
		webView.clearCache(true);

		String url = getString(R.string.question_url);
		webView.loadUrl(url);
	}

	@Override
	protected int layoutId() {

		return R.layout.activity_main_fragment_question;
	}

	@Override
	protected String beforeView() {

		return null;
	}

	@Override
	protected View.OnClickListener onClickButton() {

		return null;
	}
}
