/*
 * Stand-in for LINE's sign-in screen (see LineLoginApi): answers at once and finishes, with a new
 * access token for the channel when the profile scope is asked for, an error otherwise.
 */
package com.linecorp.linesdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class LineAuthenticationActivity extends Activity {

    private static final AtomicInteger loginCount = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channelId = getIntent().getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID);
        ArrayList<String> scopes = getIntent().getStringArrayListExtra(LineLoginApi.EXTRA_SCOPES);
        Intent result = new Intent();
        if (channelId == null || channelId.isEmpty() || scopes == null || !scopes.contains(Scope.PROFILE.getCode())) {
            result.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, LineApiResponseCode.INTERNAL_ERROR.name());
        } else {
            result.putExtra(LineLoginApi.EXTRA_RESPONSE_CODE, LineApiResponseCode.SUCCESS.name())
                    .putExtra(LineLoginApi.EXTRA_TOKEN, "line-token-" + channelId + "-" + loginCount.incrementAndGet());
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
