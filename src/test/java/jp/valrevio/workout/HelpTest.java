/*
 * Opens help from the options menu and checks that the web view loaded help_url. It then fetches
 * that page itself and passes its first mailto link to the web view's client, as a tap would. The
 * mail intent started in reply must carry the address in CC, the help title and a body filled with
 * the device and user details.
 */
package jp.valrevio.workout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.Window;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valrevio.workout.utils.DataManager;

/** The help page loads help_url, and its mailto: link opens a mail draft with the device details. */
public class HelpTest extends AppTest {

    @Test
    public void helpMailLinkOpensMailDraft() throws Exception {
        launch();
        finishTutorial();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.option_menu_help));
        idle();
        WebView web = view("HelpFragment", R.id.detail_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(activity.getString(R.string.help_url), url);

        // the page's mail link, followed as the web view would
        String page;
        // The page is fetched over HTTP because the shadow WebView only records the URL and does
        // not render it.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The address runs until the first quote or angle bracket, which closes the attribute or
        // tag around it.
        Matcher link = Pattern.compile("mailto:[^\"'<>]+").matcher(page);
        assertTrue(link.find());
        // True means the client handles the link itself instead of letting the web view load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group()));

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is the bare scheme; the address travels only in the CC extra.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{link.group().substring("mailto:".length())}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals(activity.getString(R.string.help_mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body's arguments in order: version "1.0", OS release, brand, model and the user id.
        assertEquals(activity.getString(R.string.help_mail_body, "1.0", Build.VERSION.RELEASE, Build.BRAND, Build.MODEL,
                DataManager.sharedManager().userId()), mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("1", DataManager.sharedManager().userId());
    }
}
