/*
 * Hands a WeChat Pay order that the server already built and signed to the WeChat app, then
 * reports the outcome as an error code. The field-by-field pay registers the app id, sets up a
 * one-shot receiver for the result broadcast and then sends a PayReq. The JSON overload only reads
 * those fields from the server's answer, using "" for any missing key.
 */
package com.solrorel.vshow.channellibrary.pay

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.solrorel.vshow.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

object WXPayHelper {

    /**
     * 微信支付：把服务器下好并签名的订单交给微信。结果由 WXPayEntryActivity 以广播
     * com.solrorel.vshow.action.wxPayResp 送回，再交给 [billBlock]：0 成功，-2 用户取消，其他为失败；
     * 订单没能交给微信时是 -1。
     */
    fun pay(
        activity: Activity,
        appid: String,
        partnerid: String,
        prepayid: String,
        packageValue: String,
        noncestr: String,
        timestamp: String,
        sign: String,
        billBlock: (errCode: Int) -> Unit
    ) {
        // WXPayEntryActivity reads WeChat's answer with the app id the order is paid with.
        WXPayEntryActivity.wxAppId = appid
        val api = WXAPIFactory.createWXAPI(activity, appid)
        api.registerApp(appid)
        // The receiver is registered on the application context, so it does not depend on the
        // activity staying alive while WeChat is in front.
        val context = activity.applicationContext
        // One receiver per payment; it hears only the answer to this payment and then goes away.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Unregistering before the callback keeps later broadcasts of the same action away
                // from this payment's receiver.
                context.unregisterReceiver(this)
                // A broadcast without "errorCode" counts as a failure, with ERR_COMM.
                billBlock(intent.getIntExtra("errorCode", BaseResp.ErrCode.ERR_COMM))
            }
        }
        val filter = IntentFilter("com.solrorel.vshow.action.wxPayResp")
        // The overload that takes flags exists from API 33, and RECEIVER_NOT_EXPORTED keeps other
        // apps' broadcasts from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        val request = PayReq()
        request.appId = appid
        request.partnerId = partnerid
        request.prepayId = prepayid
        request.packageValue = packageValue
        request.nonceStr = noncestr
        request.timeStamp = timestamp
        request.sign = sign
        // The receiver is registered before sending, so an early answer isn't missed. If WeChat
        // refuses the request, no broadcast will follow, so the receiver is removed and the
        // failure is reported at once.
        if (!api.sendReq(request)) {
            context.unregisterReceiver(receiver)
            billBlock(BaseResp.ErrCode.ERR_COMM)
        }
    }

    /**
     * The same, for the order as the server's answer hands it ("app_data").
     */
    fun pay(activity: Activity, appData: JSONObject, billBlock: (errCode: Int) -> Unit) = pay(activity,
        appData.optString("appid", ""), appData.optString("partnerid", ""), appData.optString("prepayid", ""), appData.optString("package", ""),
        appData.optString("noncestr", ""), appData.optString("timestamp", ""), appData.optString("sign", ""), billBlock)
}
