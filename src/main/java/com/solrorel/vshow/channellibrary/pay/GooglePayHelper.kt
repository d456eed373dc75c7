/*
 * Runs one in-app purchase at a time through the Play billing client and reports the outcome as an
 * integer code plus an Order. pay stores its callback in payCallback, which doubles as a busy
 * flag, then connects if needed, fetches SKU details and launches the billing flow. The purchase
 * result arrives in the listener set by init, which consumes the first purchase and then invokes
 * and clears payCallback. Each failure path invokes the callback once and resets payCallback so a
 * later pay can start.
 */
package com.solrorel.vshow.channellibrary.pay

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.solrorel.vshow.util.Log

object GooglePayHelper {

    /**
     * Zero marks success; each failure code below is a distinct negative value.
     */
    const val ERROR_CODE_SUCCESS = 0

    const val ERROR_CODE_PAY_BUSY = -1

    const val ERROR_CODE_VERSION_LOW = -2

    const val ERROR_CODE_CONNECTION_FAILED = -3

    const val ERROR_CODE_GET_SKU_DETAILS_FAILED = -4

    const val ERROR_CODE_PAY_FAILED = -5

    const val ERROR_CODE_CONSUME_FAILED = -6

    private lateinit var billingClient: BillingClient

    /**
     * Non-null while a payment is in progress; whoever finishes the payment must invoke it and
     * then set it back to null.
     */
    private var payCallback: ((errorCode: Int, order: Order?) -> Unit)? = null

    /**
     * 初始化
     *
     * @param context 上下文
     */
    fun init(context: Context) {
        // Only an OK result whose first entry is PURCHASED proceeds to consumption; cancellation,
        // errors, an empty list or a pending purchase all end the payment as
        // ERROR_CODE_PAY_FAILED.
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases.isNullOrEmpty().not()
                            && purchases!![0].purchaseState == Purchase.PurchaseState.PURCHASED) {
                        // Only the first purchase is consumed; further entries in the same update
                        // are ignored.
                        consumePurchase(purchases[0])
                    } else {
                        payCallback?.invoke(ERROR_CODE_PAY_FAILED, null)
                        payCallback = null
                    }
                }.build()
    }

    /**
     * 支付
     *
     * @param activity 当前页面
     * @param purchaseId 商品 ID
     * @param callback 支付结果回调
     */
    fun pay(activity: Activity, purchaseId: String, callback: (errorCode: Int, order: Order?) -> Unit) {
        // A second pay while one is pending is rejected at once, and the earlier callback is left
        // untouched.
        if (payCallback != null) {
            callback.invoke(ERROR_CODE_PAY_BUSY, null)
            return
        }
        payCallback = callback
        // 定义一个接下来的操作，当连接 Google Pay 成功时执行
        val subsequence = {
            val featureSupportedResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
            if (featureSupportedResult.responseCode == BillingClient.BillingResponseCode.OK) {
                getSkuDetails(purchaseId) {
                    if (it != null) {
                        val billingFlowParamsBuilder = BillingFlowParams.newBuilder().setSkuDetails(it)
                        val launchBillingFlowResult = billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build())
                        when (launchBillingFlowResult.responseCode) {
                            // An OK launch only means the purchase screen opened; payCallback
                            // stays set, and the outcome arrives later through the listener from
                            // init.
                            BillingClient.BillingResponseCode.OK -> {
                                // 成功
                            }
                            else -> {
                                callback.invoke(ERROR_CODE_PAY_FAILED, null)
                                payCallback = null
                            }
                        }
                    } else {
                        callback.invoke(ERROR_CODE_GET_SKU_DETAILS_FAILED, null)
                        payCallback = null
                    }
                }
            } else {
                callback.invoke(ERROR_CODE_VERSION_LOW, null)
                payCallback = null
            }
        }
        // 当连接成功时执行接下来的操作，否则返回错误
        if (billingClient.isReady) {
            subsequence()
        } else {
            // Otherwise connect first: the steps run from the setup callback, and a failed setup
            // reports ERROR_CODE_CONNECTION_FAILED.
            startConnection {
                if (it) {
                    subsequence()
                } else {
                    callback.invoke(ERROR_CODE_CONNECTION_FAILED, null)
                    payCallback = null
                }
            }
        }
    }

    /**
     * 开始连接设备上的 Google Pay 服务
     *
     * @param callback 连接结果回调
     */
    private fun startConnection(callback: (success: Boolean) -> Unit) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult?) {
                // A null result counts as failure, so the callback always gets a definite Boolean.
                callback.invoke(billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK)
            }

            // No reconnect happens here; a later pay sees isReady false and calls startConnection
            // again.
            override fun onBillingServiceDisconnected() {
                // do nothing
            }
        })
    }

    /**
     * 获取商品详细信息，详细信息用于调起支付页面
     *
     * @param purchaseId 商品 ID
     * @param callback 结果回调
     */
    private fun getSkuDetails(purchaseId: String, callback: (details: SkuDetails?) -> Unit) {
        // Queries a one-item in-app list; the callback gets the first detail on success, or null
        // when the query fails or finds no match.
        val skuDetailsQueryParams = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(arrayListOf(purchaseId)).build()
        billingClient.querySkuDetailsAsync(skuDetailsQueryParams) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.isNullOrEmpty().not()) {
                callback.invoke(skuDetailsList!![0])
            } else {
                callback.invoke(null)
            }
        }
    }

    /**
     * 重置订单：服务器最终没能确认 [orderId] 时调用。商品在交出订单之前已经消耗，商店那边不再有这笔订单
     * 要处理，这里只记下这笔没确认的订单。
     *
     * @param orderId 订单 ID
     */
    fun resetOrder(orderId: String) {
        Log.w("GooglePayHelper", "order $orderId not confirmed by the server")
    }

    /**
     * 消耗商品
     *
     * @param purchase 商品购买结果数据
     */
    private fun consumePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // The Order is built only after consumption succeeds and carries the SKU, token
                // and order ID of the consumed purchase.
                payCallback?.invoke(ERROR_CODE_SUCCESS, Order(purchase.sku, purchase.purchaseToken, purchase.orderId))
            } else {
                payCallback?.invoke(ERROR_CODE_CONSUME_FAILED, null)
            }
            // Cleared on both outcomes, which ends the busy state so the next pay can proceed.
            payCallback = null
        }
    }

}
