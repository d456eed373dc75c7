/*
 * Stand-in for the LINE SDK (com.linecorp.linesdk). LINE Login needs the LINE app or LINE's web
 * sign-in, neither of which is on this host; this stand-in plays it with LineAuthenticationActivity:
 * the app starts the intent of getLoginIntent for a result, and reads the outcome from the result
 * intent with getLoginResultFromIntent. The sign-in succeeds with the access token
 * "line-token-<channel id>-<n>" (n counting up) when the profile scope is asked for.
 */
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

public final class LineLoginApi {

    static final String EXTRA_CHANNEL_ID = "_standin_line_channel_id";
    static final String EXTRA_SCOPES = "_standin_line_scopes";
    static final String EXTRA_RESPONSE_CODE = "_standin_line_response_code";
    static final String EXTRA_TOKEN = "_standin_line_token";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.getScopes()) {
            scopes.add(scope.getCode());
        }
        return new Intent(context, LineAuthenticationActivity.class)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null);
        }
        LineApiResponseCode code;
        try {
            code = LineApiResponseCode.valueOf(intent.getStringExtra(EXTRA_RESPONSE_CODE));
        } catch (RuntimeException e) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null);
        }
        if (code != LineApiResponseCode.SUCCESS) {
            return new LineLoginResult(code, null);
        }
        return new LineLoginResult(code, new LineCredential(new LineAccessToken(intent.getStringExtra(EXTRA_TOKEN))));
    }
}
