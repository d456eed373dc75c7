/*
 * Stand-in for Google's sign-in screen (see GoogleSignIn): answers at once and finishes with a
 * signed-in account, which carries a new ID token when one was asked for.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class SignInHubActivity extends Activity {

    static final String EXTRA_SERVER_CLIENT_ID = "_standin_google_server_client_id";
    static final String EXTRA_SIGNED_IN = "_standin_google_signed_in";
    static final String EXTRA_ID_TOKEN = "_standin_google_id_token";

    private static final AtomicInteger loginCount = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String serverClientId = getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID);
        Intent result = new Intent().putExtra(EXTRA_SIGNED_IN, true);
        if (!TextUtils.isEmpty(serverClientId)) {
            result.putExtra(EXTRA_ID_TOKEN, "google-token-" + serverClientId + "-" + loginCount.incrementAndGet());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
