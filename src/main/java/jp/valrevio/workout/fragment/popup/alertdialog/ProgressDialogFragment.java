/*
 * Shows a non-cancelable dialog that displays only a message. It replaces any earlier one under
 * the tag "progress_dialog" in the activity's support fragment manager. The two show overloads
 * differ only in whether the message arrives as a string resource or as text. Both return the new
 * dialog so the caller can dismiss it when its work ends. The message is carried in the arguments
 * and put on the view in onActivityCreated.
 */
package jp.valrevio.workout.fragment.popup.alertdialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutDialogFragment;

public class ProgressDialogFragment extends ZeroWorkoutDialogFragment {

    private static final String TAG = "progress_dialog";

    public static ProgressDialogFragment show(SherlockFragmentActivity activity, int messageId) {

        final FragmentManager fm = activity.getSupportFragmentManager();

        final ProgressDialogFragment existingDialog = (ProgressDialogFragment) fm.findFragmentByTag(TAG);
        if (fm.findFragmentByTag(TAG) != null) {
            existingDialog.dismiss();
        }

        final Bundle args = new Bundle();

        // The resource is resolved here, so the arguments carry only the final text.
        args.putString("message", activity.getString(messageId));

        final ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        dialog.show(fm, TAG);

        return dialog;
    }

    public static ProgressDialogFragment show(SherlockFragmentActivity activity, String message) {

        final FragmentManager fm = activity.getSupportFragmentManager();

        final ProgressDialogFragment existingDialog = (ProgressDialogFragment) fm.findFragmentByTag(TAG);
        if (fm.findFragmentByTag(TAG) != null) {
            existingDialog.dismiss();
        }

        final Bundle args = new Bundle();

        args.putString("message", message);

        final ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        dialog.show(fm, TAG);

        return dialog;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main_fragment_popup_progress;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Back presses and outside taps cannot close this dialog; only a dismiss call does.
        setCancelable(false);

        final TextView message = (TextView) findViewById(R.id.message);
        message.setText(getArguments().getString("message"));
    }

    @Override
    protected View.OnClickListener onClickButton() {
        // There are no buttons, so no click listener is supplied.
        return null;
    }
}
