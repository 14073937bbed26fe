/*
 * Checks the navigation drawer end to end. Each entry switches to its screen and restyles the old
 * and new entries. A Japan-locale boot lists the menu items served for APP_ID and opens an
 * installed app or its store URL. The aSuiro menu ad reports an impression when the drawer opens
 * and a click when tapped, and a menu-ad URL from init data swaps the image for a web view. The
 * ASuiro, AppLink and Backend fixtures are filled before launch, and the drawer is opened, closed
 * and settled by hand.
 */
package jp.valrevio.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

import jp.valrevio.workout.fragment.calendar.CalendarFragment;
import jp.valrevio.workout.fragment.exercises.select.ExercisesSelectFragment;
import jp.valrevio.workout.fragment.friend.FriendFragment;
import jp.valrevio.workout.fragment.setting.SettingFragment;
import jp.valrevio.workout.fragment.workout.set.SetWorkoutFragment;
import server.ASuiro;
import server.AppLink;
import server.Backend;

/**
 * The navigation drawer. Its entries switch screens with the selected style, the Japan
 * locale lists the recommended apps, and the menu ad is an aSuiro image ad or, once init data gave
 * a menu-ad URL, that page in a web view.
 *
 * Robolectric lays the window out but runs no draw pass, so DrawerLayout's slide (stepped from
 * DrawerLayout.computeScroll while drawing) never moves by itself. {@link #settle()} steps it frame
 * by frame as drawing would; the layout itself then calls the activity's DrawerListener
 * (onDrawerOpened / onDrawerClosed).
 */
public class DrawerTest extends AppTest {
    /**
     * Menu items are registered under this id, so rows appear only if the app queries with the
     * same id.
     */
    private static final String APP_ID = "zero-workout-android";
    /**
     * The spot the ad is registered under; every impression and click report must carry it.
     */
    private static final String AD_SPOT = "30";

    @Test
    public void entriesSwitchScreensWithSelectedStyleAndNoAdReportsNothing() throws Exception {
        launch();
        finishTutorial();
        // Outside the Japan locale the app-link area stays GONE.
        assertEquals(View.GONE, view(R.id.layout_app_link).getVisibility());
        int[] entries = {R.id.exercise_text, R.id.calendar_text, R.id.friend_text, R.id.settings_text, R.id.workout_text};
        String[] screens = {ExercisesSelectFragment.getFragmentTag(), CalendarFragment.getFragmentTag(),
                FriendFragment.getFragmentTag(), SettingFragment.getFragmentTag(), SetWorkoutFragment.getFragmentTag()};
        // Set-workout is the selected entry after the tutorial. The loop ends back on it after
        // every other entry has been checked.
        int previous = R.id.workout_text;
        for (int i = 0; i < entries.length; i++) {
            openDrawer();
            click(entries[i]);
            settle();
            assertFalse(drawer().isDrawerOpen(Gravity.START));
            assertTrue(screens[i], fragment(screens[i]).isVisible());
            assertStyle(entries[i], true);
            assertStyle(previous, false);
            previous = entries[i];
        }
        // With no ad registered, the ad image stays empty and nothing is reported.
        assertNull(((ImageView) view(R.id.menu_view)).getDrawable());
        assertTrue(ASuiro.impressions().isEmpty());
        assertTrue(ASuiro.clicks().isEmpty());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void recommendedAppsAndImageAd() throws Exception {
        // The first icon is served from the app-link base URL. The second item has an empty icon
        // URL, and its icon is asserted to stay empty.
        AppLink.addMenuItem(APP_ID, "Installed app", "Caption one", setting(R.string.app_link_base_url) + "icon/one.png",
                "com.example.installed", "http://example.com/installed");
        AppLink.addMenuItem(APP_ID, "Store app", "Caption two", "", "com.example.missing", "http://example.com/store");
        int adId = ASuiro.addAd(AD_SPOT, setting(R.string.asuiro_base_url) + "image/ad1.png", "http://example.com/ad");
        // A launcher activity registered for com.example.installed makes that package look
        // installed. com.example.missing is not registered, so its row opens the link URL instead.
        ShadowPackageManager packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName installed = new ComponentName("com.example.installed", "com.example.installed.Main");
        packages.addActivityIfNotPresent(installed);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(installed, launcher);

        launch();
        finishTutorial();
        ViewGroup rows = (ViewGroup) view(R.id.layout_app_link);
        // The wait needs the icon too, because the rows appear before their icon image has loaded.
        waitFor("the app rows and their icon", () -> rows.getChildCount() == 2
                && ((ImageView) rows.getChildAt(0).findViewById(R.id.image_icon)).getDrawable() != null);
        assertEquals("Installed app", ((TextView) rows.getChildAt(0).findViewById(R.id.text_title)).getText().toString());
        assertEquals("Caption two", ((TextView) rows.getChildAt(1).findViewById(R.id.text_caption)).getText().toString());
        assertNull(((ImageView) rows.getChildAt(1).findViewById(R.id.image_icon)).getDrawable());

        ImageView menuAd = (ImageView) view(R.id.menu_view);
        waitFor("the ad image", () -> menuAd.getDrawable() != null);
        assertEquals(View.VISIBLE, menuAd.getVisibility());
        openDrawer();
        // The impression is polled only after the drawer opens, because it arrives through a
        // background request.
        waitFor("the impression", () -> ASuiro.impressions().size() == 1);
        assertReport(ASuiro.impressions().get(0), adId);

        menuAd.performClick();
        // getNextStartedActivity removes the intent it returns, so each check sees the next
        // activity start in order.
        assertView("http://example.com/ad", shadowOf(activity).getNextStartedActivity());
        waitFor("the click", () -> ASuiro.clicks().size() == 1);
        assertReport(ASuiro.clicks().get(0), adId);

        rows.getChildAt(0).performClick();
        // Settles whatever slide the row click started before the drawer is opened again.
        settle();
        assertEquals(installed, shadowOf(activity).getNextStartedActivity().getComponent());
        openDrawer();
        rows.getChildAt(1).performClick();
        assertView("http://example.com/store", shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuAdUrlFromInitDataLoadsInWebView() throws Exception {
        ASuiro.addAd(AD_SPOT, setting(R.string.asuiro_base_url) + "image/ad1.png", "http://example.com/ad");
        launch();
        finishTutorial();
        // Set after the first boot, so the next boot's init data carries the URL.
        Backend.setMenuAdUrl("http://example.com/menu-ad");
        relaunch();
        // This boot's init data brings the URL after onCreate built the ad; the next close of the
        // drawer builds it again.
        openDrawer();
        drawer().closeDrawer(Gravity.START);
        settle();
        WebView web = (WebView) view(R.id.detail_view);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, view(R.id.menu_view).getVisibility());
        // The shadow records the last URL passed to the web view's loadUrl.
        assertEquals("http://example.com/menu-ad", shadowOf(web).getLastLoadedUrl());
    }

    private DrawerLayout drawer() {
        return (DrawerLayout) view(R.id.container);
    }

    private void openDrawer() {
        drawer().openDrawer(Gravity.START);
        settle();
        assertTrue(drawer().isDrawerOpen(Gravity.START));
    }

    /** Steps the drawer's slide as drawing would, frame by frame, until it has come to rest. */
    private void settle() {
        // Sixty 16 ms frames run about 960 ms of looper time; a slide longer than that would be
        // left part-way. Each computeScroll call moves the slide one step.
        for (int frame = 0; frame < 60; frame++) {
            idleFor(16);
            drawer().computeScroll();
        }
    }

    private String setting(int id) {
        // Reads the same string resources the app builds its request URLs from, so the fixture
        // URLs point at the server the app calls.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    private void assertStyle(int entry, boolean selected) {
        TextView text = (TextView) view(entry);
        // Unselected entries use the default color of this color state list; the selected entry's
        // text is white.
        int normalColor = activity.getResources().getColorStateList(R.color.navigation_drawer_text).getDefaultColor();
        assertEquals(selected ? Color.WHITE : normalColor, text.getCurrentTextColor());
        // Backgrounds are compared by the drawable resource they were inflated from, with the
        // resource names spelled as they stand.
        assertEquals(selected ? R.drawable.navigation_drawar_cell_selected : R.drawable.navigation_drawar_cell,
                shadowOf(text.getBackground()).getCreatedFromResId());
        // The left compound drawable is a StateListDrawable only on an unselected entry.
        assertEquals(!selected, text.getCompoundDrawables()[0] instanceof StateListDrawable);
    }

    private void assertReport(Map<String, String> report, int adId) {
        // Report maps hold strings, so the numeric ad id is compared as text.
        assertEquals(String.valueOf(adId), report.get("ad_id"));
        assertEquals(AD_SPOT, report.get("spot_id"));
    }

    private void assertView(String url, Intent intent) {
        assertNotNull(intent);
        // An ACTION_VIEW intent whose data is the URL is what opens the link outside the app.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
