/*
 * Stand-in for the QQ open SDK (com.tencent.tauth). The real SDK hands login and share to the QQ
 * app, which is not on this host; this stand-in plays that app with AuthActivity, started for a
 * result as the real SDK starts QQ (request code 10100 for login, 10103 for a share to QQ, 10104
 * for a share to Qzone). Its answer comes back through the host Activity's onActivityResult, which
 * hands it to onActivityResultData / handleLoginData, and from there to the IUiListener. A login
 * succeeds with the access token "qq-token-<app id>-<n>" (n counting up) and the other keys QQ
 * answers with; a share succeeds. Each answer is delivered once.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    static final int REQUEST_LOGIN = 10100;
    static final int REQUEST_QQ_SHARE = 10103;
    static final int REQUEST_QZONE_SHARE = 10104;

    static final String EXTRA_APP_ID = "_standin_qq_app_id";
    static final String EXTRA_ACTION = "_standin_qq_action";
    static final String EXTRA_RESPONSE = "_standin_qq_response";
    private static final String EXTRA_DELIVERED = "_standin_qq_delivered";

    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresAtMillis;
    /** The listener of the last login or share, for onActivityResult. */
    private IUiListener pendingListener;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        if (TextUtils.isEmpty(appId) || context == null) {
            return null;
        }
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        pendingListener = listener;
        activity.startActivityForResult(new Intent(activity, AuthActivity.class)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_ACTION, "login"), REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {
        accessToken = null;
        openId = null;
        expiresAtMillis = 0;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId)
                && System.currentTimeMillis() < expiresAtMillis;
    }

    /** @param expiresIn seconds from now */
    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        expiresAtMillis = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    /** Shares to QQ, or to Qzone when the "cflag" param is 1. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        pendingListener = listener;
        int requestCode = params.getInt("cflag") == 1 ? REQUEST_QZONE_SHARE : REQUEST_QQ_SHARE;
        activity.startActivityForResult(new Intent(activity, AuthActivity.class)
                .putExtra(EXTRA_APP_ID, appId)
                .putExtra(EXTRA_ACTION, "share"), requestCode);
    }

    /** Hands the answer of a login to the listener. */
    public boolean handleLoginData(Intent data, IUiListener listener) {
        return deliver(data, listener);
    }

    /** Hands an answer of this SDK to the listener of the last login or share. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return isOwnRequest(requestCode) && pendingListener != null && deliver(data, pendingListener);
    }

    /** Hands an answer of this SDK to the listener; false for another request code. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (!isOwnRequest(requestCode) || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED && (data == null || !data.hasExtra(EXTRA_RESPONSE))) {
            listener.onCancel();
            return true;
        }
        return deliver(data, listener);
    }

    private static boolean isOwnRequest(int requestCode) {
        return requestCode == REQUEST_LOGIN || requestCode == REQUEST_QQ_SHARE || requestCode == REQUEST_QZONE_SHARE;
    }

    private static boolean deliver(Intent data, IUiListener listener) {
        if (data == null || !data.hasExtra(EXTRA_RESPONSE) || data.getBooleanExtra(EXTRA_DELIVERED, false)) {
            return false;
        }
        data.putExtra(EXTRA_DELIVERED, true);
        try {
            JSONObject response = new JSONObject(data.getStringExtra(EXTRA_RESPONSE));
            int ret = response.optInt("ret", -1);
            if (ret == 0) {
                listener.onComplete(response);
            } else {
                listener.onError(new UiError(ret, response.optString("msg"), response.toString()));
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", e.getMessage()));
        }
        return true;
    }
}
