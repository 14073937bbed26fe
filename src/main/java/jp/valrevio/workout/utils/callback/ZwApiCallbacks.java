/*
 * Success and failure listeners for network requests. One receives a response string, the other
 * receives a map on success, or a status code and body on failure.
 */
package jp.valrevio.workout.utils.callback;

import java.util.Map;

public interface ZwApiCallbacks {
    public interface SendFailureConnectionCallback {
        void onSuccess(String response);
        void onFailure();
    }

    public interface GetFriendInfoCallback {
        void onSuccess(Map<String, Object> jsonInfo);
        void onFailure(int statusCode, String response);
    }
}
