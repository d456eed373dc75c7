/*
 * Stand-in for Google Sign-In (see GoogleSignIn): the sign-in client of an Activity.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public final class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** The intent to start for a result; the result goes to GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class)
                .putExtra(SignInHubActivity.EXTRA_SERVER_CLIENT_ID, options.serverClientId);
    }
}
