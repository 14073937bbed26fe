/*
 * Stand-in for Google Analytics v3's Tracker (com.google.analytics.tracking.android.Tracker):
 * send logs the hit with android.util.Log (tag "GAStandIn") and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        Log.i("GAStandIn", trackingId + " " + params);
    }
}
