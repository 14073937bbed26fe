/*
 * Edits the reminder time and the weekdays it repeats on. Values are read from ReminderManager
 * when the activity is created and written back when the user leaves with back or the home button.
 * Hour labels depend on the locale: Japan gets a single 0–23 picker, other locales a 1–12 picker
 * plus an am/pm picker. setRemindTime and setReminderData convert between picker indexes and the
 * stored 24-hour hour. Each weekday's selection is kept only as the visibility of its check image,
 * toggled by tapping the day's row, and saving ends with DataManager.writeConfig().
 */
package jp.valrevio.workout.fragment.setting;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.valrevio.workout.R;
import jp.valrevio.workout.component.ZeroWorkoutFragment;
import jp.valrevio.workout.config.Config;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.ReminderManager;

import net.simonvt.numberpicker.NumberPicker;

public class ReminderFragment extends ZeroWorkoutFragment {

	private static final String REMINDER_FRAGMENT = "reminderFragment";

	private static final int REMINDER_HOUR_TIME_MAX    = 23;
	/**
	 * Highest hour index outside Japan; indexes 0–11 show the labels "1"–"12".
	 */
	private static final int REMINDER_HOUR_TIME_MAX_EN = 11;
	private static final int REMINDER_MINUTE_TIME_MAX  = 59;
	private static final int REMINDER_AM               = 0;
	/**
	 * Index values of the am/pm picker, used both to set it and to read it back.
	 */
	private static final int REMINDER_PM               = 1;

	private NumberPicker numberPickerHour;
	private NumberPicker numberPickerMinute;
	/**
	 * Assigned only outside Japan, and every use sits inside the same locale check, so in Japan it
	 * stays null without being touched.
	 */
	private NumberPicker numberPickerAmPm;

	private ImageView imageSunday;
	private ImageView imageMonday;
	private ImageView imageTuesday;
	private ImageView imageWednesday;
	private ImageView imageThursday;
	private ImageView imageFriday;
	private ImageView imageSaturday;

	private String[] hourTime;
	private String[] minuteTime;

	private DataManager      dataManager;
	private ReminderManager  reminderManager;

	public static ReminderFragment newInstance() {

		return new ReminderFragment();
	}
	
	public static String getFragmentTag(){
    	 return REMINDER_FRAGMENT;
     }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.title_reminder);
		// Both the drawer toggle and swipe-to-open are turned off on this screen.
		activity.setNavigationDrawerEnabled(false);
		activity.setNavigationDrawerSwipeEnabled(false);

		dataManager     = DataManager.sharedManager();
		reminderManager = ReminderManager.sharedManager();
		
		// Outside Japan, index i shows i+1, so index 11 is "12". In Japan the index equals the
		// hour shown.
		if (!Config.isLocaleJapan()) {
			
			hourTime = new String[REMINDER_HOUR_TIME_MAX_EN + 1];
			for (int hourIndex = 0; hourIndex <= REMINDER_HOUR_TIME_MAX_EN; hourIndex++) {
				hourTime[hourIndex] = String.format("%d", hourIndex + 1);
			}
		} else {
			
			hourTime= new String[REMINDER_HOUR_TIME_MAX + 1];
			for (int hourIndex = 0; hourIndex <= REMINDER_HOUR_TIME_MAX; hourIndex++) {
				hourTime[hourIndex] = String.format("%d", hourIndex);
			}
		}

		minuteTime = new String[REMINDER_MINUTE_TIME_MAX + 1];
		for (int minuteIndex = 0; minuteIndex <= REMINDER_MINUTE_TIME_MAX; minuteIndex++) {
			// Two-digit minutes: index 0 shows "00" and index 59 shows "59".
			minuteTime[minuteIndex] = String.format("%02d", minuteIndex);
		}

		numberPickerHour = (NumberPicker) findViewById(R.id.number_picker_hour);
		numberPickerHour.setDisplayedValues(hourTime);
		// Blocking descendant focus keeps the picker's inner text field from getting focus, so
		// values change only by scrolling.
		numberPickerHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

		if (!Config.isLocaleJapan()) {
			numberPickerHour.setMaxValue(REMINDER_HOUR_TIME_MAX_EN);
			final String[] amPm = {"am", "pm"};

			numberPickerAmPm = (NumberPicker) findViewById(R.id.number_picker_am_pm);
			numberPickerAmPm.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			numberPickerAmPm.setDisplayedValues(amPm);
			numberPickerAmPm.setMaxValue(REMINDER_PM);
		} else {
			numberPickerHour.setMaxValue(REMINDER_HOUR_TIME_MAX);
		}

		numberPickerMinute = (NumberPicker) findViewById(R.id.number_picker_minute);
		numberPickerMinute.setDisplayedValues(minuteTime);
		numberPickerMinute.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		numberPickerMinute.setMaxValue(REMINDER_MINUTE_TIME_MAX);

		// Each row toggles its own day; the shared handler maps the row id to that day's check
		// image.
		findViewById(R.id.layout_sunday).setOnClickListener(onClickButton);
		findViewById(R.id.layout_monday).setOnClickListener(onClickButton);
		findViewById(R.id.layout_tuesday).setOnClickListener(onClickButton);
		findViewById(R.id.layout_wednesday).setOnClickListener(onClickButton);
		findViewById(R.id.layout_thursday).setOnClickListener(onClickButton);
		findViewById(R.id.layout_friday).setOnClickListener(onClickButton);
		findViewById(R.id.layout_saturday).setOnClickListener(onClickButton);

		// One bitmap is shared by all seven check images. Visibility, not the image, marks whether
		// a day is on.
		Bitmap check = Config.getBitmap(R.drawable.check);

		imageSunday = (ImageView) findViewById(R.id.image_sunday_on_off);
		imageSunday.setImageBitmap(check);
		imageMonday = (ImageView) findViewById(R.id.image_monday_on_off);
		imageMonday.setImageBitmap(check);
		imageTuesday = (ImageView) findViewById(R.id.image_tuesday_on_off);
		imageTuesday.setImageBitmap(check);
		imageWednesday = (ImageView) findViewById(R.id.image_wednesday_on_off);
		imageWednesday.setImageBitmap(check);
		imageThursday = (ImageView) findViewById(R.id.image_thursday_on_off);
		imageThursday.setImageBitmap(check);
		imageFriday = (ImageView) findViewById(R.id.image_friday_on_off);
		imageFriday.setImageBitmap(check);
		imageSaturday = (ImageView) findViewById(R.id.image_saturday_on_off);
		imageSaturday.setImageBitmap(check);

		// Runs last because it writes into the pickers and images found above.
		setRemindTime();
	}

	@Override
	protected int layoutId() {

		return R.layout.activity_main_fragment_setting_reminder;
	}

	@Override
	protected int optionsMenuId() {

		return 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The up/home button goes through onBackPressed, so it also saves the settings.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected String beforeView() {
		return null;
	}

	@Override
	protected View.OnClickListener onClickButton() {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.layout_sunday:
					setReminderDay(imageSunday);
					break;
				case R.id.layout_monday:
					setReminderDay(imageMonday);
					break;
				case R.id.layout_tuesday:
					setReminderDay(imageTuesday);
					break;
				case R.id.layout_wednesday:
					setReminderDay(imageWednesday);
					break;
				case R.id.layout_thursday:
					setReminderDay(imageThursday);
					break;
				case R.id.layout_friday:
					setReminderDay(imageFriday);
					break;
				case R.id.layout_saturday:
					setReminderDay(imageSaturday);
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Flips a day between VISIBLE and INVISIBLE. INVISIBLE keeps the image's space, so the row
	 * layout does not shift.
	 */
	private void setReminderDay(ImageView dayImage) {

		if (dayImage.getVisibility() == View.VISIBLE) {
			dayImage.setVisibility(View.INVISIBLE);
		} else {
			dayImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The stored time is "H:M" in 24-hour form. Outside Japan, an hour of 12 or more maps to pm
	 * and a smaller one to am, with index (hour+11)%12: "18:30" gives index 5 ("6") and pm, 9 gives
	 * index 8 ("9") and am, and 0 gives index 11 ("12") and am.
	 */
	private void setRemindTime() {

		// Expects a ':' separator; without a minute part, reading index 1 below would throw.
		String[] reminderTimeArray = reminderManager.reminderTime().split(":");
		
		if (!Config.isLocaleJapan()) {
			
			if (Integer.parseInt(reminderTimeArray[0]) >= 12) {
				
				numberPickerHour.setValue((Integer.parseInt(reminderTimeArray[0]) + 11) % 12);
				numberPickerAmPm.setValue(REMINDER_PM);
			} else {
				
				numberPickerHour.setValue((Integer.parseInt(reminderTimeArray[0]) + 11) % 12);
				numberPickerAmPm.setValue(REMINDER_AM);
			}
		} else {
			
			numberPickerHour.setValue(Integer.parseInt(reminderTimeArray[0]));
		}
		
		numberPickerMinute.setValue(Integer.parseInt(reminderTimeArray[1]));

		// Only turns days on; days absent from the list keep whatever visibility the layout gives
		// them.
		List<Integer> weekdays = reminderManager.reminderWeekdays();

		for (int count = 0; count < weekdays.size(); count++) {

			// Stored days are Calendar constants, from SUNDAY (1) through SATURDAY (7).
			if (weekdays.get(count) == Calendar.SUNDAY) {
				imageSunday.setVisibility(View.VISIBLE);
			}
			if (weekdays.get(count) == Calendar.MONDAY) {
				imageMonday.setVisibility(View.VISIBLE);
			}
			if (weekdays.get(count) == Calendar.TUESDAY) {
				imageTuesday.setVisibility(View.VISIBLE);
			}
			if (weekdays.get(count) == Calendar.WEDNESDAY) {
				imageWednesday.setVisibility(View.VISIBLE);
			}
			if (weekdays.get(count) == Calendar.THURSDAY) {
				imageThursday.setVisibility(View.VISIBLE);
			}
			if (weekdays.get(count) == Calendar.FRIDAY) {
				imageFriday.setVisibility(View.VISIBLE);
			}
			if (weekdays.get(count) == Calendar.SATURDAY) {
				imageSaturday.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Reverse of setRemindTime: am stores (index+1)%12 and pm 12 more, so index 5 with pm saves
	 * hour 18 and index 11 ("12") saves 0 with am and 12 with pm.
	 */
	private void setReminderData() {

		if (!Config.isLocaleJapan()) {
			if (numberPickerAmPm.getValue() == REMINDER_AM) {

				reminderManager.setReminderTime((numberPickerHour.getValue() + 1) % 12, numberPickerMinute.getValue());
			} else {

				reminderManager.setReminderTime((numberPickerHour.getValue() + 1) % 12 + 12, numberPickerMinute.getValue());
			}
		} else {
			reminderManager.setReminderTime(numberPickerHour.getValue(), numberPickerMinute.getValue());
		}

		// Days are collected in Calendar order, Sunday first.
		final List<Integer> weekdays = new ArrayList<Integer>();

		if (imageSunday.getVisibility() == View.VISIBLE) {
			
			weekdays.add(Calendar.SUNDAY);
		}
		if (imageMonday.getVisibility() == View.VISIBLE) {
			
			weekdays.add(Calendar.MONDAY);
		}
		if (imageTuesday.getVisibility() == View.VISIBLE) {
			
			weekdays.add(Calendar.TUESDAY);
		}
		if (imageWednesday.getVisibility() == View.VISIBLE) {
			
			weekdays.add(Calendar.WEDNESDAY);
		}
		if (imageThursday.getVisibility() == View.VISIBLE) {
			
			weekdays.add(Calendar.THURSDAY);
		}
		if (imageFriday.getVisibility() == View.VISIBLE) {
			
			weekdays.add(Calendar.FRIDAY);
		}
		if (imageSaturday.getVisibility() == View.VISIBLE) {
			
			weekdays.add(Calendar.SATURDAY);
		}

		// With no day selected, all reminders are removed instead of saving an empty list.
		if (weekdays.size() == 0) {
			
			reminderManager.removeAllReminders();
		} else {
			
			reminderManager.setReminders(weekdays);
		}

		// Persists the config after the time and days have been handed to ReminderManager.
		dataManager.writeConfig();
	}

	@Override
	public void onBackPressed() {

		// Saves first, so the settings are stored before the superclass handles the back action.
		setReminderData();
		super.onBackPressed();
	}
}
