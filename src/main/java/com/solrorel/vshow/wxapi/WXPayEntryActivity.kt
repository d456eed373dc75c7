/*
 * Receives intents delivered to this activity and passes them to the WeChat SDK, which calls back
 * the handler below. Responses of type 5 are rebroadcast to this app with their error code and
 * text, and every response then closes the activity.
 */
package com.solrorel.vshow.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调
 */
class WXPayEntryActivity : AppCompatActivity() {

    companion object {
        /**
         * Read in onCreate when the SDK object is created, so it must be set before this activity
         * starts.
         */
        var wxAppId = ""
    }

    private lateinit var wxApi: IWXAPI
    private val wxApiEventHandler = object : IWXAPIEventHandler {
        override fun onResp(resp: BaseResp?) {
            if(resp != null){
                if (5 == resp.type) {
                    // setPackage keeps the broadcast inside this app; a null errStr is sent as an
                    // empty string.
                    sendBroadcast(
                        Intent("com.solrorel.vshow.action.wxPayResp")
                            .setPackage(packageName)
                            .putExtra("errorCode", resp.errCode)
                            .putExtra("errorStr", resp.errStr?:"")
                    )
                }
            }

            // Runs for every response, including null or other types.
            finish()
        }

        override fun onReq(req: BaseReq?) {

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        wxApi = WXAPIFactory.createWXAPI(this, wxAppId)
        wxApi.handleIntent(intent, wxApiEventHandler)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // Depends on wxApi having been set in onCreate of this same instance.
        wxApi.handleIntent(intent, wxApiEventHandler)
    }

}
