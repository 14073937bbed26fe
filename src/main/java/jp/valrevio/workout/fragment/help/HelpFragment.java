/*
 * Shows the app's help page in a WebView, loading the help_url string with JavaScript enabled
 * after clearing the cache. The WebViewClient keeps link navigation inside the view, but a mailto
 * link opens a mail through ShareManager whose body carries the app version, OS version, device
 * brand and model, and user id. The back key and the home item first step back through the WebView
 * history, and popView removes this screen only when there is none. popView also turns the
 * navigation drawer on or off depending on how deep the back stack was.
 */
package jp.valrevio.workout.fragment.help;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.MenuItem;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ShareManager;

/**
 * ヘルプを表示します.
 */
public class HelpFragment extends ZeroWorkoutFragment {
    /**
     * Tag name returned by getFragmentTag.
     */
    private static final String HELP_FRAGMENT = "HelpFragment";

    /** webview */
    private WebView webView;

    /**
     * ヘルプ画面を生成する.
     * 
     * @return HelpFragment
     */
    public static HelpFragment newInstance() {
        return new HelpFragment();
    }

    /**
     * ヘルプFragmentのタグ名を取得.
     * 
     * @return タグ名
     */
    public static String getFragmentTag() {
        return HELP_FRAGMENT;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.title_help);
        webView = (WebView)findViewById(R.id.detail_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A mailto link opens a prepared mail instead of navigating.
                if (url.startsWith("mailto:")) {
                    String version = "";
                    // If the package info lookup fails, the version stays an empty string in the
                    // mail body.
                    try {
                        version = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                                PackageManager.GET_ACTIVITIES).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    String osVersion = Build.VERSION.RELEASE;
                    String brand = Build.BRAND;
                    String model = Build.MODEL;
                    String userId = DataManager.sharedManager().userId();
                    // Removing the scheme leaves the address, so "mailto:x" becomes "x".
                    String ccAddress = url.replaceAll("mailto:", "");
                    ShareManager.sendMail(HelpFragment.this, ccAddress, getString(R.string.help_mail_title),
                            getString(R.string.help_mail_body, version, osVersion, brand,
                                    model, userId));
                    // After the mail is handed off, the current page is reloaded.
                    webView.reload();
                } else {
                    webView.loadUrl(url);
                }
                // Returning true keeps the WebView from loading the URL itself; the loadUrl call
                // above loads ordinary links in this same view.
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // キャッシュを削除
        webView.clearCache(true);
        String url = getString(R.string.help_url);
        webView.loadUrl(url);
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_main_fragment_help;
    }

    @Override
    protected int optionsMenuId() {
        return R.menu.option_menu_help;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.option_menu_close:
        case android.R.id.home:
            // The close item always leaves the screen, while home first goes back in the page
            // history.
            if (webView.canGoBack() && item.getItemId() == android.R.id.home) {
                webView.goBack();
            } else {
                popView();
            }
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    protected View.OnClickListener onClickButton() {
        return null;
    }

    @Override
    protected String beforeView() {
        return null;
    }

    /*
     * (非 Javadoc)
     * @see jp.valrevio.workout.component.ZeroWorkoutFragment#popView()
     */
    @Override
    public void popView() {
        final FragmentManager fm = getFragmentManager();

        // ルート画面ならドロワーあり
        final boolean useDrawer = (fm.getBackStackEntryCount() <= 1);
        // This pops exactly the top entry and everything above it, so the back stack must hold at
        // least one entry.
        fm.popBackStack(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getId(),
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        activity.setNavigationDrawerEnabled(useDrawer);
        activity.setNavigationDrawerSwipeEnabled(useDrawer);
    }

    @Override
    public void onBackPressed() {
        // The back key acts like home, going back in the page history before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            popView();
        }
    }
}
