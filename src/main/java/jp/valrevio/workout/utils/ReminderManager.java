/*
 * Schedules weekly reminder alarms from the settings DataManager holds. setReminders and
 * setRemindWithSaveData store the on switch, cancel all seven possible alarms, then set one
 * repeating alarm per stored weekday, so weekdays dropped since the last call lose their alarm.
 * The settings and the alarms meet only in those two methods and in removeAllReminders; the
 * getters and setReminderTime touch the settings alone.
 */
package jp.valrevio.workout.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.Calendar;
import java.util.List;

import jp.valrevio.workout.utils.reminder.ReminderReceiver;

/**
 * Reminder settings kept in DataManager's config, and the alarms that carry them out: one weekly
 * alarm per chosen weekday at the chosen time, each broadcasting to ReminderReceiver. Like
 * DataManager's setters, nothing here writes the config; callers call writeConfig.
 */
public class ReminderManager {
	/**
	 * One week in milliseconds, 7 * 86,400,000 = 604,800,000, so each alarm comes back on the same
	 * weekday.
	 */
	private static final long INTERVAL_WEEK = AlarmManager.INTERVAL_DAY * 7;

	private static ReminderManager sharedManager;

	private SherlockFragmentActivity activity;

	/**
	 * The constructor stores itself as the shared instance, so initialize only has to return it;
	 * each call replaces the previous instance.
	 */
	public static ReminderManager initialize(SherlockFragmentActivity activity) {
		new ReminderManager(activity);
		return sharedManager;
	}

	public static ReminderManager sharedManager() {
		return sharedManager;
	}

	public ReminderManager(SherlockFragmentActivity activity) {
		sharedManager = this;
		this.activity = activity;
	}

	public boolean isRemind() {
		return DataManager.sharedManager().isRemind();
	}

	/**
	 * "HH:mm" in 24-hour form, e.g. "21:00".
	 */
	public String reminderTime() {
		return DataManager.sharedManager().reminderTime();
	}

	/**
	 * Calendar.SUNDAY..SATURDAY (1..7), in that order.
	 */
	public List<Integer> reminderWeekdays() {
		return DataManager.sharedManager().reminderWeekdays();
	}

	/**
	 * Stores the time only; the alarms follow on the next setReminders or setRemindWithSaveData.
	 */
	@SuppressLint("DefaultLocale")
	public void setReminderTime(int hour, int minute) {
		DataManager.sharedManager().setRemindTime(String.format("%02d:%02d", hour, minute));
	}

	/**
	 * Stores the weekdays and turns reminders on for them at the stored time.
	 */
	public void setReminders(List<Integer> weekdays) {
		DataManager.sharedManager().setRemindWeekdays(weekdays);
		setRemindWithSaveData();
	}

	/**
	 * Turns reminders on and sets the alarms again from the stored time and weekdays.
	 */
	public void setRemindWithSaveData() {
		DataManager dataManager = DataManager.sharedManager();
		dataManager.setIsRemind(true);
		cancelAlarms();

		// Reads the stored "HH:mm" form, e.g. "07:30" gives hour 7 and minute 30.
		String[] time = dataManager.reminderTime().split(":");
		int hour = Integer.parseInt(time[0]);
		int minute = Integer.parseInt(time[1]);
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// With no weekdays stored, reminders stay switched on but no alarm is set.
		for (Integer weekday : dataManager.reminderWeekdays()) {
			// RTC_WAKEUP runs on wall-clock time and wakes the device. The first trigger is the
			// next matching weekday, and each later one comes INTERVAL_WEEK after it.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, nextTimeMillis(weekday, hour, minute),
					INTERVAL_WEEK, reminderIntent(weekday));
		}
	}

	/**
	 * Turns reminders off and cancels every weekday's alarm.
	 */
	public void removeAllReminders() {
		DataManager.sharedManager().setIsRemind(false);
		cancelAlarms();
	}

	private void cancelAlarms() {
		AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
		// All seven weekdays are cancelled, not just the stored ones, so alarms for weekdays
		// removed from the settings go too.
		for (int weekday = Calendar.SUNDAY; weekday <= Calendar.SATURDAY; weekday++) {
			alarmManager.cancel(reminderIntent(weekday));
		}
	}

	/**
	 * The weekday is the request code, so each weekday has its own alarm.
	 */
	private PendingIntent reminderIntent(int weekday) {
		Intent intent = new Intent(activity, ReminderReceiver.class);
		// PendingIntents are matched by request code and intent, so weekday 2 always yields the
		// same PendingIntent, which lets cancel find the alarm set earlier. FLAG_UPDATE_CURRENT
		// reuses an existing one.
		return PendingIntent.getBroadcast(activity, weekday, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * The next time, after now, that falls on the weekday at hour:minute. Hour 24 is midnight at
	 * the end of that weekday.
	 */
	private long nextTimeMillis(int weekday, int hour, int minute) {
		Calendar now = Calendar.getInstance();
		Calendar calendar = (Calendar)now.clone();
		// Days ahead to the weekday: when now is Wednesday (4) and the target is Monday (2), (2 -
		// 4 + 7) % 7 = 5; the same weekday gives 0.
		calendar.add(Calendar.DATE, (weekday - now.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Example: on Wednesday at 22:00, a 21:00 Wednesday reminder is already past, so it moves
		// a week on. A time equal to now moves too, since after is strict.
		if (!calendar.after(now)) {
			calendar.add(Calendar.DATE, 7);
		}
		return calendar.getTimeInMillis();
	}
}
