/*
 * Stand-in for the Facebook Android SDK (see FacebookSdk): an error of the SDK.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
