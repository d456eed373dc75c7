/*
 * Stand-in for the WeChat OpenSDK: the IWXAPI that plays the WeChat app (see WXAPIFactory).
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.concurrent.atomic.AtomicInteger;

final class WXApiStandIn implements IWXAPI {

    /** The API level the stand-in WeChat reports: it serves every request type above. */
    private static final int SUPPORTED_API = 0x28000000;

    private static final String EXTRA_TYPE = "_standin_wx_command_type";
    private static final String EXTRA_ERR_CODE = "_standin_wx_err_code";
    private static final String EXTRA_ERR_STR = "_standin_wx_err_str";
    private static final String EXTRA_TRANSACTION = "_standin_wx_transaction";
    private static final String EXTRA_CODE = "_standin_wx_code";
    private static final String EXTRA_STATE = "_standin_wx_state";

    private static final AtomicInteger codeCount = new AtomicInteger();

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String appId;

    WXApiStandIn(Context context, String appId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        if (TextUtils.isEmpty(appId)) {
            return false;
        }
        this.appId = appId;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        // Always true in this stub, unlike the real SDK, which reports whether the WeChat app is
        // actually installed on the device.
        return true;
    }

    @Override
    public int getWXAppSupportAPI() {
        return SUPPORTED_API;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (req == null || TextUtils.isEmpty(appId)) {
            return false;
        }
        final Intent answer;
        if (req instanceof SendAuth.Req) {
            SendAuth.Req auth = (SendAuth.Req) req;
            if (TextUtils.isEmpty(auth.scope)) {
                return false;
            }
            answer = entryIntent("WXEntryActivity", req, BaseResp.ErrCode.ERR_OK)
                    .putExtra(EXTRA_CODE, "wx-code-" + appId + "-" + auth.state + "-" + codeCount.incrementAndGet())
                    .putExtra(EXTRA_STATE, auth.state);
        } else if (req instanceof SendMessageToWX.Req) {
            if (((SendMessageToWX.Req) req).message == null) {
                return false;
            }
            answer = entryIntent("WXEntryActivity", req, BaseResp.ErrCode.ERR_OK);
        } else if (req instanceof PayReq) {
            PayReq pay = (PayReq) req;
            if (TextUtils.isEmpty(pay.prepayId) || TextUtils.isEmpty(pay.sign)) {
                return false;
            }
            // Real WeChat Pay lets the user decide. This stub pays only once after each
            // StandIn.payNextOrder() call, and otherwise answers cancelled.
            boolean paid = WXAPIFactory.StandIn.takePayNext();
            if (paid) {
                WXAPIFactory.StandIn.paid(pay.prepayId);
            }
            int errCode = paid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            answer = entryIntent("WXPayEntryActivity", req, errCode);
        } else {
            return false;
        }
        // The real SDK hands the request to the WeChat app. This stub skips WeChat and starts the
        // app's own entry activity directly with the prepared answer.
        mainHandler.post(() -> context.startActivity(answer));
        return true;
    }

    private Intent entryIntent(String activity, BaseReq req, int errCode) {
        String packageName = context.getPackageName();
        return new Intent()
                .setClassName(packageName, packageName + ".wxapi." + activity)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_TYPE, req.getType())
                .putExtra(EXTRA_ERR_CODE, errCode)
                .putExtra(EXTRA_ERR_STR, errCode == BaseResp.ErrCode.ERR_OK ? "" : "cancelled")
                .putExtra(EXTRA_TRANSACTION, req.transaction);
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        final BaseResp resp;
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case ConstantsAPI.COMMAND_SENDAUTH:
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra(EXTRA_CODE);
                auth.state = intent.getStringExtra(EXTRA_STATE);
                resp = auth;
                break;
            case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                resp = new SendMessageToWX.Resp();
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX:
                resp = new PayResp();
                break;
            default:
                return false;
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
