/*
 * Stand-in for the Facebook Android SDK 4's FacebookCallback: how LoginManager reports a sign-in.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
