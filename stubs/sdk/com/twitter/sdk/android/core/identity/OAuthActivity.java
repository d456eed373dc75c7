/*
 * Stand-in for Twitter's sign-in screen (see TwitterAuthClient): answers at once and finishes, with
 * a new token, secret and user id for the consumer key, or an error when the key or secret is empty.
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class OAuthActivity extends Activity {

    static final String EXTRA_CONSUMER_KEY = "_standin_tw_consumer_key";
    static final String EXTRA_CONSUMER_SECRET = "_standin_tw_consumer_secret";
    static final String EXTRA_TOKEN = "_standin_tw_token";
    static final String EXTRA_SECRET = "_standin_tw_secret";
    static final String EXTRA_USER_ID = "_standin_tw_user_id";
    static final String EXTRA_ERROR = "_standin_tw_error";

    private static final AtomicInteger loginCount = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String key = getIntent().getStringExtra(EXTRA_CONSUMER_KEY);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_CONSUMER_SECRET))) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, "Consumer key or secret is empty"));
        } else {
            int n = loginCount.incrementAndGet();
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_TOKEN, "tw-token-" + key + "-" + n)
                    .putExtra(EXTRA_SECRET, "tw-secret-" + key + "-" + n)
                    .putExtra(EXTRA_USER_ID, (long) n));
        }
        finish();
    }
}
