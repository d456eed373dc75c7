/*
 * Stand-in for Facebook's sign-in screen (see FacebookSdk and login.LoginManager): answers at once
 * and finishes, with a new access token for the application id, or an error when none is set.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class FacebookActivity extends Activity {

    public static final String EXTRA_APP_ID = "_standin_fb_app_id";
    public static final String EXTRA_TOKEN = "_standin_fb_token";
    public static final String EXTRA_ERROR = "_standin_fb_error";

    private static final AtomicInteger loginCount = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getIntent().getStringExtra(EXTRA_APP_ID);
        if (TextUtils.isEmpty(appId)) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, "No Facebook application id set"));
        } else {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, "fb-token-" + appId + "-" + loginCount.incrementAndGet()));
        }
        finish();
    }
}
