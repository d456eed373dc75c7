/*
 * Receives the intents WeChat sends back and hands each one to the SDK through handleIntent in
 * onCreate and onNewIntent. The SDK then calls back into the shared handler. Every callback
 * finishes the activity, so it only stays open long enough to forward a result.
 */
package com.solrorel.vshow.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solrorel.vshow.constants.BroadCastActions
import com.solrorel.vshow.modules.pub.SystemConfig
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信登录、分享回调。登录结果以本地广播 [BroadCastActions.ACTION_WX_LOGIN_CODE] 送出，
 * 带 errCode，成功时还带 code；分享结果不需要处理。
 */
class WXEntryActivity : AppCompatActivity() {

    /**
     * Set in onCreate before onNewIntent can use it.
     */
    private lateinit var wxApi: IWXAPI
    private val wxApiEventHandler = object : IWXAPIEventHandler {
        override fun onResp(resp: BaseResp?) {
            // Other responses, such as share results, only close the page.
            if (resp is SendAuth.Resp) {
                val intent = Intent(BroadCastActions.ACTION_WX_LOGIN_CODE).putExtra("errCode", resp.errCode)
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                    intent.putExtra("code", resp.code)
                }
                // The broadcast only reaches receivers registered in this app's own process.
                LocalBroadcastManager.getInstance(this@WXEntryActivity).sendBroadcast(intent)
            }
            finish()
        }

        override fun onReq(req: BaseReq?) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The app id comes from SystemConfig.
        wxApi = WXAPIFactory.createWXAPI(this, SystemConfig.wxAppId)
        // An intent that holds nothing from WeChat just closes this page.
        if (!wxApi.handleIntent(intent, wxApiEventHandler)) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so that getIntent returns it later.
        setIntent(intent)
        if (!wxApi.handleIntent(intent, wxApiEventHandler)) {
            finish()
        }
    }
}
