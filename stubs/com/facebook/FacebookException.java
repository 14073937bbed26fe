/*
 * Stand-in for the Facebook Android SDK 4's FacebookException (sign-in is a service that is not
 * rebuilt here): the error a sign-in or a Graph request to the stand-in server ends with.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
