/*
 * Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android.MapBuilder):
 * createEvent builds an event hit from its arguments; build returns the hit's map.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    private MapBuilder() {
    }

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        // Plain key names here; the v3 library uses field keys &t, &ec, &ea, &el, &ev.
        builder.map.put("hitType", "event");
        builder.map.put("eventCategory", category);
        builder.map.put("eventAction", action);
        builder.map.put("eventLabel", label);
        builder.map.put("eventValue", value != null ? value.toString() : null);
        return builder;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
