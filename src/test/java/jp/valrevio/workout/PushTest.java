/*
 * Sends two push broadcasts through Robolectric and reads the results back from the shadowed
 * NotificationManager. The first payload has no text and must post nothing. The second has text,
 * and its notification is found by id and checked for text, title and the activity it opens.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A push broadcast carrying com.parse.Data posts its text as a notification; one without text posts nothing. */
public class PushTest extends AppTest {

    @Test
    public void pushTextBecomesNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // This payload has only an alert key and no text key, so the notification count must stay
        // at zero.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{\"alert\":\"no text\"}"));
        // The broadcast is handled through the looper, so idle() must run before the count is
        // checked.
        idle();
        assertEquals(0, notifications.size());

        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{\"text\":\"New plans are out\"}"));
        idle();
        // The push is looked up under R.id.reminder_parse; its content intent must name
        // MainFragmentActivity, so tapping it opens the app.
        Notification n = notifications.getNotification(R.id.reminder_parse);
        assertEquals("New plans are out", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
