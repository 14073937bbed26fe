/*
 * Posts the local reminder notification each time its broadcast arrives, with a fixed title and
 * text from string resources, and opens MainFragmentActivity on tap.
 */
package jp.valrevio.workout.utils.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import jp.valrevio.workout.MainFragmentActivity;
import jp.valrevio.workout.R;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are never read, so every delivery yields the same message.
        String data = context.getString(R.string.reminder_text);
        Notification n =
            new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.reminder_title))
                .setContentText(data)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setTicker(data)
                .setContentIntent(
                    PendingIntent.getActivity(context, 0, new Intent(context,
                        MainFragmentActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
                .setAutoCancel(true).build();

        NotificationManager notifyManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // This id differs from the push receiver's, so a reminder and a push notice can be shown
        // together, while a repeat reminder replaces the previous one.
        notifyManager.cancel(R.id.reminder_local);
        notifyManager.notify(R.id.reminder_local, n);
    }

}
