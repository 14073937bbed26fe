/*
 * Shows a pending notice page, loaded from a URL held in DataManager, inside a WebView popup, then
 * hands over to the review popup. showIfNeed decides whether to open it. onActivityCreated sizes
 * the WebView, keeps the notice URL inside it and sends other links to an outside app. Both
 * buttons close the popup, and one also stores the URL as declined. onDismiss clears the stored
 * URL and calls ReviewPopupFragment.showIfNeed, so the two popups appear in sequence.
 */
package jp.valrevio.workout.fragment.popup;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutDialogFragment;
import jp.valrevio.workout.utils.DataManager;

public class InfoPopupFragment extends ZeroWorkoutDialogFragment {

    private DataManager dataMgr;

    /**
     * お知らせURLがあれば表示する
     *
     * @return bool お知らせを表示したかどうかを返す
     */
    public static boolean showIfNeed(FragmentManager childFragmentManager) {
        DataManager dataMgr = DataManager.sharedManager();
        String url = dataMgr.infoUrl();
        // TextUtils.isEmpty treats null and an empty string alike, so either one means no popup.
        // No tag is used here, so repeated calls can open more than one copy.
        if (TextUtils.isEmpty(url)) {
            return false;
        } else {
            new InfoPopupFragment().show(childFragmentManager, null);
            return true;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_fragment_popup_info;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        dataMgr = DataManager.sharedManager();

        // WebViewの設定をする
        final WebView infoView = (WebView) view.findViewById(R.id.info_view);

        // WebViewが表示された後に大きさを変える
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) infoView.getLayoutParams();
                float aspectRatio = 1.3571428f;
                // Resizing only when the width has changed stops a loop: setLayoutParams triggers
                // another layout pass and another callback. The height is the width times the
                // fixed ratio, rounded up.
                if (infoView.getWidth()!=lp.width) {
                    lp.width = infoView.getWidth();
                    lp.height = (int) Math.ceil(infoView.getWidth() * aspectRatio);
                    infoView.setLayoutParams(lp);
                }
            }
        });
        infoView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the notice URL loads in place. Any other link opens through an ACTION_VIEW
                // intent, and the WebView reloads so it stays on the notice.
                if (TextUtils.equals(url, dataMgr.infoUrl())) {
                    return false;
                } else {
                    // Intentでブラウザアプリを起動する
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    view.reload();
                    return true;
                }
            }
        });
        WebSettings setting = infoView.getSettings();
        setting.setLoadWithOverviewMode(true);
        setting.setJavaScriptEnabled(true);
        infoView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Clearing the cache makes each opening fetch the notice afresh.
        infoView.clearCache(true);
        infoView.loadUrl(dataMgr.infoUrl());

        // init & set button
        setupButton(R.id.btn_close, 0, 0);
        setupButton(R.id.btn_never_show_again, 0, 0);
    }

    @Override
    protected android.view.View.OnClickListener onClickButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (R.id.btn_never_show_again == v.getId()) {
                    // The URL is read here, before dismiss, because onDismiss blanks it
                    // afterwards.
                    dataMgr.addDeclineInfoUrls(dataMgr.infoUrl());
                    dataMgr.writeConfig();
                }
                dismiss();
            }
        };
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Blanking the in-memory URL makes a later showIfNeed return false until a new URL is set.
        dataMgr.setInfoUrl("");
        ReviewPopupFragment.showIfNeed(fragmentManager);
    }
}
