/*
 * Part of the stand-in server (see StubServer): stands in for the aSuiro ad service behind the
 * drawer's menu ad. It serves only the ads a run or test registered with addAd and records what
 * the app reports (read back with impressions(), clicks() and purchaseLogs()):
 *   GET  ad?media_id&user_id&spot_id       {"ad":{"ad_id","image_url","link_url"}}, the first ad
 *                                          registered for the spot, or {"ad":null}
 *   POST imp    media_id, user_id, ad_id, spot_id     recorded in impressions()
 *   POST click  media_id, user_id, ad_id, spot_id     recorded in clicks()
 *   POST purchase  media_id, value, currency, user_id recorded in purchaseLogs()
 *                                          (these three answer {"recorded":{the fields sent}})
 *   GET  image/NAME                        a 100x60 PNG, when a registered image_url has this
 *                                          path; else 404
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ASuiro implements HttpHandler {
    private static final List<Map<String, Object>> ads = new ArrayList<Map<String, Object>>();
    private static final List<Map<String, String>> impressions = new ArrayList<Map<String, String>>();
    private static final List<Map<String, String>> clicks = new ArrayList<Map<String, String>>();
    private static final List<Map<String, String>> purchaseLogs = new ArrayList<Map<String, String>>();
    private static int nextAdId;

    static synchronized void reset() {
        ads.clear();
        impressions.clear();
        clicks.clear();
        purchaseLogs.clear();
        nextAdId = 1;
    }

    /**
     * Registers an ad for the spot (the app asks for spot "30") and returns its id (1, 2, ...
     * after reset). imageUrl may be "" (no image) or a URL under this server's /asuiro/image/
     * path, which then serves a PNG.
     */
    public static synchronized int addAd(String spotId, String imageUrl, String linkUrl) {
        Map<String, Object> ad = new LinkedHashMap<String, Object>();
        int adId = nextAdId++;
        ad.put("spot_id", spotId);
        ad.put("ad_id", adId);
        ad.put("image_url", imageUrl);
        ad.put("link_url", linkUrl);
        ads.add(ad);
        return adId;
    }

    /** Impressions sent, oldest first: maps of media_id, user_id, ad_id, spot_id as sent. */
    public static synchronized List<Map<String, String>> impressions() {
        return new ArrayList<Map<String, String>>(impressions);
    }

    /** Clicks sent, oldest first: maps of media_id, user_id, ad_id, spot_id as sent. */
    public static synchronized List<Map<String, String>> clicks() {
        return new ArrayList<Map<String, String>>(clicks);
    }

    /** Purchase logs sent, oldest first: maps of media_id, value, currency, user_id as sent. */
    public static synchronized List<Map<String, String>> purchaseLogs() {
        return new ArrayList<Map<String, String>>(purchaseLogs);
    }

    private static synchronized Map<String, Object> adFor(String spotId) {
        for (Map<String, Object> ad : ads) {
            if (ad.get("spot_id").equals(spotId)) {
                Map<String, Object> copy = new LinkedHashMap<String, Object>(ad);
                copy.remove("spot_id");
                return copy;
            }
        }
        return null;
    }

    private static synchronized boolean hasImage(String requestPath) {
        for (Map<String, Object> ad : ads) {
            if (Png.isPathOf((String) ad.get("image_url"), requestPath)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void record(List<Map<String, String>> into, Map<String, String> params) {
        into.add(Collections.unmodifiableMap(params));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = Http.path(ex);
        Map<String, String> params = Http.params(ex);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        if (path.equals("ad")) {
            body.put("ad", adFor(params.get("spot_id")));
            Http.json(ex, 200, body);
        } else if (path.equals("imp") || path.equals("click") || path.equals("purchase")) {
            record(path.equals("imp") ? impressions : path.equals("click") ? clicks : purchaseLogs, params);
            body.put("recorded", params);
            Http.json(ex, 200, body);
        } else if (path.startsWith("image/") && hasImage(ex.getRequestURI().getPath())) {
            Http.send(ex, 200, "image/png", Png.generate(path, 100, 60));
        } else {
            body.put("error", "not found: " + path);
            Http.json(ex, 404, body);
        }
    }
}
