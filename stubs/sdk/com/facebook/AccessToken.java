/*
 * Stand-in for the Facebook Android SDK (see FacebookSdk): the access token of a sign-in.
 */
package com.facebook;

public final class AccessToken {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
