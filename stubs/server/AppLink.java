/*
 * Part of the stand-in server (see StubServer): stands in for the app-link service that lists
 * recommended apps for the drawer. It serves only the menu items a run or test registered with
 * addMenuItem, per app id, in registration order:
 *   GET menu_items?app_id=ID   {"menu_items":[{"title","caption","icon_url","url_scheme","link_url"}]}
 *                              (an empty list for an app id with nothing registered)
 *   GET icon/NAME              a 48x48 PNG, when a registered icon_url has this path; else 404
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppLink implements HttpHandler {
    private static final List<Map<String, String>> menuItems = new ArrayList<Map<String, String>>();

    static synchronized void reset() {
        menuItems.clear();
    }

    /**
     * Registers a recommended app for the app id (the app asks for "zero-workout-android").
     * urlScheme is the package name the drawer looks for among installed apps; iconUrl may be ""
     * (no icon) or a URL under this server's /applink/icon/ path, which then serves a PNG.
     */
    public static synchronized void addMenuItem(String appId, String title, String caption, String iconUrl,
                                                String urlScheme, String linkUrl) {
        Map<String, String> item = new LinkedHashMap<String, String>();
        item.put("app_id", appId);
        item.put("title", title);
        item.put("caption", caption);
        item.put("icon_url", iconUrl);
        item.put("url_scheme", urlScheme);
        item.put("link_url", linkUrl);
        menuItems.add(item);
    }

    private static synchronized List<Map<String, String>> menuItemsFor(String appId) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (Map<String, String> item : menuItems) {
            if (item.get("app_id").equals(appId)) {
                Map<String, String> copy = new LinkedHashMap<String, String>(item);
                copy.remove("app_id");
                found.add(copy);
            }
        }
        return found;
    }

    private static synchronized boolean hasIcon(String requestPath) {
        for (Map<String, String> item : menuItems) {
            if (Png.isPathOf(item.get("icon_url"), requestPath)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.path(ex);
        Map<String, String> params = Http.params(ex);
        if (path.equals("menu_items")) {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("menu_items", menuItemsFor(params.get("app_id")));
            Http.json(ex, 200, body);
        } else if (path.startsWith("icon/") && hasIcon(ex.getRequestURI().getPath())) {
            Http.send(ex, 200, "image/png", Png.generate(path, 48, 48));
        } else {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("error", "not found: " + path);
            Http.json(ex, 404, body);
        }
    }
}
