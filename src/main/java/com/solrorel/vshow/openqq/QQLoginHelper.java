/*
 * Wraps one Tencent QQ SDK instance, tied to the given Activity, to run QQ login, logout and
 * sharing. doQQLogin starts login and stores a callback. When the host Activity forwards its
 * results to onActivityResult, the SDK hands the login response to loginListener. That listener
 * stores the token and openid on the SDK instance and then calls the callback. A share's success
 * reaches QQShareListener only when results go to onActivityResultShare, which names the target
 * "qq" or "qzone" by request code.
 */
package com.solrorel.vshow.openqq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginHelper {
    private Tencent mTencent;

    private Activity mActivity;

    /**
     * The Activity is kept and passed to every later SDK call, and the same app id is used again
     * if a result handler has to recreate the instance.
     */
    public QQLoginHelper(Activity activity) {
        mActivity = activity;
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
    }


    private QQShareListener qqShareListener;

    public void setQqShareListener(QQShareListener qqShareListener) {
        this.qqShareListener = qqShareListener;
    }

    public void logout() {
        mTencent.logout(mActivity);
    }

    public interface QQShareListener {
        void shareQQSuccess(String platform);
    }


    private QQLoginCallBack qqLoginCallBack;

    /**
     * Any valid session is logged out first, so a new login is started instead of reusing it. The
     * callback can be stored after login starts because the response only comes later, through
     * onActivityResult.
     */
    public void doQQLogin(QQLoginCallBack qqLoginCallBack) {
        if (mTencent.isSessionValid()) {
            mTencent.logout(mActivity);
        }
        if (!mTencent.isSessionValid()) {
            mTencent.login(mActivity,
                    "all", loginListener);
        }
        this.qqLoginCallBack = qqLoginCallBack;
    }

    /**
     * Casts the login response to a JSONObject. All six keys must be present: a missing one makes
     * getString throw JSONException, which is only printed, so nothing is stored and loginSuccess
     * is not called.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(Object values) {
            try {

                JSONObject jsonResponse = (JSONObject) values;
                String expires_in = jsonResponse.getString("expires_in");
                System.currentTimeMillis();
                Long.parseLong(expires_in);
                String access_token = jsonResponse.getString("access_token");
                String openid = jsonResponse.getString("openid");
                jsonResponse.getString("pay_token");
                jsonResponse.getString("pf");
                jsonResponse.getString("pfkey");
                // Token and openid are set on the SDK only when all three values are non-empty,
                // but loginSuccess below is still called when they are not.
                if (!TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(expires_in)
                        && !TextUtils.isEmpty(openid)) {
                    mTencent.setAccessToken(access_token, expires_in);
                    mTencent.setOpenId(openid);
                }

                if (qqLoginCallBack != null) {
                    qqLoginCallBack.loginSuccess();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    public interface QQLoginCallBack {
        public void loginSuccess();
    }


    /**
     * Hands successful completion to doComplete, which does nothing unless overridden, as in
     * loginListener; errors and cancellations are only logged and never reach the caller's
     * callbacks.
     */
    public class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            doComplete(response);
        }

        @Override
        public void onError(UiError e) {

            String msg = "code:" + e.errorCode + ", msg:"
                    + e.errorMessage + ", detail:" + e.errorDetail;
            Log.e("onError:", msg);
        }

        @Override
        public void onCancel() {
            Log.e("onCancel", "");
        }

        protected void doComplete(Object values) {

        }
    }

    /**
     * Used for every share, so a completed share does nothing here; success is reported through
     * onActivityResultShare instead.
     */
    private BaseUiListener shareListener = new BaseUiListener();

    public void doShare(Bundle params) {
        mTencent.shareToQQ(mActivity, params, shareListener);
    }


    /**
     * Recreates the SDK instance if it is null, then hands login results to loginListener. For
     * request 10100 this goes through handleLoginData (result 11101) and the instance's
     * onActivityResult. For every request it also goes through the static onActivityResultData.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
        }
        if (requestCode == 10100) {
            if (resultCode == 11101) {
                mTencent.handleLoginData(data, loginListener);
            }

            mTencent.onActivityResult(requestCode, resultCode, data);

        }
        Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
    }


    /**
     * Runs the same login handling as onActivityResult. Then, on RESULT_OK, it reports request
     * 10103 as "qq" and 10104 as "qzone" to qqShareListener if one is set; other codes report
     * nothing. The SDK still receives every result, with shareListener as its listener.
     */
    public void onActivityResultShare(int requestCode, int resultCode, Intent data) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", mActivity);
        }
        if (requestCode == 10100) {
            if (resultCode == 11101) {
                mTencent.handleLoginData(data, loginListener);
            }

            mTencent.onActivityResult(requestCode, resultCode, data);

        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10103) {
                //qq
                if (qqShareListener != null)
                    qqShareListener.shareQQSuccess("qq");
            } else if (requestCode == 10104) {
                //zone
                if (qqShareListener != null)
                    qqShareListener.shareQQSuccess("qzone");
            }
        }
        Tencent.onActivityResultData(requestCode, resultCode, data, shareListener);
    }

}
