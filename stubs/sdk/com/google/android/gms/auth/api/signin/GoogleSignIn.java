/*
 * Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin, Play services). Sign-in
 * needs Google Play services, which are not on this host; this stand-in plays it with
 * SignInHubActivity: the app starts the client's sign-in intent for a result and reads the account
 * from the result intent with getSignedInAccountFromIntent. The sign-in succeeds with the ID token
 * "google-token-<server client id>-<n>" (n counting up) when an ID token was asked for.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(SignInHubActivity.EXTRA_SIGNED_IN)) {
            return Task.forException(new IllegalStateException("Sign-in cancelled"));
        }
        return Task.forResult(new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN)));
    }
}
