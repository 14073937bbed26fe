/*
 * Stand-in for the Facebook Android SDK 4's FacebookSdk (sign-in is a service that is not rebuilt
 * here): keeps the application context, from which the access token is saved and restored (so a
 * later start is still signed in) and the Graph base URL is read: the app's string setting
 * facebook_graph_url, which points at the stand-in server's Graph part (stubs/server/Graph.java).
 */
package com.facebook;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public final class FacebookSdk {
    private static Context applicationContext;
    private static final Set<LoggingBehavior> loggingBehaviors = new HashSet<LoggingBehavior>();

    private FacebookSdk() {
    }

    /** Remembers the context and restores the access token saved through it. */
    public static void sdkInitialize(Context context) {
        applicationContext = context;
        AccessToken.loadCurrentAccessToken();
    }

    public static synchronized void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    static synchronized boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        return loggingBehaviors.contains(behavior);
    }

    /**
     * Package-private and unchecked here; the SDK's getApplicationContext is public and throws if
     * sdkInitialize has not run.
     */
    static Context getApplicationContext() {
        return applicationContext;
    }

    /** The app's string setting facebook_graph_url (looked up by name: a library has no app R). */
    static String getGraphUrl() {
        int id = applicationContext.getResources().getIdentifier(
                "facebook_graph_url", "string", applicationContext.getPackageName());
        return applicationContext.getString(id);
    }
}
