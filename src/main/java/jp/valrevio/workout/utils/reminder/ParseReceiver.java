/*
 * Turns an incoming push broadcast into a status-bar notification. The JSON payload's "text" field
 * becomes both ticker and body, and tapping the notification opens MainFragmentActivity.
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

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The "com.parse.Data" extra must be a JSON object string with a "text" key; otherwise
            // JSONException jumps to the catch, and nothing is shown for that broadcast.
            String data = new JSONObject(intent.getExtras().getString("com.parse.Data")).getString(
                "text");
            Notification n = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setTicker(data)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(data)
                .setContentIntent(
                    PendingIntent.getActivity(context, 0, new Intent(context,
                        MainFragmentActivity.class), PendingIntent.FLAG_UPDATE_CURRENT))
                .setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true).build();

            NotificationManager notifyManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancelling and then notifying under the same fixed id replaces any earlier push
            // notice, so this receiver keeps at most one on screen.
            notifyManager.cancel(R.id.reminder_parse);
            notifyManager.notify(R.id.reminder_parse, n);
        } catch (JSONException e) {
            // Do nothing
        }
    }

}
