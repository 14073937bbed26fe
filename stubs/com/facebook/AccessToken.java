/*
 * Stand-in for the Facebook Android SDK 4's AccessToken (sign-in is a service that is not rebuilt
 * here): a token the stand-in server's Graph part handed out at sign-in, with the permissions
 * granted and when it expires. The current token is kept in memory and saved in the shared
 * preferences of the context given to FacebookSdk.sdkInitialize, which restores it.
 */
package com.facebook;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {
    private static final String PREFERENCES = "com.facebook.AccessToken";
    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;
    private final Date expires;

    /**
     * The SDK's constructor also takes the application id, user id, declined permissions, source
     * and last refresh time; this stub takes only these three.
     */
    public AccessToken(String token, Collection<String> permissions, Date expires) {
        this.token = token;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    /** Sets (null: clears) the current token and saves it. */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
        SharedPreferences.Editor editor = preferences().edit().clear();
        if (accessToken != null) {
            editor.putString("token", accessToken.token)
                    .putStringSet("permissions", accessToken.permissions)
                    .putLong("expires", accessToken.expires.getTime());
        }
        editor.apply();
    }

    static void loadCurrentAccessToken() {
        SharedPreferences prefs = preferences();
        String token = prefs.getString("token", null);
        current = token == null ? null : new AccessToken(token,
                prefs.getStringSet("permissions", Collections.<String>emptySet()),
                new Date(prefs.getLong("expires", 0)));
    }

    private static SharedPreferences preferences() {
        return FacebookSdk.getApplicationContext().getSharedPreferences(PREFERENCES, 0);
    }

    /** Asks the stand-in server for a new token for the current one (also when that one has expired). */
    public static void refreshCurrentAccessTokenAsync() {
        final AccessToken old = current;
        if (old == null) {
            return;
        }
        new GraphRequest(old, "oauth/refresh", null, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    Log.d("AccessToken", "refresh failed: " + response.getError());
                } else if (current == old) {
                    // Not when a sign-out or a new sign-in came first.
                    JSONObject json = response.getJSONObject();
                    setCurrentAccessToken(new AccessToken(json.optString("access_token"), old.permissions,
                            new Date(System.currentTimeMillis() + 1000L * json.optLong("expires_in"))));
                }
            }
        }).executeAsync();
    }

    /**
     * Package-private here, unlike the SDK, where getToken is public.
     */
    String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return !new Date().before(expires);
    }
}
