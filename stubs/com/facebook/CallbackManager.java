/*
 * Stand-in for the Facebook Android SDK 4's CallbackManager. The real SDK signs in through an
 * activity of its own and gets the outcome back as an activity result; this stand-in opens no
 * sign-in activity (LoginManager asks the stand-in server directly and reports to the callback
 * registered with it), so no activity result is ever one of its own.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /** Returns whether the result was a sign-in result: never, as no sign-in activity is started. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
