/*
 * Launches the app and finishes the tutorial, then inspects the alarms it left in Robolectric's
 * shadow AlarmManager. Each alarm must be an RTC_WAKEUP alarm repeating every seven days, first
 * due within the next week at 21:00, with a PendingIntent aimed at ReminderReceiver. The test then
 * fires one of them by hand and checks that the receiver posts the local reminder notification,
 * which opens MainFragmentActivity.
 */
package jp.valrevio.workout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import jp.valrevio.workout.utils.reminder.ReminderReceiver;

/** Weekly alarms on the chosen weekdays at the chosen time broadcast to ReminderReceiver, which posts the reminder. */
public class ReminderTest extends AppTest {

    @Test
    public void weekdayAlarmsPostTheReminder() throws Exception {
        launch();
        finishTutorial(); // the tutorial's start sets the reminders chosen by default: every weekday at 21:00
        // now is read after the alarms were set, so each first trigger must already lie in the
        // future and at most 7 × INTERVAL_DAY ahead.
        long now = System.currentTimeMillis();
        Set<Integer> weekdays = new HashSet<>();
        for (ScheduledAlarm alarm : alarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm.interval);
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + 7 * AlarmManager.INTERVAL_DAY);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
            // each weekday has its own alarm (request code = weekday)
            assertEquals(shadowOf(alarm.operation).getRequestCode(), at.get(Calendar.DAY_OF_WEEK));
            weekdays.add(at.get(Calendar.DAY_OF_WEEK));
            assertEquals(ReminderReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        // A set of seven distinct DAY_OF_WEEK values shows that Sunday through Saturday each got
        // an alarm.
        assertEquals(7, weekdays.size());

        // Any of the alarms will do, since each one targets the same receiver.
        ScheduledAlarm alarm = alarms().get(0);
        // Firing the alarm sends its PendingIntent; idle() lets the receiver run before the
        // notification is read under R.id.reminder_local.
        shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle();
        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.reminder_local);
        assertEquals(activity.getString(R.string.reminder_title), shadowOf(n).getContentTitle());
        assertEquals(activity.getString(R.string.reminder_text), shadowOf(n).getContentText());
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
