/*
 * Asks the user once to leave a store review and records their answer. showIfNeed shows the popup
 * only while DataManager's shown flag is false, and it sets that flag first. Each button passes a
 * flag to setShowReviewTime, writes the config and dismisses, and the positive button then opens
 * the review page from Config.
 */
package jp.valrevio.workout.fragment.popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutDialogFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.DataManager;

public class ReviewPopupFragment extends ZeroWorkoutDialogFragment {

    private DataManager dataMgr;

    public static boolean showIfNeed(FragmentManager fm) {
        DataManager dataMgr = DataManager.sharedManager();
        if (dataMgr.isShowReview()) {
            return false;
        } else {
            // Setting the flag before showing means a second call returns false even before any
            // button is pressed.
            dataMgr.setIsShowReview(true);
            ReviewPopupFragment fragment = new ReviewPopupFragment();
            fragment.show(fm, null);
            return true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init
        dataMgr = DataManager.sharedManager();

        TextView msg = (TextView) findViewById(R.id.message);
        msg.setText(getString(R.string.review_message, getString(R.string.app_name)));

        // init & set button
        setupButton(R.id.btn_positive, 0, 0);
        setupButton(R.id.btn_neutral, 0, 0);
        setupButton(R.id.btn_negative, 0, 0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_fragment_popup_review;
    }

    @Override
    protected android.view.View.OnClickListener onClickButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                // Positive and negative both pass false to setShowReviewTime, while neutral passes
                // true. Every branch writes the config before dismissing.
                case R.id.btn_positive:
                    dataMgr.setShowReviewTime(false);
                    dataMgr.writeConfig();
                    dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.googlePlayReviewUrl())));
                    break;

                case R.id.btn_neutral:
                    dataMgr.setShowReviewTime(true);
                    dataMgr.writeConfig();
                    dismiss();
                    break;

                case R.id.btn_negative:
                    dataMgr.setShowReviewTime(false);
                    dataMgr.writeConfig();
                    dismiss();
                    break;

                // Any other view id still persists the config and closes the dialog.
                default:
                    dataMgr.writeConfig();
                    dismiss();
                    break;
                }
            }
        };
    }
}
