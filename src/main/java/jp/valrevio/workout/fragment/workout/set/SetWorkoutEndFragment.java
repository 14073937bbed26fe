/*
 * Shows the summary screen for a finished set workout: today's date, the chosen set, level and
 * body-part images with their names, and buttons to share the result or open details. The three
 * indices arrive through the argument bundle built by newInstance and are copied into fields in
 * onActivityCreated. The click listener later reads those fields to build the share text. The
 * detail button is not handled here; it is passed on to the parent fragment's listener, so the
 * parent must be a SetWorkoutFragment.
 */
package jp.valrevio.workout.fragment.workout.set;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.fragment.popup.ReviewPopupFragment;
import jp.valrevio.workout.utils.ExercisesManager;
import jp.valrevio.workout.utils.ShareManager;

public class SetWorkoutEndFragment extends ZeroWorkoutFragment {

	private static final String SET_WORKOUT_END_FRAGMENT = "SetWorkoutEndFragment";

	/**
	 * Indices read from the arguments in onActivityCreated; they stay 0 until then, and the share
	 * handler reads them afterwards.
	 */
	private int set;
	private int level;
	private int parts;

	private ExercisesManager exManager;

	/**
	 * Packs the three indices under the keys "set", "level" and "parts", which onActivityCreated
	 * reads back, so the keys on both sides must match.
	 */
	public static SetWorkoutEndFragment newInstance(int set, int level, int parts) {

		final Bundle args = new Bundle();
		args.putInt("set", set);
		args.putInt("level", level);
		args.putInt("parts", parts);

		final SetWorkoutEndFragment fragment = new SetWorkoutEndFragment();
		fragment.setArguments(args);

		return fragment;
	}

	public static String getFragmentTag() {

		return SET_WORKOUT_END_FRAGMENT;
	}

	/**
	 * String.format below uses the default locale for the %02d image names, so the lint warning is
	 * suppressed.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.title_training);
		setupButton(R.id.btn_share, R.drawable.button_blue, R.drawable.button_blue_touch);
		setupButton(R.id.btn_detal_check, R.drawable.button_blue, R.drawable.button_blue_touch);

		// If no arguments were set, args is null and the getInt calls below throw.
		final Bundle args = getArguments();

		this.set = args.getInt("set");
		this.level = args.getInt("level");
		this.parts = args.getInt("parts");

		exManager = ExercisesManager.sharedManager();

		final Calendar calendar = GregorianCalendar.getInstance();
		final int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added for display: March gives 2 and shows as 3.
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and goes to Config.shortWeekday
		// unchanged.
		final int month = calendar.get(Calendar.MONTH) + 1;
		final int date = calendar.get(Calendar.DATE);
		final int weekday = calendar.get(Calendar.DAY_OF_WEEK);

		final TextView textHeaderDate = (TextView) findViewById(R.id.text_header_date);
		textHeaderDate.setTypeface(Config.getItalicZeroTypeFace());
		textHeaderDate.setText(getString(R.string.date_format, year, month, date, Config.shortWeekday(weekday)));

		final ImageView imageSetNum = (ImageView) findViewById(R.id.image_set_num);
		// Image names are 1-based and zero-padded: set 0 loads workout_set_small_01, and set 9
		// loads workout_set_small_10.
		final String smallSetImageName = String.format("workout_set_small_%02d", set + 1);
		imageSetNum.setImageBitmap(Config.getBitmap(smallSetImageName));

		final TextView textSetNumMode = (TextView) findViewById(R.id.text_set_num_mode);
		textSetNumMode.setTypeface(Config.getZeroTypeFace());
		textSetNumMode.setText(exManager.setName(set));

		final ImageView imageSetNumArrow = (ImageView) findViewById(R.id.image_set_num_arrow);
		imageSetNumArrow.setImageBitmap(Config.getBitmap(R.drawable.arrow_red));

		final ImageView imageSetLevel = (ImageView) findViewById(R.id.image_set_level);
		// Level 0 is mapped to the _01 image directly; other levels are formatted without adding
		// 1, so level 2 loads workout_level_small_02.
		if (level == 0) {
			imageSetLevel.setImageBitmap(Config.getBitmap(R.drawable.workout_level_small_01));
		} else {
			final String smallLevelImageName = String.format("workout_level_small_%02d", level);
			imageSetLevel.setImageBitmap(Config.getBitmap(smallLevelImageName));
		}

		final TextView textLevelMode = (TextView) findViewById(R.id.text_set_level_mode);
		textLevelMode.setTypeface(Config.getZeroTypeFace());
		textLevelMode.setText(exManager.levelName(level));

		final ImageView imageSetLevelArrow = (ImageView) findViewById(R.id.image_set_level_arrow);
		imageSetLevelArrow.setImageBitmap(Config.getBitmap(R.drawable.arrow_red));

		final ImageView imageSetParts = (ImageView) findViewById(R.id.image_set_parts);
		// Same +1 rule as the set image: parts 2 loads workout_position_small_03.
		final String smallPartsImageName = String.format("workout_position_small_%02d", parts + 1);
		imageSetParts.setImageBitmap(Config.getBitmap(smallPartsImageName));

		final TextView textPartsMode = (TextView) findViewById(R.id.text_set_parts_mode);
		textPartsMode.setText(exManager.partsName(parts));

		final ImageView imageSetPartsArrow = (ImageView) findViewById(R.id.image_set_parts_arrow);
		imageSetPartsArrow.setImageBitmap(Config.getBitmap(R.drawable.arrow_red));

		final TextView textInformation = (TextView) findViewById(R.id.text_information);
		setBackground(textInformation, Config.getBitmap(R.drawable.fukidashi));

		final ImageView imageCharacter = (ImageView) findViewById(R.id.image_character);
		imageCharacter.setImageBitmap(Config.getBitmap(R.drawable.workout_character_02));

		final TextView textFinish = (TextView) findViewById(R.id.text_finish);
		textFinish.setTypeface(Config.getItalicZeroTypeFace());

		// Runs after all views are filled, and gets the child fragment manager so any popup is
		// attached to this fragment.
		ReviewPopupFragment.showIfNeed(getChildFragmentManager());
	}

	@Override
	protected String beforeView() {

		return null;
	}

	@Override
	protected int layoutId() {

		return R.layout.activity_main_fragment_workout_set_end;
	}

	@Override
	protected View.OnClickListener onClickButton() {

		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.btn_share:
				{
					// The share text uses the same ExercisesManager name lookups as the labels
					// above, so the shared names match the ones on screen.
					final String shareContent = Config.getString(R.string.share_message,
							exManager.setName(set),
							exManager.levelName(level),
							exManager.partsName(parts));

					ShareManager.share(SetWorkoutEndFragment.this,
										getString(R.string.share),
										getString(R.string.share_title),
										shareContent,
										Config.googlePlayUrl(),
										R.drawable.share_image);
				}
					break;
				case R.id.btn_detal_check:
				{
					// The cast requires this fragment to sit inside a SetWorkoutFragment, or it
					// throws ClassCastException; the parent's listener handles btn_detal_check by
					// switching the activity to the calendar view.
					final SetWorkoutFragment parent = (SetWorkoutFragment) getParentFragment();
					parent.getOnClickButtonListener().onClick(v);
				}
					break;
				default:
					break;
				}
			}
		};
	}
}
