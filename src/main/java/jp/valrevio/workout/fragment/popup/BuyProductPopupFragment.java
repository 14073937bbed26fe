/*
 * Offers the upgrade product in two ways: through the metaps offer wall, or through an in-app
 * purchase request handled by IABManager. onActivityCreated wires the visible buttons to the
 * shared click listener and fills in the illustration, the step text and the background. A buy
 * click hands iabCallback to IABManager. On success the callback records the purchase in
 * DataManager, persists it and shows a success alert; on failure it shows an error alert, and on
 * cancellation it does nothing. The purchase callbacks leave the popup open, and the cancel button
 * is what dismisses it.
 */
package jp.valrevio.workout.fragment.popup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutDialogFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogParams;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.IABManager;
import jp.valrevio.workout.utils.callback.IABManagerCallback;

import net.metaps.sdk.Factory;

public class BuyProductPopupFragment extends ZeroWorkoutDialogFragment {

    private DataManager dataMgr;

    /**
     * Only the workout_upgrade id is acted on in the success path. Any other product id reaches
     * this callback without changing stored state or showing anything.
     */
    private IABManagerCallback iabCallback = new IABManagerCallback() {

        @Override
        public void onSuccessPurchase(String productId, boolean restore) {
            if ("workout_upgrade".equals(productId)) {
                // Both updates are made in memory first, and writeConfig then persists them
                // together before the success alert appears.
                dataMgr.doneRecommendUpgrade();
                dataMgr.addDidBuyProductId(productId);
                dataMgr.writeConfig();

                AlertDialogParams params = new AlertDialogParams();
                params.setTitle(R.string.upgrade_success_title_buy);
                params.setMessage(R.string.upgrade_success_message);
                params.setPositive(R.string.ok);
                // The alert goes to the fragment manager this popup was added to, not to its child
                // manager, so it is shown alongside the popup rather than nested in it.
                AlertDialogFragment.show(getFragmentManager(), params);
            }
        }

        @Override
        public void onFailedPurchase() {
            AlertDialogParams params = new AlertDialogParams();
            params.setTitle(R.string.upgrade_failure_title);
            params.setMessage(R.string.upgrade_failure_message);
            params.setPositive(R.string.ok);
            AlertDialogFragment.show(getFragmentManager(), params);
        }

        @Override
        public void onCancelledPurchase() {
            // empty
        }
    };

    /**
     * The tag lookup keeps a second tap from opening a second purchase popup.
     */
    public static void show(FragmentManager fm) {
        String fragmentName = "upgrade_popup";
        Fragment f = fm.findFragmentByTag(fragmentName);
        if (f == null) {
            BuyProductPopupFragment fragment = new BuyProductPopupFragment();
            fragment.show(fm, fragmentName);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_fragment_popup_buy;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // init
        dataMgr = DataManager.sharedManager();

        // init & set button
        setupButton(R.id.upgrade_reward_top, R.drawable.button_upgrade_blue, R.drawable.button_upgrade_blue_touch);
        setupButton(R.id.upgrade_reward_bottom, R.drawable.button_upgrade_blue, R.drawable.button_upgrade_blue_touch);
        setupButton(R.id.upgrade_buy_top, R.drawable.button_upgrade_black, 0);
        setupButton(R.id.upgrade_buy_bottom, R.drawable.button_upgrade_black, 0);
        setupButton(R.id.upgrade_cancel_bottom, R.drawable.button_upgrade_white, R.drawable.button_upgrade_white_touch);

        View v = findViewById(R.id.upgrade_debug_bottom);
        v.setVisibility(View.GONE);
        v.setEnabled(false);

        // イラストの設定
        ImageView view = (ImageView) findViewById(R.id.upgrade_illust);
        view.setImageBitmap(Config.getBitmap(R.drawable.upgrade_illust));

        TextView desc = (TextView) findViewById(R.id.how_to_step_4_desc);
        // Step 4's description is a format string filled in with the app name.
        desc.setText(getString(R.string.product_how_to_reward_step_4_desc, getString(R.string.app_name)));

        setBackground(findViewById(R.id.scroll_view), R.drawable.background_upgrade);
    }

    private void debugUpgrade() {
        dataMgr.addDebugDidBuyProductId("workout_upgrade");
        dismiss();
        AlertDialogParams params = new AlertDialogParams();
        params.setTitle(R.string.upgrade_success_title_buy);
        params.setMessage(R.string.upgrade_success_message);
        params.setPositive(R.string.ok);
        AlertDialogFragment.show(getFragmentManager(), params);
    }

    @Override
    protected View.OnClickListener onClickButton() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                // The top and bottom copies of each button share one case, so both behave the same
                // way.
                case R.id.upgrade_reward_top:
                case R.id.upgrade_reward_bottom:
                    // Opens the offer wall for the current activity, passing the stored user id
                    // and the workout_upgrade id. Its outcome does not go through iabCallback.
                    Factory.launchOfferWall(getSherlockActivity(), dataMgr.userId(), "workout_upgrade");
                    break;

                case R.id.upgrade_buy_top:
                case R.id.upgrade_buy_bottom:
                    IABManager.sharedManager().sendPurchaseReuquest("workout_upgrade", iabCallback);
                    break;

                case R.id.upgrade_cancel_bottom:
                    dismiss();
                    break;

                case R.id.upgrade_debug_bottom:
                    debugUpgrade();
                    break;
                }
            }
        };
    }
}
