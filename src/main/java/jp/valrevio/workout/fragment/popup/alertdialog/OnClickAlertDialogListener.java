/*
 * Callback through which AlertDialogFragment reports the tapped button together with the alert's
 * tag.
 */
package jp.valrevio.workout.fragment.popup.alertdialog;

public interface OnClickAlertDialogListener {

	void onClick(int whichButton, int tag);
}
