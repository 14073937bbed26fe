/*
 * Stand-in for the listener of the same name in the maker's API library (jp.valrevio.api), which
 * is not available: a plain base class that ZwApiClient calls back and the app overrides (callers
 * call super, so it is a class, not an interface). The base methods do nothing.
 */
package jp.valrevio.api.listener;

import jp.valrevio.api.model.User;

public class OnCreateUserListener {
    public void onSuccess(User user) {
    }

    public void onFailure(int statusCode, String body) {
    }
}
