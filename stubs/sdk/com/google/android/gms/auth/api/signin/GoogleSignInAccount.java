/*
 * Stand-in for Google Sign-In (see GoogleSignIn): a signed-in account.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /** The ID token for the app's server; null when none was asked for. */
    public String getIdToken() {
        return idToken;
    }
}
