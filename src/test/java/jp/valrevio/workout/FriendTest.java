/*
 * Builds a fake social graph with Graph and posts workouts to the backend over HTTP, then drives
 * the friend screen through login, the rankings, the recent list and the invite. A second test
 * calls FacebookManager, both list adapters, the image loader and RoundImageFactory directly. user
 * and workout both go through post, which sends a form to api_base_url and requires status 200.
 * rows and picturesShown read only the children a ListView has laid out.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jp.valrevio.workout.fragment.friend.ranking.RankingAdapter;
import jp.valrevio.workout.fragment.friend.recentstatus.RecentAdapter;
import jp.valrevio.workout.fragment.popup.alertdialog.ProgressDialogFragment;
import jp.valrevio.workout.utils.DataManager;
import jp.valrevio.workout.utils.FacebookManager;
import jp.valrevio.workout.utils.loader.FacebookImageLoader;
import jp.valrevio.workout.utils.loader.RoundImageFactory;
import server.Graph;

/**
 * Friends: login from the friend screen, the day/time/point rankings (monthly and total, with
 * the friend-info rules: ties share a rank, older months count only in the total), the recent
 * status list (newest first), profile pictures and the invite.
 */
public class FriendTest extends AppTest {
    /**
     * Fixed once per test so every day() date falls in the same month.
     */
    private final LocalDate today = LocalDate.now();
    /**
     * December 30 of the previous year lies outside the current month, so workouts dated then
     * count only in the total lists.
     */
    private final LocalDate lastYear = LocalDate.of(today.getYear() - 1, 12, 30);

    // On a tall screen, so that the lists show every row.
    @Test
    @Config(qualifiers = "h1000dp")
    public void friendScreenLogsInAndShowsRankingRecentStatusAndInvite() throws Exception {
        launch();
        finishTutorial();
        // The device's account and its friends, each friend an app user on another device.
        Graph.addUser("100", "Ken", false);
        Graph.addUser("200", "Alice", true);
        Graph.addUser("300", "Bob", true);
        Graph.addUser("400", "Carol", false);
        Graph.addUser("500", "Dave", true);
        Graph.addFriends("100", "200", "300", "400", "500");
        Graph.signIn("100");
        String ken = DataManager.sharedManager().userId();
        // Days this month: Bob 3, Alice 2, Ken 1, Dave 1; adding last year gives totals of Alice
        // 4, Bob 3, Dave 2, Ken 1. Carol's workouts appear in none of the lists checked below.
        workout(ken, day(1), 8, 3900, 50);
        String alice = user("200");
        workout(alice, day(1), 9, 600, 20);
        workout(alice, day(2), 9, 600, 20);
        workout(alice, lastYear, 9, 600, 20);
        workout(alice, lastYear.plusDays(1), 9, 600, 20);
        String bob = user("300");
        for (int d = 1; d <= 3; d++) {
            workout(bob, day(d), 10, 600, 10);
        }
        String dave = user("500");
        workout(dave, day(2), 11, 600, 200);
        workout(dave, lastYear.plusDays(1), 11, 600, 200);
        String carol = user("400");
        for (int d = 1; d <= 4; d++) {
            workout(carol, day(d), 12, 6000, 1000);
        }

        click(R.id.friend_text);
        click(R.id.btn_login_facebook);
        // Four rows are expected: Ken and the three friends registered as users, without Carol.
        waitFor("the ranking", () -> view(R.id.list_monthly) != null && rows(R.id.list_monthly, R.id.friend_name).size() == 4);
        assertEquals(Arrays.asList("Bob", "Alice", "Ken", "Dave"), rows(R.id.list_monthly, R.id.friend_name));
        // The top three rows carry no rank text; Ken and Dave tie at 1 day, so both hold rank 3,
        // and Dave's row is the one that shows it.
        assertEquals(Arrays.asList("", "", "", "3"), rows(R.id.list_monthly, R.id.rank_text));
        // Bob leads the monthly day ranking with 3 days.
        assertEquals(activity.getString(R.string.xx_day, "3"), rows(R.id.list_monthly, R.id.data).get(0));
        assertEquals(Arrays.asList("Alice", "Bob", "Dave", "Ken"), rows(R.id.list_total, R.id.friend_name));
        // Ken is last in the total with 1 day, rank 4.
        assertEquals("4", rows(R.id.list_total, R.id.rank_text).get(3));
        waitFor("the profile pictures", () -> picturesShown(R.id.list_monthly) && picturesShown(R.id.list_total));

        click(R.id.radiobtn_ranking_time);
        // Monthly seconds: Ken 3900, Bob 1800, Alice 1200, Dave 600; 3900 s shows as 1 hour plus 5
        // minutes.
        assertEquals(Arrays.asList("Ken", "Bob", "Alice", "Dave"), rows(R.id.list_monthly, R.id.friend_name));
        assertEquals(activity.getString(R.string.xx_hour, "1") + activity.getString(R.string.xx_minute, "5"),
                rows(R.id.list_monthly, R.id.data).get(0));
        click(R.id.radiobtn_ranking_point);
        // Total points: Dave 200×2=400, Alice 20×4=80, Ken 50, Bob 10×3=30.
        assertEquals(Arrays.asList("Dave", "Alice", "Ken", "Bob"), rows(R.id.list_total, R.id.friend_name));
        assertEquals(activity.getString(R.string.xx_pt, "400"), rows(R.id.list_total, R.id.data).get(0));

        // a leftward flick on the ranking sheet shows the recent status, as its button does
        View sheet = view(R.id.image_ranking);
        // A 50 px move to the left with 5 px of vertical drift within 10 ms.
        sheet.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 100, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 150, 105, 0));
        idle();
        assertTrue(view(R.id.list_recent_status).isShown());
        // The buttons switch back to the ranking and then to the recent list again.
        click(R.id.btn_ranking);
        click(R.id.btn_recent);
        waitFor("the recent status", () -> view(R.id.list_recent_status) != null
                && rows(R.id.list_recent_status, R.id.recent_friend_name).size() > 0);
        // Newest first by date, then by hour within a day: day 3 Bob, day 2 Dave (11h) before Bob
        // (10h) before Alice (9h), day 1 Bob, Alice, Ken, then Dave and Alice on December 31 and
        // Alice on December 30.
        assertEquals(Arrays.asList("Bob", "Dave", "Bob", "Alice", "Bob", "Alice", "Ken", "Dave", "Alice", "Alice"),
                rows(R.id.list_recent_status, R.id.recent_friend_name));
        // The last row is the December 30 workout, shown as year/12/30 with the English short
        // weekday.
        assertEquals(String.format("%d/12/30 (%s)", lastYear.getYear(),
                lastYear.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)),
                rows(R.id.list_recent_status, R.id.recent_date).get(9));
        waitFor("the recent profile pictures", () -> picturesShown(R.id.list_recent_status));

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.option_menu_friend_invate));
        waitFor("the share chooser", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The invite is a chooser wrapping a send intent whose text begins with
        // friend_invite_text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.friend_invite_text)));
    }

    /**
     * A friend list over several pages, the login's progress dialog, and profile pictures: a row
     * reused for a friend whose icon is cached keeps it, a failing download is tried a few times
     * only, and bytes that are no image give no picture.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void friendPagesAndProfilePictures() throws Exception {
        launch();
        finishTutorial();
        Graph.addUser("100", "Ken", false);
        // 101 friends, one more than a round hundred, so the friend list must be read across more
        // than one page.
        for (int i = 1; i <= 101; i++) {
            Graph.addUser("f" + i, "Friend " + i, true);
            Graph.addFriends("100", "f" + i);
        }
        Graph.signIn("100");
        FacebookManager fb = FacebookManager.sharedManager();
        List<Object> got = new ArrayList<Object>();
        // got receives one entry, the friend count, once login and every page have finished.
        fb.login((ok, me) -> fb.getFriendList((ok2, friends) -> got.add(friends.size())));
        waitFor("every page of friends", () -> got.size() == 1);
        assertEquals(101, got.get(0));
        // a login's progress dialog shown again replaces the one still open
        ProgressDialogFragment first = ProgressDialogFragment.show(activity, R.string.facebook_login_dialog);
        idle();
        // Showing the dialog again while the first is open must remove the first.
        ProgressDialogFragment second = ProgressDialogFragment.show(activity, R.string.facebook_login_dialog);
        idle();
        assertTrue(!first.isAdded() && second.isAdded());
        second.dismiss();

        List<Object> rows = new ArrayList<Object>();
        for (String id : new String[] {"f1", "f2"}) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("id", id);
            row.put("name", id);
            // Picture URLs point at the graph URL so the adapters download each icon from Graph.
            row.put("picture", activity.getString(R.string.facebook_graph_url) + id + "/picture");
            row.put("day", 1);
            row.put("date", "2026-12-01");
            row.put("time", "10:00");
            row.put("point", 5);
            rows.add(row);
        }
        RankingAdapter ranking = new RankingAdapter();
        ranking.updateListView(rows);
        RecentAdapter recent = new RecentAdapter();
        recent.updateListView(rows);
        for (BaseAdapter adapter : new BaseAdapter[] {ranking, recent}) {
            View view = adapter.getView(0, null, null);
            ImageView icon = (ImageView) view.findViewById(R.id.facebook_icon);
            waitFor("f1's icon", () -> ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
            Bitmap f1 = ((BitmapDrawable) icon.getDrawable()).getBitmap();
            // The row view is rebound to f2 and then back to f1 before f2's download ends; f1's
            // bitmap must still be the same object, so the adapter reuses its cached icon, and
            // f2's late result does not land on a row now showing f1.
            adapter.getView(1, view, null);
            adapter.getView(0, view, null);
            Map<String, Bitmap> cached = ReflectionHelpers.getField(adapter, "facebookIcons");
            waitFor("f2's icon", () -> cached.containsKey("f2"));
            assertSame(f1, ((BitmapDrawable) icon.getDrawable()).getBitmap());
        }

        AtomicInteger asked = new AtomicInteger();
        // A local server on a free port that answers every request with 404 and no body, counting
        // the requests.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            asked.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        failing.start();
        try {
            FacebookImageLoader.sharedInstance().getProfileImage("f3",
                    "http://127.0.0.1:" + failing.getAddress().getPort() + "/f3.png", (id, image) -> fail());
            // Four requests are the first download plus three retries; the sleep and idle then
            // check that no fifth request follows.
            waitFor("the download and its retries", () -> asked.get() == 4);
            Thread.sleep(500);
            idle();
            assertEquals(4, asked.get());
        } finally {
            failing.stop(0);
        }
        // Bytes that do not decode as an image make the factory return null.
        assertNull(new RoundImageFactory(activity, "no image".getBytes()).loadInBackground());
    }

    private LocalDate day(int dayOfMonth) {
        // Keeps today's year and month, so a day such as 3 may be later than today; the tests rely
        // only on the dates' order.
        return today.withDayOfMonth(dayOfMonth);
    }

    /** The texts of the list's rows, as its adapter makes them for the screen. */
    private List<String> rows(int listId, int textId) {
        ListView list = (ListView) view(listId);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private boolean picturesShown(int listId) {
        ListView list = (ListView) view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView icon = (ImageView) list.getChildAt(i).findViewById(R.id.facebook_icon);
            if (!(icon.getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        // An empty list does not count as showing its pictures.
        return list.getChildCount() > 0;
    }

    /** A user of the app on another device, linked to the Facebook id, through the backend's protocol. */
    private String user(String facebookId) throws Exception {
        // Creating a user answers a JSON object whose id is then linked to the Facebook id.
        String id = new JSONObject(post("users", "")).getString("id");
        post("facebook_accounts", "user_id=" + id + "&facebook_id=" + facebookId);
        return id;
    }

    /**
     * Minute and second are 0, so hour alone orders workouts made on the same day.
     */
    private void workout(String userId, LocalDate date, int hour, int seconds, int points) throws Exception {
        post("workouts", "user_id=" + userId + "&set=1&level=1&parts=1&points=" + points + "&training_sec=" + seconds
                + "&year=" + date.getYear() + "&month=" + date.getMonthValue() + "&day=" + date.getDayOfMonth()
                + "&hour=" + hour + "&minute=0&sec=0");
    }

    private String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(activity.getString(R.string.api_base_url) + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
