/*
 * Stand-in for the QQ app's login and share screens (see Tencent): answers at once and finishes.
 * A login answers with a new access token for the app id, a share with success.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class AuthActivity extends Activity {

    private static final AtomicInteger loginCount = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String appId = getIntent().getStringExtra(Tencent.EXTRA_APP_ID);
        JSONObject response = new JSONObject();
        try {
            if ("login".equals(getIntent().getStringExtra(Tencent.EXTRA_ACTION))) {
                int n = loginCount.incrementAndGet();
                response.put("ret", 0)
                        .put("openid", "qq-openid-" + appId + "-" + n)
                        .put("access_token", "qq-token-" + appId + "-" + n)
                        .put("expires_in", "7776000")
                        .put("pay_token", "qq-pay-token-" + appId + "-" + n)
                        .put("pf", "openmobile_android")
                        .put("pfkey", "qq-pfkey-" + appId + "-" + n);
            } else {
                response.put("ret", 0);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setResult(RESULT_OK, new Intent().putExtra(Tencent.EXTRA_RESPONSE, response.toString()));
        finish();
    }
}
