/*
 * Under a Japanese locale the drawer shows the FAQ item, which loads question_url. The column
 * screen loads column_url with ?list=1. Its web view client keeps links under column_url in the
 * view. Other links go to an ACTION_VIEW intent. A link that no installed app can open is still
 * reported as handled.
 */
package jp.valrevio.workout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The FAQ page (drawer, Japan locale) and the column page load their URLs; column links stay inside, others open a browser. */
public class PagesTest extends AppTest {

    @Test
    @Config(qualifiers = "ja-rJP")
    public void faqAndColumnPages() throws Exception {
        launch();
        finishTutorial();
        // The FAQ entry is visible because of the ja-rJP qualifier.
        assertEquals(View.VISIBLE, view(R.id.layout_question).getVisibility());
        click(R.id.layout_question);
        WebView faq = view("QuestionFragment", R.id.detail_view);
        assertEquals(activity.getString(R.string.question_url), shadowOf(faq).getLastLoadedUrl());

        activity.changeView(R.id.column_text);
        idle();
        WebView column = view("ColumnFragment", R.id.detail_view);
        String base = activity.getString(R.string.column_url);
        assertEquals(base + "?list=1", shadowOf(column).getLastLoadedUrl());
        WebViewClient client = shadowOf(column).getWebViewClient();
        // A link under the column base is loaded in the same web view and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(column, base + "1.html"));
        assertEquals(base + "1.html", shadowOf(column).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A link outside the column base returns true and starts a browser view intent with that
        // URL.
        assertTrue("the web view leaves the link to the browser", client.shouldOverrideUrlLoading(column, "https://example.org/news"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news", browser.getDataString());
        // a link that no installed app opens is left unopened
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(column, "nosuchapp://open"));
    }
}
