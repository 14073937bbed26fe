/*
 * Stand-in for the Facebook Android SDK 4's LoginManager (Facebook sign-in is a service that is
 * not rebuilt here). It opens no sign-in screen: logInWithReadPermissions asks the stand-in
 * server's Graph part (device/login) to sign in the account that is signed in on this device
 * (registered there with Graph.signIn) with the permissions asked for, makes the token it hands
 * out the current AccessToken, and reports on the main thread to the callback registered through
 * registerCallback: onSuccess, or onError when no account is signed in on this device (or the
 * server cannot be reached).
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    private LoginManager() {
    }

    /** A later registration replaces the earlier one. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The CallbackManager is ignored here; the SDK registers the callback with it, to be
        // called from its onActivityResult.
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Bundle params = new Bundle();
        params.putString("permissions", TextUtils.join(",", permissions));
        new GraphRequest(null, "device/login", params, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (response.getError() != null) {
                    callback.onError(response.getError());
                    return;
                }
                JSONObject json = response.getJSONObject();
                Set<String> granted = new HashSet<String>();
                JSONArray list = json.optJSONArray("permissions");
                for (int i = 0; list != null && i < list.length(); i++) {
                    granted.add(list.optString(i));
                }
                AccessToken token = new AccessToken(json.optString("access_token"), granted,
                        new Date(System.currentTimeMillis() + 1000L * json.optLong("expires_in")));
                AccessToken.setCurrentAccessToken(token);
                callback.onSuccess(new LoginResult());
            }
        }).executeAsync();
    }

    public void logOut() {
        // The SDK's logOut also clears the current Profile; this stub clears only the token.
        AccessToken.setCurrentAccessToken(null);
    }
}
