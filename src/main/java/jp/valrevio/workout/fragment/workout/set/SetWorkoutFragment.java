/*
 * Hosts today's set-workout screen and swaps child fragments in a single container. On start it
 * looks up today's stored training data: with none it shows the start child, otherwise it shows
 * the end child built from the stored set, level and parts. setTrainingData stores the selection
 * that the end and start-training buttons later pass on, so it must run before those buttons are
 * handled. The options menu offers a restart while data exists; confirming it clears the data and
 * returns to the start child. sendKpiInfo sends an analytics event describing the current
 * selection.
 */
package jp.valrevio.workout.fragment.workout.set;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.fragment.help.HelpFragment;
import jp.valrevio.workout.fragment.popup.InfoPopupFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogFragment;
import jp.valrevio.workout.fragment.popup.alertdialog.AlertDialogParams;
import jp.valrevio.workout.fragment.popup.alertdialog.OnClickAlertDialogListener;
import jp.valrevio.workout.fragment.workout.training.TrainingFragment;
import jp.valrevio.workout.utils.DataManager;

public class SetWorkoutFragment extends ZeroWorkoutFragment {

	private static final String SET_WORKOUT_FRAGMENT = "SetWorkoutFragment";

	/**
	 * Today's record, or null when none exists or after a confirmed restart; its null state also
	 * chooses the options menu.
	 */
	private Map<String, Object> trainingData;

	private int set;
	private int level;
	private int parts;
	/**
	 * Passed as-is to TrainingFragment.newInstance when training starts.
	 */
	private List<Integer> exercises;

	public static SetWorkoutFragment newInstance() {

		return new SetWorkoutFragment();
	}

	public static String getFragmentTag() {

		return SET_WORKOUT_FRAGMENT;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		activity.setNavigationDrawerEnabled(true);
		activity.setNavigationDrawerSwipeEnabled(true);

		final DataManager dataManager = DataManager.sharedManager();

		final Calendar calendar = GregorianCalendar.getInstance();
		final int year = calendar.get(Calendar.YEAR);
		// Unlike the end screen, the month stays 0-based here, so trainingData is queried with
		// January as 0.
		final int month = calendar.get(Calendar.MONTH);
		final int date = calendar.get(Calendar.DATE);
		final String tag;
		Fragment fragment = null;
		trainingData = dataManager.trainingData(year, month, date);

		if (!dataManager.isFirstBoot()) {
			actionBar.show();
		}

		if (trainingData == null) {

			tag = SetWorkoutStartFragment.getFragmentTag();

			// An existing child with this tag is reused; a new one is built only when none is
			// found.
			fragment = findChildFragmentByTag(tag);
			if (fragment == null) {
				fragment = SetWorkoutStartFragment.newInstance();
			}
		} else {

			// The map must hold Integer values for these three keys; a missing key unboxes null
			// and throws. These locals go straight into the end fragment and leave the same-named
			// fields untouched.
			int set = (Integer) trainingData.get("set");
			int level = (Integer) trainingData.get("level");
			int parts = (Integer) trainingData.get("parts");

			tag = SetWorkoutEndFragment.getFragmentTag();

			fragment = findChildFragmentByTag(tag);
			if (fragment == null) {
				fragment = SetWorkoutEndFragment.newInstance(set, level, parts);
			}
		}

		addView(R.id.layout_set_workout, fragment, tag);

		InfoPopupFragment.showIfNeed(getChildFragmentManager());
	}

	@Override
	protected String beforeView() {

		return null;
	}

	@Override
	protected int layoutId() {

		return R.layout.activity_main_fragment_workout_set;
	}

	@Override
	protected int optionsMenuId() {

		// Read when the menu is built. The restart handler clears trainingData before it
		// invalidates the menu, so the rebuilt menu is option_menu without the restart item.
		return trainingData == null ? R.menu.option_menu : R.menu.option_menu_restart;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final boolean handled;

		switch (item.getItemId()) {
		case R.id.option_menu_restart:
		{
			final AlertDialogParams params = new AlertDialogParams();
			params.setTitle(R.string.warning_mesage);
			params.setMessage(R.string.restart_training_warning_mesage);
			params.setPositive(R.string.ok);
			params.setNegative(R.string.cancel);

			// The user's choice comes back through onClickAlertDialogListener below, where only
			// the positive button acts.
			AlertDialogFragment.show(getChildFragmentManager(), params);

			handled = true;
		}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public OnClickAlertDialogListener onClickAlertDialogListener() {

		return new OnClickAlertDialogListener() {

			@Override
			public void onClick(int which, int tag) {

				switch (which) {
				case AlertDialogFragment.BUTTON_POSITIVE:
				{
					// Only the in-memory reference is dropped; this handler does not call
					// DataManager.
					trainingData = null;
					activity.supportInvalidateOptionsMenu();

					showStartFragment();
				}
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	protected View.OnClickListener onClickButton() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Fragment fragment;
				final String tag;

				switch (v.getId()) {
				case R.id.btn_end:

					tag = SetWorkoutEndFragment.getFragmentTag();

					fragment = findChildFragmentByTag(tag);
					if (fragment == null) {
						// set, level, parts and exercises are written only by setTrainingData.
						// Before that call they are 0 and null.
						fragment = SetWorkoutEndFragment.newInstance(set, level, parts);
					}
					addView(R.id.layout_set_workout, fragment, tag);

					break;
				case R.id.btn_detal_check:
					// Also reached from the end child, which forwards its own detail button to
					// this listener.
					activity.changeView(R.id.calendar_text);
					break;

				case R.id.imagebtn_start_training:

					tag = TrainingFragment.getFragmentTag();

					fragment = findChildFragmentByTag(tag);
					if (fragment == null) {
						fragment = TrainingFragment.newInstance(set, level, parts, exercises);
					}
					// pushView is used here, while the start and end children go through addView
					// into layout_set_workout.
					pushView(fragment, tag);

					break;
				case R.id.imagebtn_help:

					tag = HelpFragment.getFragmentTag();

					fragment = findChildFragmentByTag(tag);
					if (fragment == null) {
						fragment = HelpFragment.newInstance();
					}
					// The drawer is disabled before the help screen is pushed; onActivityCreated
					// turns it back on whenever this fragment is set up again.
					activity.setNavigationDrawerEnabled(false);
					activity.setNavigationDrawerSwipeEnabled(false);
					pushView(fragment, tag);
					break;
				default:
					break;
				}
			}
		};
	}

	public void showStartFragment() {

		final String tag = SetWorkoutStartFragment.getFragmentTag();

		Fragment fragment = findChildFragmentByTag(tag);
		if (fragment == null) {
			fragment = SetWorkoutStartFragment.newInstance();
		}

		addView(R.id.layout_set_workout, fragment, tag);
	}

	public void setTrainingData(int set, int level, int parts, List<Integer> exercises) {

		this.set = set;
		this.level = level;
		this.parts = parts;
		this.exercises = exercises;
	}

	public View.OnClickListener getOnClickButtonListener() {

		// Returns the onClickButton field held by ZeroWorkoutFragment rather than calling
		// onClickButton(), which would build a new listener each time.
		return onClickButton;
	}

	public void sendKpiInfo() {

		final String TRACKING_ID = "UA-XXXXXXXX-X";

		final GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
		final Tracker gaTracker = analytics.getTracker(TRACKING_ID);

		final String level_name;

		// Levels 0 to 3 map to fixed English labels, and any other value is reported as "error".
		switch (level) {
		case 0:
			level_name = "easy";
			break;
		case 1:
			level_name = "normal";
			break;
		case 2:
			level_name = "hard";
			break;
		case 3:
			level_name = "very hard";
			break;

		default:
			level_name = "error";
			break;
		}

		final String parts_name;

		// Parts 0 to 2 map to fixed labels, and any other value is reported as "error".
		switch (parts) {
		case 0:
			parts_name = "上半身";
			break;
		case 1:
			parts_name = "下半身";
			break;
		case 2:
			parts_name = "全身";
			break;
		default:
			parts_name = "error";
			break;
		}

		// The set is shown 1-based: set 0, level 2 and parts 2 give "set: 1, level:hard, parts:"
		// followed by the label for parts 2.
		final String kpi_info = String.format("set: %d, level:%s, parts:%s",
				set + 1,
				level_name,
				parts_name);

		final String KPI_CATEGORY = "kpi";
		final String KPI_ACTION = "トレーニング開始";

		// Sends one event with category "kpi", the fixed action label and kpi_info as its label,
		// and a null value.
		gaTracker.send(MapBuilder.createEvent(KPI_CATEGORY, KPI_ACTION, kpi_info, null).build());
	}
}
