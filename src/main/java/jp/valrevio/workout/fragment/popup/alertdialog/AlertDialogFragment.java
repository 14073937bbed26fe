/*
 * Shows a non-cancelable message dialog and reports button taps back to the parent fragment. The
 * title, message and up to two button labels travel in the fragment arguments. show() replaces any
 * dialog already under the tag "alert_dialog" in the given manager. onActivityCreated lays out
 * only the parts whose text is non-empty. The click listener hands the pressed button and the
 * caller's integer tag to the parent's OnClickAlertDialogListener, then dismisses. The dialog must
 * be shown through a child fragment manager of a ZeroWorkoutFragment, because the click handler
 * casts its parent to that type.
 */
package jp.valrevio.workout.fragment.popup.alertdialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutDialogFragment;
import jp.valrevio.workout.component.ZeroWorkoutFragment;

public class AlertDialogFragment extends ZeroWorkoutDialogFragment {

	private static final String KEY_TITLE    = "title_id";
	private static final String KEY_MESSAGE  = "message_id";
	private static final String KEY_POSITIVE = "positive_id";
	private static final String KEY_NEGATIVE = "negative_id";
	private static final String KEY_TAG      = "tag";

	/**
	 * Values passed as whichButton, so the parent can tell which of the two buttons was tapped.
	 */
	public static final int BUTTON_POSITIVE = 1;
	public static final int BUTTON_NEGATIVE = 2;

	public static void show(FragmentManager childFragmentManager, AlertDialogParams params) {

		// Only one alert is kept per manager: an earlier one under the same tag is dismissed
		// before the new one is added.
		AlertDialogFragment fragment = (AlertDialogFragment) childFragmentManager.findFragmentByTag("alert_dialog");

		if (fragment != null) {
			fragment.dismiss();
		}

		Bundle args = new Bundle();
		args.putString(KEY_TITLE, params.getTitle());
		args.putString(KEY_MESSAGE, params.getMessage());
		args.putString(KEY_POSITIVE, params.getPositive());
		args.putString(KEY_NEGATIVE, params.getNegative());
		// The caller's tag comes back unchanged in the click callback, letting one parent tell
		// several alerts apart.
		args.putInt(KEY_TAG, params.getTag());

		AlertDialogFragment alertDialog = new AlertDialogFragment();
		alertDialog.setArguments(args);
		// Any exception from showing is swallowed and no dialog appears. For example, this happens
		// when the manager's state has already been saved.
		try {
			alertDialog.setCancelable(false);
			alertDialog.show(childFragmentManager, "alert_dialog");
		} catch (Exception e) {}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final TextView   title        = (TextView) findViewById(R.id.title);
		final TextView   message      = (TextView) findViewById(R.id.message);
		final View       lineMessage  = findViewById(R.id.line_message);
		final LinearLayout btnLayout   = (LinearLayout) findViewById(R.id.button_layout);
		final View       lineButton   = findViewById(R.id.line_button);
		final Button     positive     = (Button) findViewById(R.id.btn_positive);
		final Button     negative     = (Button) findViewById(R.id.btn_negative);

		Bundle args = getArguments();

		String strTitle    = args.getString(KEY_TITLE);
		String strMessage  = args.getString(KEY_MESSAGE);
		String strPositive = args.getString(KEY_POSITIVE);
		String strNegative = args.getString(KEY_NEGATIVE);

		if (TextUtils.isEmpty(strTitle)) {
			title.setVisibility(View.GONE);
		} else {
			title.setText(strTitle);
		}

		if (TextUtils.isEmpty(strMessage)) {
			message.setVisibility(View.GONE);
		} else {
			message.setText(strMessage);
		}
		
		// The divider between title and message is shown only when both are present.
		if (TextUtils.isEmpty(strTitle) || TextUtils.isEmpty(strMessage)) {
			
			lineMessage.setVisibility(View.GONE);
		}

		if (TextUtils.isEmpty(strPositive) && TextUtils.isEmpty(strNegative)) {
			btnLayout.setVisibility(View.GONE);
		} else {
			if (TextUtils.isEmpty(strPositive)) {
				positive.setVisibility(View.GONE);
			} else {
				positive.setText(strPositive);
				positive.setOnClickListener(onClickButton);
			}

			if (TextUtils.isEmpty(strNegative)) {
				negative.setVisibility(View.GONE);
			} else {
				negative.setText(strNegative);
				negative.setOnClickListener(onClickButton);
			}
			
			// Two buttons get left- and right-shaped backgrounds. A single button takes the full
			// background, and the divider between buttons is hidden.
			if (!TextUtils.isEmpty(strPositive) && !TextUtils.isEmpty(strNegative)) {
				
				positive.setBackgroundResource(R.drawable.alert_dialog_button_left);
				negative.setBackgroundResource(R.drawable.alert_dialog_button_right);
			} else {
				
				if (!TextUtils.isEmpty(strPositive)) {
					
					positive.setBackgroundResource(R.drawable.alert_dialog_button);
				} else {
					
					negative.setBackgroundResource(R.drawable.alert_dialog_button);
				}

				lineButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
    protected int getLayoutId() {
	    return R.layout.activity_main_fragment_popup_alert;
    }

	@Override
	protected View.OnClickListener onClickButton() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// getParentFragment() is null when the dialog is shown from an activity's own
				// manager, and the next line would then throw.
				ZeroWorkoutFragment parent = (ZeroWorkoutFragment) getParentFragment();
				OnClickAlertDialogListener onClickAlertDialog = parent.onClickAlertDialogListener();
				int tag = getArguments().getInt(KEY_TAG);

				if (onClickAlertDialog != null) {
					switch (v.getId()) {
					case R.id.btn_positive:
						onClickAlertDialog.onClick(BUTTON_POSITIVE, tag);
						break;
					case R.id.btn_negative:
						onClickAlertDialog.onClick(BUTTON_NEGATIVE, tag);
						break;
					default:
						break;
					}
				}
				// The dialog closes after any tap, whether or not the parent supplied a listener.
				dismiss();
			}
		};
	}
}
