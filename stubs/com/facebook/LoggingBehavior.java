/*
 * Stand-in for the Facebook Android SDK 4's LoggingBehavior: only the constant the app enables.
 * With INCLUDE_ACCESS_TOKENS, GraphRequest logs its URLs with the access token left in.
 */
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
