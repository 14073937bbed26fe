/*
 * Stand-in for the Facebook Android SDK 4's LoginResult: what a sign-in through LoginManager ends
 * with. The app reads none of it; the new token is AccessToken's current one.
 */
package com.facebook.login;

/**
 * The SDK's LoginResult also offers getAccessToken.
 */
public class LoginResult {
    LoginResult() {
    }
}
