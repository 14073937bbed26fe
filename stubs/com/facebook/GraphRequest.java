/*
 * Stand-in for the Facebook Android SDK 4's GraphRequest (the Graph API is a service that is not
 * rebuilt here): sends the request with its parameters and the access token as an HTTP GET to the
 * stand-in server's Graph part (FacebookSdk.getGraphUrl(), i.e. the app's setting
 * facebook_graph_url) on a background thread, and delivers the answer or the error on the main
 * thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {
    private static final String TAG = "GraphRequest";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.callback = callback;
    }

    /** The signed-in user: the callback gets the answer object, or null on error. */
    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /** One page of the signed-in user's friends: the callback gets "data", or null on error. */
    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject json = response.getJSONObject();
                callback.onCompleted(json != null ? json.optJSONArray("data") : null, response);
            }
        });
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing here; the SDK's executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        final String url = url();
        String shown = url;
        if (accessToken != null && !FacebookSdk.isLoggingBehaviorEnabled(LoggingBehavior.INCLUDE_ACCESS_TOKENS)) {
            shown = url.replace(encode(accessToken.getToken()), "ACCESS_TOKEN_REMOVED");
        }
        Log.d(TAG, "GET " + shown);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GraphResponse response = get(url);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }

    private String url() {
        StringBuilder sb = new StringBuilder(FacebookSdk.getGraphUrl()).append(graphPath);
        char separator = '?';
        for (String key : parameters.keySet()) {
            sb.append(separator).append(encode(key)).append('=').append(encode(parameters.getString(key)));
            separator = '&';
        }
        if (accessToken != null && !parameters.containsKey("access_token")) {
            sb.append(separator).append("access_token=").append(encode(accessToken.getToken()));
        }
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs on the background thread. */
    private static GraphResponse get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        body.write(buf, 0, n);
                    }
                    in.close();
                }
                String text = body.toString("UTF-8");
                if (status >= 400) {
                    return new GraphResponse(null, new FacebookException("HTTP " + status + ": " + text));
                }
                return new GraphResponse(new JSONObject(text), null);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return new GraphResponse(null, new FacebookException(e.toString()));
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.toString()));
        }
    }
}
