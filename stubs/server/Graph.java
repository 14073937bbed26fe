/*
 * Part of the stand-in server (see StubServer): plays the Facebook Graph API subset the app uses
 * and the Facebook account signed in on this device, for the Facebook SDK stand-in in
 * stubs/com/facebook. Users, their friend links and the device's account are registered by a run
 * or a test through addUser, addFriends and signIn; tokens are handed out at sign-in.
 * Every path is a GET under /graph/:
 *   device/login?permissions=a,b    signs the device's account in to the app (which marks the
 *                                   app as installed for that user): {"access_token",
 *                                   "expires_in", "permissions":[..]}, 404 when none is signed in
 *   oauth/refresh?access_token=T    a new token for the same user and permissions, same shape
 *   me?fields=..&access_token=T     the token's user with the fields asked for (default id,name):
 *                                   id, name, installed (only when true),
 *                                   picture(.width(w).height(h)) as {"data":{"url":..}}
 *   me/friends?fields=..&limit=n&after=c&access_token=T
 *                                   {"data":[users as above], "paging":{"next":url}}, paging only
 *                                   while more friends follow (no limit: all of them); the next
 *                                   url's cursor after is the last friend id of the page
 *   {id}/picture?width=w&height=h   a PNG for that user: a square (50 px by default) whose colour
 *                                   comes from the user id
 * Errors answer {"error":{"message","type","code"}} with status 400 (bad or expired token) or 404.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps registered users, their friend links, issued tokens and the device's account in static
 * maps that every request shares, and serve, synchronized on the class like the setup methods,
 * answers each GET from that state; an id must be registered with addUser before addFriends or
 * signIn name it, or they throw.
 */
public class Graph implements HttpHandler {
    /** How long a token handed out is valid: 60 days, in seconds. */
    static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60;
    private static final int PICTURE_SIZE = 50;
    private static final Pattern MODIFIER = Pattern.compile("\\.(\\w+)\\(([^)]*)\\)");

    private static final class User {
        final String id;
        final String name;
        boolean installed;
        final Set<String> friends = new LinkedHashSet<String>();

        User(String id, String name, boolean installed) {
            this.id = id;
            this.name = name;
            this.installed = installed;
        }
    }

    private static final class Token {
        final String userId;
        final List<String> permissions;
        final long expires;

        Token(String userId, List<String> permissions) {
            this.userId = userId;
            this.permissions = permissions;
            this.expires = System.currentTimeMillis() + TOKEN_LIFETIME * 1000;
        }
    }

    private static final Map<String, User> users = new LinkedHashMap<String, User>();
    private static final Map<String, Token> tokens = new HashMap<String, Token>();
    private static String signedIn;

    /** Forgets users, friend links, tokens and the device's account. */
    static synchronized void reset() {
        users.clear();
        tokens.clear();
        signedIn = null;
    }

    /** Registers a Facebook user; installed: whether the user has the app. */
    public static synchronized void addUser(String id, String name, boolean installed) {
        users.put(id, new User(id, name, installed));
    }

    /** Makes the registered users friends of each other (Facebook friendship goes both ways). */
    public static synchronized void addFriends(String id, String... friendIds) {
        User user = registered(id);
        for (String friendId : friendIds) {
            registered(friendId).friends.add(id);
            user.friends.add(friendId);
        }
    }

    /** Makes the registered user the Facebook account signed in on this device. */
    public static synchronized void signIn(String id) {
        signedIn = registered(id).id;
    }

    private static User registered(String id) {
        User user = users.get(id);
        if (user == null) {
            throw new IllegalArgumentException("no Graph user registered with id " + id);
        }
        return user;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        serve(ex);
    }

    private static synchronized void serve(HttpExchange ex) throws IOException {
        String path = Http.path(ex);
        Map<String, String> params = Http.params(ex);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + ex.getHttpContext().getPath();

        if (path.equals("device/login")) {
            User user = signedIn == null ? null : users.get(signedIn);
            if (user == null) {
                error(ex, 404, "No Facebook account is signed in on this device", "NoAccount", 404);
                return;
            }
            String asked = params.get("permissions");
            List<String> permissions = asked == null || asked.isEmpty()
                    ? new ArrayList<String>() : Arrays.asList(asked.split(","));
            user.installed = true;
            Http.json(ex, 200, newToken(user.id, permissions));
            return;
        }
        if (path.endsWith("/picture")) {
            User user = users.get(path.substring(0, path.length() - "/picture".length()));
            if (user == null) {
                error(ex, 404, "Unknown user " + path, "GraphMethodException", 100);
                return;
            }
            int width = params.containsKey("width") ? Integer.parseInt(params.get("width")) : PICTURE_SIZE;
            int height = params.containsKey("height") ? Integer.parseInt(params.get("height")) : PICTURE_SIZE;
            // Facebook answers {id}/picture with a redirect to the image unless redirect=false is
            // asked for; this stub sends the PNG itself with status 200.
            Http.send(ex, 200, "image/png", Png.generate(user.id, width, height));
            return;
        }

        Token token = tokens.get(params.get("access_token"));
        if (token == null) {
            error(ex, 400, "Invalid OAuth access token.", "OAuthException", 190);
            return;
        }
        // Refresh is answered before the expiry check, so an expired token still yields a new one
        // here, whereas Facebook rejects an expired token with OAuthException code 190.
        if (path.equals("oauth/refresh")) {
            Http.json(ex, 200, newToken(token.userId, token.permissions));
            return;
        }
        if (token.expires <= System.currentTimeMillis()) {
            // Facebook adds an error_subcode to this error, which this stub leaves out.
            error(ex, 400, "Error validating access token: Session has expired.", "OAuthException", 190);
            return;
        }
        User me = users.get(token.userId);
        String fields = params.containsKey("fields") ? params.get("fields") : "id,name";
        if (path.equals("me")) {
            Http.json(ex, 200, fields(me, fields, base));
        } else if (path.equals("me/friends")) {
            List<String> friendIds = new ArrayList<String>(me.friends);
            int offset = params.containsKey("after") ? friendIds.indexOf(params.get("after")) + 1 : 0;
            int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : friendIds.size();
            int end = Math.min(friendIds.size(), offset + limit);
            List<Object> data = new ArrayList<Object>();
            for (int i = offset; i < end; i++) {
                data.add(fields(users.get(friendIds.get(i)), fields, base));
            }
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("data", data);
            // Facebook's paging also gives opaque before and after cursors; this stub sends only
            // next, and its after is a plain friend id.
            if (end < friendIds.size()) {
                Map<String, String> next = new LinkedHashMap<String, String>(params);
                next.put("after", friendIds.get(end - 1));
                Map<String, Object> paging = new LinkedHashMap<String, Object>();
                paging.put("next", base + path + "?" + query(next));
                answer.put("paging", paging);
            }
            Http.json(ex, 200, answer);
        } else {
            error(ex, 404, "Unknown path " + path, "GraphMethodException", 100);
        }
    }

    private static Map<String, Object> newToken(String userId, List<String> permissions) {
        String value = UUID.randomUUID().toString();
        tokens.put(value, new Token(userId, permissions));
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("access_token", value);
        answer.put("expires_in", TOKEN_LIFETIME);
        answer.put("permissions", permissions);
        return answer;
    }

    /** The user's fields asked for, e.g. "id,name,installed,picture.width(100).height(100)". */
    private static Map<String, Object> fields(User user, String fields, String base) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        for (String field : fields.split(",")) {
            int dot = field.indexOf('.');
            String name = dot < 0 ? field : field.substring(0, dot);
            if (name.equals("id")) {
                answer.put("id", user.id);
            } else if (name.equals("name")) {
                answer.put("name", user.name);
            } else if (name.equals("installed")) {
                if (user.installed) {
                    answer.put("installed", true);
                }
            } else if (name.equals("picture")) {
                Map<String, String> size = new LinkedHashMap<String, String>();
                Matcher m = MODIFIER.matcher(dot < 0 ? "" : field.substring(dot));
                while (m.find()) {
                    size.put(m.group(1), m.group(2));
                }
                String url = base + user.id + "/picture" + (size.isEmpty() ? "" : "?" + query(size));
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("url", url);
                Map<String, Object> picture = new LinkedHashMap<String, Object>();
                picture.put("data", data);
                answer.put("picture", picture);
            }
        }
        return answer;
    }

    private static String query(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static void error(HttpExchange ex, int status, String message, String type, int code) throws IOException {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("message", message);
        error.put("type", type);
        error.put("code", code);
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("error", error);
        Http.json(ex, status, answer);
    }
}
