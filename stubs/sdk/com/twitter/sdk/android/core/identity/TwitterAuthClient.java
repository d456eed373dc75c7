/*
 * Stand-in for Twitter Kit (see com.twitter.sdk.android.core.Twitter): the sign-in client.
 * authorize starts OAuthActivity for a result with request code 140, as the real kit starts its
 * sign-in; the host Activity passes that result to onActivityResult, which hands the session to
 * the callback. The stand-in sign-in succeeds with the token "tw-token-<consumer key>-<n>".
 */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    private static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> pendingCallback;

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterAuthConfig config = Twitter.getAuthConfig();
        if (pendingCallback != null) {
            callback.failure(new TwitterException("Authorize already in progress"));
            return;
        }
        pendingCallback = callback;
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class)
                .putExtra(OAuthActivity.EXTRA_CONSUMER_KEY, config.getConsumerKey())
                .putExtra(OAuthActivity.EXTRA_CONSUMER_SECRET, config.getConsumerSecret()), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(OAuthActivity.EXTRA_TOKEN)) {
            TwitterAuthToken token = new TwitterAuthToken(data.getStringExtra(OAuthActivity.EXTRA_TOKEN),
                    data.getStringExtra(OAuthActivity.EXTRA_SECRET));
            callback.success(new Result<>(new TwitterSession(token, data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0))));
        } else {
            callback.failure(new TwitterException(data != null && data.hasExtra(OAuthActivity.EXTRA_ERROR)
                    ? data.getStringExtra(OAuthActivity.EXTRA_ERROR) : "Authorize failed."));
        }
    }
}
