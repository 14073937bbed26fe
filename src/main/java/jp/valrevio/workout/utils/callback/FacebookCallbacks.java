/*
 * Listener interfaces for Facebook operations. Each one reports completion with a boolean success
 * flag plus its result: the user as a GraphUser, a map of friends as GraphUser values, or a map of
 * raw friend info.
 */
package jp.valrevio.workout.utils.callback;

import java.util.Map;

import jp.valrevio.workout.utils.facebook.GraphUser;

public interface FacebookCallbacks {
    public interface FacebookLoginCallback {
        void loginDidFinished(boolean result, GraphUser me);
    }

    public interface FacebookGetMyInfoCallback {
        void getMyInfoDidFinished(boolean result, GraphUser me);
    }

    public interface FacebookGetFriendListCallback {
        void getFriendListDidFinished(boolean result, Map<String, GraphUser> friendMap);
    }

    public interface FacebookGetFriendInfoCallback {
        void getFriendInfoDidFinished(boolean result, Map<String, Object> friendInfo);
    }
}
