/*
 * Part of the stand-in server (see StubServer): stands in for the maker's backend, which the app
 * reaches through ZwApiClient at api_base_url. It keeps only what the app sends: users with
 * sequential ids, their product keys (added by the unlock call), their workouts and their linked
 * Facebook ids; friend info is computed from those. Init data's notice and menu-ad URLs are
 * registered by a run through setMessageUrl and setMenuAdUrl (none by default).
 *
 * Parameters are form or query encoded; answers are JSON. Month is one-based (1..12).
 *   POST users                      -> {"id": "1", "product_keys": []}
 *   GET  lock_status   user_id, product_id      -> {"user_id", "product_id", "unlocked": bool}
 *   GET  init_data     user_id                  -> {"user": {"id", "product_keys"}, "message_url", "menu_ad_url"} ("" when none)
 *   POST products/unlock  user_id, product_id   -> {"user": {"id", "product_keys"}, "product": {"id"}}
 *   POST workouts      user_id, set, level, parts, points, training_sec, year, month, day, hour, minute, sec
 *                                                -> {"user_id", "count": workouts stored for the user}
 *   POST facebook_accounts         user_id, facebook_id -> {"user_id", "facebook_id"}
 *   POST facebook_accounts/delete  user_id              -> {"user_id", "facebook_id": the id unlinked, or ""}
 *   GET  friend_info   user_id, year, month, facebook_ids (comma separated)
 *        -> {"recent_status": [{"facebook_id", "date": "yyyy-MM-dd", "time": "HH:mm:ss", "point"}],
 *            "ranking": {"day"|"seconds"|"point": {"month"|"sum": [{"facebook_id", "value", "rank"}]}}}
 * Friend info covers the asking user and the users the given Facebook ids are linked to (ids
 * linked to no user are left out); the asking user's facebook_id is its linked id or "". Rankings
 * go highest first, equal values share a rank (1, 1, 3); recent workouts go newest first.
 * Errors: 404 {"error"} for an unknown user or path, 400 {"error"} for a missing or bad parameter.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Backend implements HttpHandler {
    private static final Map<String, UserRecord> users = new LinkedHashMap<String, UserRecord>();
    private static final Map<String, String> userIdByFacebookId = new HashMap<String, String>();
    private static int lastUserId;
    private static long lastWorkoutSeq;
    private static String messageUrl;
    private static String menuAdUrl;

    private static final class UserRecord {
        final String id;
        final List<String> productKeys = new ArrayList<String>();
        final List<Workout> workouts = new ArrayList<Workout>();
        String facebookId;

        UserRecord(String id) {
            this.id = id;
        }
    }

    private static final class Workout {
        final Map<String, String> sent;
        final long seq;
        final int year, month, day, hour, minute, sec, trainingSec, points;

        Workout(Map<String, String> p, long seq) throws Failure {
            this.sent = p;
            this.seq = seq;
            number(p, "set");
            number(p, "level");
            number(p, "parts");
            points = number(p, "points");
            trainingSec = number(p, "training_sec");
            year = number(p, "year");
            month = number(p, "month");
            day = number(p, "day");
            hour = number(p, "hour");
            minute = number(p, "minute");
            sec = number(p, "sec");
        }

        String date() {
            return String.format("%04d-%02d-%02d", year, month, day);
        }

        String time() {
            return String.format("%02d:%02d:%02d", hour, minute, sec);
        }
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Forgets users, workouts, links and the registered URLs. */
    public static synchronized void reset() {
        users.clear();
        userIdByFacebookId.clear();
        lastUserId = 0;
        lastWorkoutSeq = 0;
        messageUrl = null;
        menuAdUrl = null;
    }

    /** The notice URL init data carries from now on (null for none). */
    public static synchronized void setMessageUrl(String url) {
        messageUrl = url;
    }

    /** The menu-ad URL init data carries from now on (null for none). */
    public static synchronized void setMenuAdUrl(String url) {
        menuAdUrl = url;
    }

    /** The parameters of each workout the user sent, oldest first; null for an unknown user. */
    public static synchronized List<Map<String, String>> workouts(String userId) {
        UserRecord user = users.get(userId);
        if (user == null) {
            return null;
        }
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Workout w : user.workouts) {
            list.add(new LinkedHashMap<String, String>(w.sent));
        }
        return list;
    }

    /** The user's product keys; null for an unknown user. */
    public static synchronized List<String> productKeys(String userId) {
        UserRecord user = users.get(userId);
        return user == null ? null : new ArrayList<String>(user.productKeys);
    }

    /** The Facebook id linked to the user, or null. */
    public static synchronized String facebookId(String userId) {
        UserRecord user = users.get(userId);
        return user == null ? null : user.facebookId;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.path(ex);
        String method = ex.getRequestMethod();
        Map<String, String> params = Http.params(ex);
        Object answer;
        try {
            synchronized (Backend.class) {
                answer = answer(method, path, params);
            }
        } catch (Failure f) {
            Map<String, Object> error = new LinkedHashMap<String, Object>();
            error.put("error", f.getMessage());
            Http.json(ex, f.status, error);
            return;
        }
        Http.json(ex, 200, answer);
    }

    private static Object answer(String method, String path, Map<String, String> p) throws Failure {
        boolean post = "POST".equals(method);
        if (post && path.equals("users")) {
            UserRecord user = new UserRecord(Integer.toString(++lastUserId));
            users.put(user.id, user);
            return userJson(user);
        } else if (!post && path.equals("lock_status")) {
            UserRecord user = user(p);
            String productId = text(p, "product_id");
            Map<String, Object> status = new LinkedHashMap<String, Object>();
            status.put("user_id", user.id);
            status.put("product_id", productId);
            status.put("unlocked", user.productKeys.contains(productId));
            return status;
        } else if (!post && path.equals("init_data")) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("user", userJson(user(p)));
            data.put("message_url", messageUrl == null ? "" : messageUrl);
            data.put("menu_ad_url", menuAdUrl == null ? "" : menuAdUrl);
            return data;
        } else if (post && path.equals("products/unlock")) {
            UserRecord user = user(p);
            String productId = text(p, "product_id");
            if (!user.productKeys.contains(productId)) {
                user.productKeys.add(productId);
            }
            Map<String, Object> product = new LinkedHashMap<String, Object>();
            product.put("id", productId);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("user", userJson(user));
            result.put("product", product);
            return result;
        } else if (post && path.equals("workouts")) {
            UserRecord user = user(p);
            user.workouts.add(new Workout(new LinkedHashMap<String, String>(p), ++lastWorkoutSeq));
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("user_id", user.id);
            result.put("count", user.workouts.size());
            return result;
        } else if (post && path.equals("facebook_accounts")) {
            UserRecord user = user(p);
            String facebookId = text(p, "facebook_id");
            unlink(user);
            String previous = userIdByFacebookId.put(facebookId, user.id);
            if (previous != null && users.containsKey(previous)) {
                users.get(previous).facebookId = null;
            }
            user.facebookId = facebookId;
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("user_id", user.id);
            result.put("facebook_id", facebookId);
            return result;
        } else if (post && path.equals("facebook_accounts/delete")) {
            UserRecord user = user(p);
            String facebookId = user.facebookId;
            unlink(user);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("user_id", user.id);
            result.put("facebook_id", facebookId == null ? "" : facebookId);
            return result;
        } else if (!post && path.equals("friend_info")) {
            return friendInfo(p);
        }
        throw new Failure(404, "no such path: " + method + " " + path);
    }

    private static void unlink(UserRecord user) {
        if (user.facebookId != null) {
            userIdByFacebookId.remove(user.facebookId);
            user.facebookId = null;
        }
    }

    private static Map<String, Object> friendInfo(Map<String, String> p) throws Failure {
        UserRecord asker = user(p);
        int year = number(p, "year");
        int month = number(p, "month");
        // Members: the asking user first, then each friend's linked user in the order given.
        List<UserRecord> members = new ArrayList<UserRecord>();
        List<String> facebookIds = new ArrayList<String>();
        members.add(asker);
        facebookIds.add(asker.facebookId == null ? "" : asker.facebookId);
        String ids = p.get("facebook_ids");
        if (ids != null) {
            for (String id : ids.split(",")) {
                id = id.trim();
                UserRecord friend = users.get(userIdByFacebookId.get(id));
                if (!id.isEmpty() && friend != null && !members.contains(friend)) {
                    members.add(friend);
                    facebookIds.add(id);
                }
            }
        }

        int n = members.size();
        long[] monthDays = new long[n], sumDays = new long[n];
        long[] monthSeconds = new long[n], sumSeconds = new long[n];
        long[] monthPoints = new long[n], sumPoints = new long[n];
        final List<Object[]> recent = new ArrayList<Object[]>();
        for (int i = 0; i < n; i++) {
            Set<String> days = new HashSet<String>();
            Set<String> daysInMonth = new HashSet<String>();
            for (Workout w : members.get(i).workouts) {
                boolean inMonth = w.year == year && w.month == month;
                days.add(w.date());
                sumSeconds[i] += w.trainingSec;
                sumPoints[i] += w.points;
                if (inMonth) {
                    daysInMonth.add(w.date());
                    monthSeconds[i] += w.trainingSec;
                    monthPoints[i] += w.points;
                }
                recent.add(new Object[] {facebookIds.get(i), w});
            }
            sumDays[i] = days.size();
            monthDays[i] = daysInMonth.size();
        }

        Collections.sort(recent, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                Workout x = (Workout) a[1], y = (Workout) b[1];
                int[] kx = {x.year, x.month, x.day, x.hour, x.minute, x.sec};
                int[] ky = {y.year, y.month, y.day, y.hour, y.minute, y.sec};
                for (int k = 0; k < kx.length; k++) {
                    if (kx[k] != ky[k]) {
                        return kx[k] > ky[k] ? -1 : 1;
                    }
                }
                return x.seq > y.seq ? -1 : (x.seq < y.seq ? 1 : 0);
            }
        });
        List<Map<String, Object>> recentStatus = new ArrayList<Map<String, Object>>();
        for (Object[] entry : recent) {
            Workout w = (Workout) entry[1];
            Map<String, Object> status = new LinkedHashMap<String, Object>();
            status.put("facebook_id", entry[0]);
            status.put("date", w.date());
            status.put("time", w.time());
            status.put("point", w.points);
            recentStatus.add(status);
        }

        Map<String, Object> ranking = new LinkedHashMap<String, Object>();
        ranking.put("day", ranks(facebookIds, monthDays, sumDays));
        ranking.put("seconds", ranks(facebookIds, monthSeconds, sumSeconds));
        ranking.put("point", ranks(facebookIds, monthPoints, sumPoints));
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("recent_status", recentStatus);
        info.put("ranking", ranking);
        return info;
    }

    private static Map<String, Object> ranks(List<String> facebookIds, long[] month, long[] sum) {
        Map<String, Object> both = new LinkedHashMap<String, Object>();
        both.put("month", rank(facebookIds, month));
        both.put("sum", rank(facebookIds, sum));
        return both;
    }

    /** Highest value first (members with equal values keep their order); equal values share a rank. */
    private static List<Map<String, Object>> rank(List<String> facebookIds, final long[] values) {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < values.length; i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Long.compare(values[b], values[a]);
            }
        });
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        int rank = 0;
        for (int pos = 0; pos < order.size(); pos++) {
            int i = order.get(pos);
            if (pos == 0 || values[i] != values[order.get(pos - 1)]) {
                rank = pos + 1;
            }
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("facebook_id", facebookIds.get(i));
            entry.put("value", values[i]);
            entry.put("rank", rank);
            list.add(entry);
        }
        return list;
    }

    private static Map<String, Object> userJson(UserRecord user) {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("id", user.id);
        json.put("product_keys", new ArrayList<String>(user.productKeys));
        return json;
    }

    private static UserRecord user(Map<String, String> p) throws Failure {
        String id = text(p, "user_id");
        UserRecord user = users.get(id);
        if (user == null) {
            throw new Failure(404, "unknown user: " + id);
        }
        return user;
    }

    private static String text(Map<String, String> p, String name) throws Failure {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new Failure(400, "missing parameter: " + name);
        }
        return value;
    }

    private static int number(Map<String, String> p, String name) throws Failure {
        String value = text(p, name);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new Failure(400, "not a number: " + name + "=" + value);
        }
    }
}
