/*
 * Shows a bottom-sheet dialog for buying one VIP product: it loads the available pay channels from
 * the server, lists them as a single-choice list, and runs the chosen channel's payment flow. The
 * companion object caches one dialog per Activity and keeps an activity-destroy callback
 * registered while any dialog is cached, so destroyed activities are dropped from the cache. The
 * pay button's enabled state also serves as the "paying" flag: pay() disables it and blocks
 * cancelling, and every outcome path re-enables both and reports a status code to the optional
 * listener. WeChat and Alipay first ask the channel URL for order data and then call the SDK,
 * while Google Pay buys first and then confirms the purchase with the server, retrying on failure.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.channellibrary.pay.AliPayHelper
import com.solrorel.vshow.channellibrary.pay.GooglePayHelper
import com.solrorel.vshow.channellibrary.pay.WXPayHelper
import com.solrorel.vshow.model.PayConfig
import com.solrorel.vshow.model.VIPModel
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.AsyncTaskUtil
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading
import kotlinx.android.synthetic.main.dialog_vip_pay.*
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.UUID

/**
 * The constructor is private, so instances come only from getDialog, which keeps at most one
 * dialog per Activity.
 */
class VIPPayDialog private constructor(private val activity: Activity) :
    AppCompatDialog(activity, 0) {
    companion object {
        /**
         * These status codes go to payStatusChangedListener. It gets IDLE or PAYING when it is
         * registered, PAYING when pay() starts, and SUCCESS or FAILED when a flow ends.
         */
        const val STATUS_IDLE = 0
        const val STATUS_PAYING = 1
        const val STATUS_PAY_SUCCESS = 2
        const val STATUS_PAY_FAILED = 3

        /**
         * Each entry stays here until activityDestroyCallback removes it for its destroyed
         * Activity.
         */
        private val rechargeDialogs = HashMap<Activity, VIPPayDialog>()

        /**
         * The cached dialog is reused. If it is already showing, the new title, product and
         * inviter are ignored and the open dialog is returned unchanged.
         */
        fun show(activity: Activity, title: String, vipData: VIPModel.VIPTypeData.ProductData, inviter: String): VIPPayDialog {
            val dialog = getDialog(activity)
            if (!dialog.isShowing) {
                dialog.show(title, vipData, inviter)
            }
            return dialog
        }

        fun show(activity: Activity, title: String, vipData: VIPModel.VIPTypeData.ProductData): VIPPayDialog {
            // An empty inviter means the invite-specific tracking event is skipped after a
            // successful payment.
            return show(activity, title, vipData, "")
        }

        private fun getDialog(activity: Activity): VIPPayDialog {
            // The callback is registered only when the map is empty. activityDestroyCallback
            // unregisters it once the map empties again, so it is registered once while any dialog
            // is cached.
            if (rechargeDialogs.isEmpty()) {
                ActivityList.registerActivityDestroyCallback(activityDestroyCallback)
            }
            // Looks up or creates the dialog, then stores it. Storing an existing entry again is
            // harmless.
            val dialog = rechargeDialogs[activity] ?: VIPPayDialog(activity)
            rechargeDialogs[activity] = dialog
            return dialog
        }

        /**
         * The lambda is held in a val so the same instance is passed to both registration and
         * unregistration.
         */
        private val activityDestroyCallback: (Activity) -> Unit = {
            rechargeDialogs.remove(it)
            if (rechargeDialogs.isEmpty()) {
                unRegisterActivityFinishCallback()
            }
        }

        internal fun unRegisterActivityFinishCallback(): Boolean {
            return ActivityList.unRegisterActivityDestroyCallback(activityDestroyCallback)
        }
    }

    private var vipData: VIPModel.VIPTypeData.ProductData? = null

    private val payMethodDatas = ArrayList<PayConfig.Data.Channel>()
    private val payMethodAdapter = PayMethodAdapter()
    /**
     * Taps are ignored while paying. The position comes from the tag set in onBindViewHolder.
     * Refreshing all rows unchecks the old row and checks the new one.
     */
    private val onPayMethodItemClickListener = View.OnClickListener {
        if (paying()) return@OnClickListener
        val position = it.tag as Int
        if (position != selectedPayMethodPosition) {
            selectedPayMethodPosition = position
            payMethodAdapter.notifyDataSetChanged()
        }
    }
    private var payStatusChangedListener: ((Int) -> Unit)? = null
    /**
     * -1 means nothing is selected. It becomes 0 once the config response brings at least one
     * channel.
     */
    private var selectedPayMethodPosition = -1
    private var inviter = ""

    init {
        // The window is styled and widened to full width before the layout is set. A dim amount of
        // 0 leaves the screen behind the sheet undarkened.
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.setDimAmount(0f)
        setContentView(R.layout.dialog_vip_pay)
        initView()
    }

    /**
     * Every show starts a new pay/config request, so the channel list and selection reload each
     * time. Press effects are added only after super.show().
     */
    override fun show() {
        initData()
        payTitle.setText(R.string.recharge)
        super.show()
        val clickEffectItems = arrayOf<View>(
            payButton,
            payAgreementButton
        )
        PressEffectUtil.addPressEffect(clickEffectItems)
    }

    /**
     * Any Throwable from dismissing or removing press effects is swallowed, so pay callbacks can
     * call dismiss() freely. If super.dismiss() throws, the press effects are not removed.
     */
    override fun dismiss() {
        try {
            super.dismiss()
            val clickEffectItems = arrayOf<View>(
                payButton,
                payAgreementButton
            )
            PressEffectUtil.removePressEffect(clickEffectItems)
        } catch (err: Throwable) {
        }
    }

    /**
     * Paying has no separate field. It is derived from the button, which pay() disables and every
     * end path re-enables.
     */
    fun paying(): Boolean {
        return !payButton.isEnabled
    }

    fun setPayStatusChangedListener(listener: ((Int) -> Unit)? = null) {
        payStatusChangedListener = listener
        // The listener is called at once with the current state, so a listener registered
        // mid-payment still learns it is PAYING.
        listener?.invoke(if (paying()) STATUS_PAYING else STATUS_IDLE)
    }

    /**
     * show() runs first, which sets the default title and starts the config request. The given
     * title then overwrites it. Example: cu_symbol "$" and price "30" display as "$30".
     */
    fun show(title: String, vipData: VIPModel.VIPTypeData.ProductData, inviter: String) {
        show()
        payTitle.text = title
        this.vipData = vipData
        this.inviter = inviter
        payDuration.text = vipData.name
        payAmount.text = vipData.cu_symbol + vipData.price
        // An empty original price hides the struck-through old amount. Otherwise it is shown with
        // the same currency symbol.
        if (vipData.or_price.isEmpty()) {
            payOldAmount.visibility = View.GONE
        } else {
            payOldAmount.visibility = View.VISIBLE
            payOldAmount.text = vipData.cu_symbol + vipData.or_price
        }
    }

    private fun initView() {
        payDuration.typeface = FontsUtil.centuryGothicBold
        payAmount.typeface = FontsUtil.centuryGothicBold
        payOldAmount.typeface = FontsUtil.centuryGothicRegular
        // Adds strike-through to the existing paint flags without clearing the others.
        payOldAmount.paint.flags = payOldAmount.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG

        payMethodList.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        payMethodList.adapter = payMethodAdapter

        payAgreementButton.onClick {
            // AVChatActivity opens the agreement page through its own method. Any other Activity
            // opens it with WebViewActivity.
            if (activity is AVChatActivity) {
                activity.toWebViewActivity("user/agreement?type=pay", activity.getString(R.string.recharge_agreement))
            } else {
                WebViewActivity.loadUrl(activity, "user/agreement?type=pay", activity.getString(R.string.recharge_agreement))
            }
        }
        payButton.onClick {
            pay()
        }
    }

    private fun initData() {
        // Requests the channels with is_fast=1 and the system country code. On success the list is
        // replaced and the first channel is selected; on any error the dialog closes.
        post(this, "pay/config")
            .addParam("is_fast", 1)
            .addParam("country", LocaleUtil.getSystemCountryCode().shortName)
            .start(PayConfig::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    payMethodDatas.clear()
                    payMethodDatas.addAll(it.data.channelList)
                    selectedPayMethodPosition = if (payMethodDatas.isEmpty()) {
                        -1
                    } else {
                        0
                    }
                    payMethodAdapter.notifyDataSetChanged()
                } else {
                    dismiss()
                }
            }
    }

    private fun pay() {
        // A product and a channel index that is in range are both required. Otherwise a hint toast
        // is shown and nothing changes.
        if (vipData == null) {
            ToastUtils.showToast(R.string.pay_select_amount_hint)
            return
        }
        if (selectedPayMethodPosition < 0 || selectedPayMethodPosition >= payMethodDatas.size) {
            ToastUtils.showToast(R.string.pay_select_method_hint)
            return
        }
        // Entering the paying state disables the button, which also blocks channel switching
        // through paying(). The dialog cannot be cancelled until an outcome path restores both.
        payButton.isEnabled = false
        setCancelable(false)
        payStatusChangedListener?.invoke(STATUS_PAYING)
        // Dispatches on the channel code. An unknown code ends at once as a failure, with no
        // request made.
        when (payMethodDatas[selectedPayMethodPosition].code) {
            "wx" -> {
                // For WeChat, the channel URL is posted with the goods id and inviter. The
                // response's data.app_data object supplies the fields for the WeChat SDK call.
                post(this, payMethodDatas[selectedPayMethodPosition].url)
                    .addParam("gid", vipData!!.goods_id)
                    .addParam("inviter", inviter)
                    .start {
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            // optJSONObject returns null when a key is missing or is not an
                            // object, so a missing data or app_data falls through to the failure
                            // branch.
                            val responseData = JSONObject(it.value).optJSONObject("data")
                            val payData =
                                if (responseData != null) {
                                    responseData.optJSONObject("app_data")
                                } else {
                                    null
                                }
                            if (payData != null) WXPayHelper.pay(
                                activity,
                                payData.optString("appid", ""),
                                payData.optString("partnerid", ""),
                                payData.optString("prepayid", ""),
                                payData.optString("package", ""),
                                payData.optString("noncestr", ""),
                                payData.optString("timestamp", ""),
                                payData.optString("sign", ""),
                                billBlock = { errCode ->
                                    if (errCode != 0) {
                                        // SDK code -2 is treated as a user cancel. Any other
                                        // nonzero code is shown in the failure text.
                                        if (errCode == -2)
                                            ToastUtils.showToast(R.string.pay_canceled)
                                        else
                                            ToastUtils.showToast(activity.getString(R.string._pay_failed, errCode.toString()))
                                        payButton.isEnabled = true
                                        setCancelable(true)
                                        payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                                    } else {
                                        // On success the loading popup closes, the dialog
                                        // dismisses, and the button and cancelling are restored
                                        // before listeners and tracking run.
                                        PopLoading.dismiss(activity)
                                        ToastUtils.showToast(R.string.pay_success)
                                        dismiss()
                                        payButton.isEnabled = true
                                        setCancelable(true)
                                        payStatusChangedListener?.invoke(STATUS_PAY_SUCCESS)
                                        // - 通用充值事件
                                        ChannelLibrary.trackingEvent("开通VIP(总)")
                                        // - 如果是邀请页面的充值，还会触发一个事件
                                        if (inviter.isNotEmpty()) {
                                            // The tracked order id is a random UUID, not the
                                            // server's order. The amount is the price in
                                            // hundredths, truncated: "30" becomes 3000, in CNY.
                                            ChannelLibrary.trackingEvent("开通VIP(邀请)")
                                        }
                                        // - 统计支付平台的充值成功事件
                                        ChannelLibrary.trackingOrderPaySuccess(
                                            PreferencesManager.uid,
                                            "wx",
                                            orderId = UUID.randomUUID().toString(),
                                            earnedAmount = (vipData!!.price.toFloat() * 100).toInt(),
                                            earnedAmountUnit = "CNY"
                                        )
                                    }
                                }
                            ) else {
                                // The call succeeded but returned no app_data. Int.MIN_VALUE
                                // stands in as the failure code wherever no SDK code exists.
                                ToastUtils.showToast(activity.getString(R.string._pay_failed, Int.MIN_VALUE.toString()))
                                payButton.isEnabled = true
                                setCancelable(true)
                                payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                            }
                        } else {
                            // A failed request to the channel URL ends the same way, with no SDK
                            // call.
                            ToastUtils.showToast(activity.getString(R.string._pay_failed, Int.MIN_VALUE.toString()))
                            payButton.isEnabled = true
                            setCancelable(true)
                            payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                        }
                    }
            }
            "alipay" -> {
                // For Alipay, the response's "data" string is the order info passed straight to
                // the SDK. A missing field yields "".
                post(this, payMethodDatas[selectedPayMethodPosition].url)
                    .addParam("gid", vipData!!.goods_id)
                    .addParam("inviter", inviter)
                    .start {
                        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                            val payOrderInfo = JSONObject(it.value).optString("data", "")
                            AliPayHelper.pay(activity, payOrderInfo) { errCode ->
                                if (errCode != 0) {
                                    // Alipay uses the same -2 cancel convention as WeChat.
                                    if (errCode == -2)
                                        ToastUtils.showToast(R.string.pay_canceled)
                                    else
                                        ToastUtils.showToast(activity.getString(R.string._pay_failed, errCode.toString()))
                                    payButton.isEnabled = true
                                    setCancelable(true)
                                    payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                                } else {
                                    // This follows the same success sequence and tracking as
                                    // WeChat: a random UUID order id and the amount in hundredths
                                    // of CNY.
                                    PopLoading.dismiss(activity)
                                    ToastUtils.showToast(R.string.pay_success)
                                    dismiss()
                                    payButton.isEnabled = true
                                    setCancelable(true)
                                    payStatusChangedListener?.invoke(STATUS_PAY_SUCCESS)
                                    // - 通用充值事件
                                    ChannelLibrary.trackingEvent("开通VIP(总)")
                                    // - 如果是邀请页面的充值，还会触发一个事件
                                    if (inviter.isNotEmpty()) {
                                        ChannelLibrary.trackingEvent("开通VIP(邀请)")
                                    }
                                    // - 统计支付平台的充值成功事件
                                    ChannelLibrary.trackingOrderPaySuccess(
                                        PreferencesManager.uid,
                                        "alipay",
                                        orderId = UUID.randomUUID().toString(),
                                        earnedAmount = (vipData!!.price.toFloat() * 100).toInt(),
                                        earnedAmountUnit = "CNY"
                                    )
                                }
                            }
                        } else {
                            ToastUtils.showToast(activity.getString(R.string._pay_failed, Int.MIN_VALUE.toString()))
                            payButton.isEnabled = true
                            setCancelable(true)
                            payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                        }
                    }
            }
            "google_pay" -> {
                // For Google Pay, the product's goods_id is used as the store SKU. No server order
                // request comes before the purchase.
                val sku = vipData!!.goods_id
                GooglePayHelper.pay(activity, sku) { errCode, purchase ->
                    if (errCode == 0) {
                        // The loading stays visible until the server has confirmed the purchase
                        PopLoading.show(activity)
                        // A zero code is assumed to bring a non-null purchase. A retry count of 5
                        // allows up to six confirmation attempts in total.
                        notifyServer(purchase!!.purchaseId, purchase.purchaseToken, purchase.orderId, 5)
                    } else {
                        // Google Pay errors are all shown as failures with their code. Cancel is
                        // not singled out here.
                        ToastUtils.showToast(activity.getString(R.string._pay_failed, errCode.toString()))
                        payButton.isEnabled = true
                        setCancelable(true)
                        payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                    }
                }
            }
            else -> {
                // Restores the idle UI at once because no asynchronous step was started.
                payButton.isEnabled = true
                setCancelable(true)
                ToastUtils.showToast(activity.getString(R.string._pay_failed, Int.MIN_VALUE.toString()))
                payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
            }
        }
    }

    /**
     * Sends the purchase SKU, token and inviter to pay/gg-notify for confirmation. On success it
     * runs the same completion steps, tracking the store's order id with the amount in hundredths
     * of SGD.
     */
    private fun notifyServer(purchaseId: String, purchaseToken: String, orderId: String, retryCount: Int) {
        Requester.post("pay/gg-notify", "payNotifyServer")
            .addParam("sku", purchaseId)
            .addParam("purchase_token", purchaseToken)
            .addParam("inviter", inviter)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    PopLoading.dismiss(activity)
                    ToastUtils.showToast(R.string.pay_success)
                    dismiss()
                    payButton.isEnabled = true
                    setCancelable(true)
                    payStatusChangedListener?.invoke(STATUS_PAY_SUCCESS)
                    // - 通用充值事件
                    ChannelLibrary.trackingEvent("开通VIP(总)")
                    // - 如果是邀请页面的充值，还会触发一个事件
                    if (inviter.isNotEmpty()) {
                        ChannelLibrary.trackingEvent("开通VIP(邀请)")
                    }
                    // - 统计支付平台的充值成功事件
                    ChannelLibrary.trackingOrderPaySuccess(
                        PreferencesManager.uid,
                        "google_pay",
                        orderId = orderId,
                        earnedAmount = (vipData!!.price.toFloat() * 100).toInt(),
                        earnedAmountUnit = "SGD"
                    )
                } else {
                    // Once retries are used up, the loading popup closes and the failure shows
                    // code -500. Example: starting at 5, the counts run 5, 4, 3, 2, 1, 0, and the
                    // attempt at 0 gives up.
                    if (retryCount <= 0) {
                        PopLoading.dismiss(activity)
                        ToastUtils.showToast(activity.getString(R.string._pay_failed, "-500"))
                        payButton.isEnabled = true
                        setCancelable(true)
                        payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                    } else {
                        // Waits 3 seconds in a coroutine before retrying with one fewer retry. The
                        // loading popup and the paying state stay in place across retries.
                        AsyncTaskUtil.executeMainIntensiveTask {
                            delay(3000)
                            notifyServer(purchaseId, purchaseToken, orderId, retryCount - 1)
                        }
                    }
                }
            }
    }

    /**
     * The adapter reads the outer payMethodDatas and selectedPayMethodPosition directly. Any
     * change to either needs notifyDataSetChanged() to show up.
     */
    private inner class PayMethodAdapter: RecyclerView.Adapter<PayMethodViewHolder>() {
        private val inflater = LayoutInflater.from(activity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayMethodViewHolder {
            val view = inflater.inflate(R.layout.pay_method_list_item, parent, false)
            return PayMethodViewHolder(view)
        }

        override fun getItemCount(): Int {
            return payMethodDatas.size
        }

        override fun onBindViewHolder(holder: PayMethodViewHolder, position: Int) {
            val payMethodData = payMethodDatas[position]
            ImageLoader.displayImage(activity, payMethodData.icon, holder.payMethodLogo, false)
            holder.payMethodName.text = payMethodData.name
            // The checked state comes only from the selected index, so at most one row is checked
            // after a rebind.
            holder.payMethodName.isChecked = position == selectedPayMethodPosition
            // The click listener reads this tag, so it always holds the position from the latest
            // bind.
            holder.itemView.tag = position
        }
    }

    /**
     * The holder is inner so it can reach the dialog's click listener. The listener is attached
     * once per holder, and the position is read from the tag at click time, so recycled rows act
     * on the right item.
     */
    private inner class PayMethodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val payMethodLogo: ImageView = itemView.findViewById(R.id.payMethodLogo)
        val payMethodName: CheckBox = itemView.findViewById(R.id.payMethodName)

        init {
            itemView.setOnClickListener(onPayMethodItemClickListener)
        }
    }
}
