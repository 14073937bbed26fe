/*
 * A plain holder filled in before a dialog is shown. Each text setter overwrites the earlier
 * value, and the int setters resolve through Config, so Config.initialize must already have run.
 */
package jp.valrevio.workout.fragment.popup.alertdialog;

import jp.valrevio.workout.config.Config;

/**
 * Texts and tag for AlertDialogFragment.show. String ids are resolved when set; a part never set
 * stays null, which the dialog hides. The tag is 0 unless set.
 */
public class AlertDialogParams {

	private String title;
	private String message;
	private String positive;
	private String negative;
	private int tag;

	public void setTitle(int resId) {
		this.title = Config.getString(resId);
	}

	public void setMessage(int resId) {
		this.message = Config.getString(resId);
	}

	/**
	 * Takes ready-made text, for messages built at run time, such as formatted ones.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	public void setPositive(int resId) {
		this.positive = Config.getString(resId);
	}

	public void setNegative(int resId) {
		this.negative = Config.getString(resId);
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getPositive() {
		return positive;
	}

	public String getNegative() {
		return negative;
	}

	public int getTag() {
		return tag;
	}
}
