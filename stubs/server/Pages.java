/*
 * Part of the stand-in server (see StubServer): stands in for the web pages the app shows in its
 * web views (help_url, question_url, column_url in settings.xml). These few static pages are the
 * stand-in's only fixed content:
 *   /pages/help.html          help, with a mailto: link for inquiries
 *   /pages/faq.html           questions and answers
 *   /pages/column/            the column list (the app asks for it with ?list=1), linking to
 *   /pages/column/1.html and /pages/column/2.html
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the path after the handler's context in a map of fixed HTML pages, each wrapped by page
 * in one document shell, and answers 404 text for any other path; the query is not part of the
 * key, so column/?list=1 finds column/.
 */
public class Pages implements HttpHandler {
    private static final Map<String, String> PAGES = new HashMap<String, String>();

    static {
        PAGES.put("help.html", page("Help",
                "<h1>Help</h1>\n"
                + "<p>Choose a set, a level and the body parts, then press start. Each exercise lasts "
                + "30 seconds, with a break between sets.</p>\n"
                + "<p>Points are given for every finished workout; the calendar shows the days you "
                + "trained.</p>\n"
                + "<h2>Contact</h2>\n"
                + "<p><a href=\"mailto:support@example.com\">support@example.com</a></p>\n"));
        PAGES.put("faq.html", page("FAQ",
                "<h1>FAQ</h1>\n"
                + "<h2>Can I change the break time?</h2>\n"
                + "<p>Yes, in the settings (5 to 30 seconds).</p>\n"
                + "<h2>How do I see my friends' results?</h2>\n"
                + "<p>Log in with Facebook on the friends screen.</p>\n"));
        PAGES.put("column/", page("Columns",
                "<h1>Columns</h1>\n"
                + "<ul>\n"
                + "<li><a href=\"1.html\">Warming up</a></li>\n"
                + "<li><a href=\"2.html\">Keeping the habit</a></li>\n"
                + "</ul>\n"));
        PAGES.put("column/1.html", page("Warming up",
                "<h1>Warming up</h1>\n"
                + "<p>A few minutes of light movement before a workout loosen the joints.</p>\n"
                + "<p><a href=\"./?list=1\">Columns</a></p>\n"));
        PAGES.put("column/2.html", page("Keeping the habit",
                "<h1>Keeping the habit</h1>\n"
                + "<p>A reminder at a fixed time of day helps to train regularly.</p>\n"
                + "<p><a href=\"./?list=1\">Columns</a></p>\n"));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head>\n<body>\n" + body + "</body></html>\n";
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String page = PAGES.get(Http.path(ex));
        if (page == null) {
            Http.send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            Http.send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }
}
