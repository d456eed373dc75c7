/*
 * A bottom recharge dialog, kept as one instance per Activity, loads a payment config from the
 * server and shows it in two lists: a grid of coin products and a vertical list of payment
 * channels. The user picks one entry from each, and the pay button then runs the flow for that
 * channel's code. While a payment runs, the pay button is disabled and the dialog can't be
 * cancelled. paying() reads that disabled state, and both list click listeners ignore taps while
 * it holds. Progress goes out as STATUS_* ints to an optional listener. A successful payment
 * reloads the coin balance and broadcasts it locally. The companion keeps the Activity-to-dialog
 * map and drops entries when their Activity is destroyed.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.channellibrary.pay.GooglePayHelper
import com.solrorel.vshow.channellibrary.pay.WXPayHelper
import com.solrorel.vshow.model.PayConfig
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the companion's show overloads through
 * getDialog, which reuses the dialog already mapped to an Activity.
 */
class RechargeDialog private constructor(private val activity: Activity) : AppCompatDialog(activity) {
    /**
     * Filled only by initData. selectedPosition indexes into this list, and the adapter reads it
     * directly on every bind.
     */
    private val productDatas = ArrayList<PayConfig.Data.PayList.PayListItem>()
    private val coinsListAdapter = ProductAdapter()
    /**
     * The position comes from the view tag written in onBindViewHolder. The whole adapter is
     * rebound so that both the previously selected item and the newly selected one refresh their
     * selected state.
     */
    private val onProductItemClickListener = View.OnClickListener { v ->
        if (paying()) {
            return@OnClickListener
        }
        val position = v.tag as Int
        if (position != selectedPosition) {
            selectedPosition = position
            coinsListAdapter.notifyDataSetChanged()
        }
    }
    /**
     * Payment channels from the config. Each channel's code picks the branch in pay(), and some
     * branches post to the channel's url.
     */
    private val payMethodDatas = ArrayList<PayConfig.Data.Channel>()
    private val payMethodAdapter = PayMethodAdapter()
    private val onPayMethodItemClickListener = View.OnClickListener { v ->
        if (paying()) {
            return@OnClickListener
        }
        val position = v.tag as Int
        if (position != selectedPayMethodPosition) {
            selectedPayMethodPosition = position
            payMethodAdapter.notifyDataSetChanged()
        }
    }
    /**
     * -1 means nothing is selected. pay() rejects any value outside payMethodDatas.indices, so a
     * stale index is caught there, not at click time.
     */
    private var selectedPayMethodPosition = -1
    /**
     * Assigned once in init, before initView, and shared by every product holder. This makes each
     * product cell a square of itemWidth on each side.
     */
    private val productItemParams: RecyclerView.LayoutParams
    private var selectedPosition = -1
    /**
     * Receives STATUS_IDLE, STATUS_PAYING, STATUS_PAY_SUCCESS or STATUS_PAY_FAILED. It is cleared
     * when the owning Activity is destroyed.
     */
    private var payStatusChangedListener: ((type: Int) -> Unit)? = null

    /**
     * Each show re-requests the config, so lists, balance and default selections are reloaded
     * asynchronously after the dialog appears. The title is reset to empty and hidden so that a
     * plain show never keeps a title from an earlier show(title).
     */
    override fun show() {
        UserHelper.uploadDeviceInfo(activity)
        initData()
        findViewById<TextView>(R.id.title)!!.text = ""
        findViewById<TextView>(R.id.title)!!.visibility = View.GONE
        super.show()
        val buttons = arrayOf(
            findViewById<TextView>(R.id.morePayMethodButton),
            findViewById<TextView>(R.id.payButton),
            findViewById<TextView>(R.id.payAgreementButton)
        )
        // Press effects are added on every show and removed in dismiss, so the two calls stay
        // paired across repeated show/dismiss cycles.
        PressEffectUtil.addPressEffect(*buttons)
    }

    override fun dismiss() {
        // Any exception from dismissing or from removing press effects is swallowed. If
        // super.dismiss throws, the press effects are left attached.
        kotlin.runCatching {
            super.dismiss()
            val buttons = arrayOf(
                findViewById<TextView>(R.id.morePayMethodButton),
                findViewById<TextView>(R.id.payButton),
                findViewById<TextView>(R.id.payAgreementButton)
            )
            PressEffectUtil.removePressEffect(*buttons)
        }
    }

    fun paying(): Boolean {
        // No separate flag is kept: the disabled pay button is the single source of truth for
        // whether a payment is in progress.
        return !findViewById<TextView>(R.id.payButton)!!.isEnabled
    }

    fun setPayStatusChangedListener(listener: ((type: Int) -> Unit)? = null) {
        if (listener != null) {
            payStatusChangedListener = listener
            // A newly set listener is told the current state at once, so a caller attaching
            // mid-payment sees STATUS_PAYING rather than waiting for the next change.
            listener(if (paying()) STATUS_PAYING else STATUS_IDLE)
        } else {
            payStatusChangedListener = null
        }
    }

    fun show(title: String) {
        // show() blanks and hides the title, so it must run before the title is set here, or the
        // title would be cleared.
        show()
        findViewById<TextView>(R.id.title)!!.text = title
        findViewById<TextView>(R.id.title)!!.visibility = View.VISIBLE
    }

    /**
     * Called once from init. spanCount and itemPadding come from the grid calculation there, and
     * the decoration adds itemPadding to all four sides of each product cell.
     */
    private fun initView(spanCount: Int, itemPadding: Int) {
        findViewById<TextView>(R.id.payCoins)!!.typeface = FontsUtil.centuryGothicBold
        findViewById<RecyclerView>(R.id.productList)!!.layoutManager = GridLayoutManager(activity, spanCount)
        findViewById<RecyclerView>(R.id.productList)!!.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.set(itemPadding, itemPadding, itemPadding, itemPadding)
            }
        })
        findViewById<RecyclerView>(R.id.productList)!!.adapter = coinsListAdapter
        findViewById<RecyclerView>(R.id.payMethodList)!!.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.payMethodList)!!.adapter = payMethodAdapter
        // An AVChatActivity handles navigation through its own method; any other Activity starts
        // RechargeActivity directly. The dialog is dismissed in both cases.
        findViewById<TextView>(R.id.morePayMethodButton)!!.onClick {
            if (activity is AVChatActivity) {
                activity.toRechargeActivity()
            } else {
                activity.startActivity(Intent(activity, RechargeActivity::class.java))
            }
            dismiss()
        }
        // The same relative agreement path and title are used in both branches; only the way the
        // page is opened differs.
        findViewById<TextView>(R.id.payAgreementButton)!!.onClick {
            if (activity is AVChatActivity) {
                activity.toWebViewActivity("user/agreement?type=pay",
                    activity.getString(R.string.recharge_agreement))
            } else {
                WebViewActivity.loadUrl(activity, "user/agreement?type=pay",
                    activity.getString(R.string.recharge_agreement))
            }
        }
        findViewById<TextView>(R.id.payButton)!!.onClick {
            pay()
        }
    }

    private fun initData() {
        // Requests the config with is_fast=1 and the system country's short code. On any error
        // code the dialog is dismissed instead of showing empty lists.
        post("pay/config")
            .addParam("is_fast", 1)
            .addParam("country", LocaleUtil.getSystemCountryCode().shortName)
            .start(PayConfig::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    findViewById<TextView>(R.id.payCoins)!!.text = OtherUtil.format3Num(it.data.coins)
                    productDatas.clear()
                    productDatas.addAll(it.data.payList.list)
                    // The server chooses the default product. The payment method always defaults
                    // to the first channel, or to -1 when the server sends none.
                    selectedPosition = it.data.payList.selectedIndex
                    coinsListAdapter.notifyDataSetChanged()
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
        // Both selections are validated before any state changes, so a failed check only shows a
        // hint and leaves the button enabled.
        if (selectedPosition !in productDatas.indices) {
            ToastUtils.showToast(R.string.pay_select_product_hint)
            return
        }
        if (selectedPayMethodPosition !in payMethodDatas.indices) {
            ToastUtils.showToast(R.string.pay_select_method_hint)
            return
        }
        // updateStatus
        findViewById<TextView>(R.id.payButton)!!.isEnabled = false
        setCancelable(false)
        payStatusChangedListener?.invoke(STATUS_PAYING)
        // pay
        when (payMethodDatas[selectedPayMethodPosition].code) {
            "google_pay" -> {
                // A responseCode of 0 means the purchase succeeded, and purchase is then
                // dereferenced with !!. The button stays locked behind a loading popup until
                // notifyServer finishes with five retries allowed.
                GooglePayHelper.pay(activity, productDatas[selectedPosition].gid) { responseCode, purchase ->
                    if (responseCode == 0) {
                        PopLoading.show(activity)
                        notifyServer(purchase!!.purchaseId, purchase.purchaseToken, purchase.orderId, 5)
                    } else {
                        ToastUtils.showToast(activity.getString(R.string._pay_failed, responseCode.toString()))
                        findViewById<TextView>(R.id.payButton)!!.isEnabled = true
                        setCancelable(true)
                        payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                    }
                }
            }
            "wx" -> {
                post(payMethodDatas[selectedPayMethodPosition].url)
                    .addParam("gid", productDatas[selectedPosition].gid)
                    .start {
                        // The WeChat order parameters are read from data.app_data in the server's
                        // JSON. A request error or a missing object both fall into the failure
                        // branch below.
                        val payData = if (it.requestErrorCode == ErrorCode.NO_ERROR) JSONObject(it.value).optJSONObject("data")?.optJSONObject("app_data") else null
                        if (payData != null) {
                            // The server's signed order goes to WeChat; its answer ends the payment.
                            WXPayHelper.pay(activity, payData) { errCode ->
                                findViewById<TextView>(R.id.payButton)!!.isEnabled = true
                                setCancelable(true)
                                if (errCode == 0) {
                                    refreshCoins()
                                    payStatusChangedListener?.invoke(STATUS_PAY_SUCCESS)
                                } else {
                                    // errCode -2 is reported with the cancel message; any other
                                    // non-zero code goes into the generic failure text.
                                    ToastUtils.showToast(if (errCode == -2) activity.getString(R.string.pay_canceled) else activity.getString(R.string._pay_failed, errCode.toString()))
                                    payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                                }
                            }
                        } else {
                            findViewById<TextView>(R.id.payButton)!!.isEnabled = true
                            setCancelable(true)
                            ToastUtils.showToast(activity.getString(R.string._pay_failed, it.requestErrorCode.toString()))
                            payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                        }
                    }
            }
            "alipay" -> {
                // Only a request error is handled here, by unlocking and reporting failure. A
                // successful response takes no further step in this branch.
                post(payMethodDatas[selectedPayMethodPosition].url)
                    .addParam("gid", productDatas[selectedPosition].gid)
                    .start {
                        if (it.requestErrorCode != ErrorCode.NO_ERROR) {
                            findViewById<TextView>(R.id.payButton)!!.isEnabled = true
                            setCancelable(true)
                            ToastUtils.showToast(activity.getString(R.string._pay_failed, it.requestErrorCode.toString()))
                            payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                        }
                    }
            }
            else -> {
                findViewById<TextView>(R.id.payButton)!!.isEnabled = true
                setCancelable(true)
                ToastUtils.showToast(activity.getString(R.string._pay_failed, Int.MIN_VALUE.toString()))
                payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
            }
        }
    }

    /**
     * Sends the sku and purchase token to the server. orderId is only carried through the
     * recursive retries and is never sent. Starting from pay() with retryCount 5, a persistent
     * error makes calls with 5, 4, 3, 2, 1 and 0, so six requests in total, before the final
     * failure branch runs.
     */
    internal fun notifyServer(purchaseId: String, purchaseToken: String, orderId: String, retryCount: Int) {
        Requester.post("pay/gg-notify", "payNotifyServer")
            .addParam("sku", purchaseId)
            .addParam("purchase_token", purchaseToken)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    PopLoading.dismiss()
                    findViewById<TextView>(R.id.payButton)!!.isEnabled = true
                    setCancelable(true)
                    refreshCoins()
                    payStatusChangedListener?.invoke(STATUS_PAY_SUCCESS)
                } else if (retryCount > 0) {
                    // Retry reporting the purchase until the attempts run out
                    notifyServer(purchaseId, purchaseToken, orderId, retryCount - 1)
                } else {
                    PopLoading.dismiss()
                    ToastUtils.showToast(activity.getString(R.string._pay_failed, it.requestErrorCode.toString()))
                    findViewById<TextView>(R.id.payButton)!!.isEnabled = true
                    setCancelable(true)
                    payStatusChangedListener?.invoke(STATUS_PAY_FAILED)
                }
            }
    }

    internal fun refreshCoins() {
        // Asks user/info for just the coins field. On success it updates the balance text and
        // broadcasts the new value under the refreshCoins action for local receivers. Errors are
        // ignored silently.
        post("user/info")
            .addParam("infos", Apis.getApiUserInfo("coins"))
            .start(User::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    findViewById<TextView>(R.id.payCoins)!!.text = OtherUtil.format3Num(it.coins)
                    LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(Intent("com.solrorel.vshow.action.refreshCoins")
                            .putExtra("coins", it.coins))
                }
            }
    }

    /**
     * Reads productDatas and selectedPosition from the enclosing dialog, so callers must notify
     * the adapter after changing either.
     */
    private inner class ProductAdapter : RecyclerView.Adapter<ProductViewHolder>() {
        private val inflater = LayoutInflater.from(activity)
        override fun getItemCount() = productDatas.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ProductViewHolder(inflater.inflate(R.layout.product_list_item, parent, false))

        override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
            val data = productDatas[position]
            holder.itemCoinsCount.text = OtherUtil.format3Num(data.coin)
            holder.itemCoinsValue.text = "${data.cuSymbol} ${data.amount}"
            // isSelected marks the chosen cell. This is recomputed on every bind, because
            // notifyDataSetChanged rebinds all items after a selection changes.
            holder.itemView.isSelected = selectedPosition == position
            // A null discount hides the hint. Because holders are recycled, the else branch is
            // needed to hide a hint left over from an earlier binding.
            if (data.discount != null) {
                holder.preferentialHintView.text = data.discount
                holder.preferentialHintView.visibility = View.VISIBLE
            } else {
                holder.preferentialHintView.visibility = View.GONE
            }
            // The tag is rewritten on each bind so that a recycled holder reports its current
            // position to onProductItemClickListener.
            holder.itemView.tag = position
        }
    }

    private inner class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemCoinsCount: TextView = itemView.findViewById(R.id.itemCoinsCount)
        val itemCoinsValue: TextView = itemView.findViewById(R.id.itemCoinsValue)
        val preferentialHintView: TextView = itemView.findViewById(R.id.preferentialHint)

        /**
         * The shared square layout params and the click listener are set once per holder, not per
         * bind.
         */
        init {
            itemView.layoutParams = productItemParams
            itemCoinsCount.typeface = FontsUtil.centuryGothicBold
            itemView.setOnClickListener(onProductItemClickListener)
        }
    }

    private inner class PayMethodAdapter : RecyclerView.Adapter<PayMethodViewHolder>() {
        private val inflater = LayoutInflater.from(activity)
        override fun getItemCount() = payMethodDatas.size
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            PayMethodViewHolder(inflater.inflate(R.layout.pay_method_list_item, parent, false))

        override fun onBindViewHolder(holder: PayMethodViewHolder, position: Int) {
            val data = payMethodDatas[position]
            ImageLoader.displayImage(activity, data.icon, holder.payMethodLogo, false)
            holder.payMethodName.text = data.name
            // The CheckBox only mirrors the selection. Taps are handled on itemView through the
            // tag set below.
            holder.payMethodName.isChecked = position == selectedPayMethodPosition
            holder.itemView.tag = position
        }
    }

    private inner class PayMethodViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val payMethodLogo: ImageView = itemView.findViewById(R.id.payMethodLogo)
        val payMethodName: CheckBox = itemView.findViewById(R.id.payMethodName)

        init {
            itemView.setOnClickListener(onPayMethodItemClickListener)
        }
    }

    companion object {
        /**
         * Keyed by Activity so that each screen gets its own dialog bound to its context. Entries
         * leave only through activityDestroyCallback.
         */
        private val rechargeDialogs = hashMapOf<Activity, RechargeDialog>()
        /**
         * Removes the destroyed Activity's dialog and detaches its listener. Once the map becomes
         * empty, it unregisters itself from ActivityList.
         */
        private val activityDestroyCallback: (Activity) -> Unit = { activity ->
            rechargeDialogs.remove(activity)?.payStatusChangedListener = null
            if (rechargeDialogs.isEmpty()) {
                unRegisterActivityFinishCallback()
            }
        }
        const val STATUS_IDLE = 0
        const val STATUS_PAYING = 1
        const val STATUS_PAY_SUCCESS = 2
        const val STATUS_PAY_FAILED = 3

        /**
         * If the mapped dialog is already showing, it is returned as is, without reloading the
         * config.
         */
        fun show(activity: Activity): RechargeDialog {
            return getDialog(activity).apply {
                if (!isShowing) {
                    show()
                }
            }
        }

        /**
         * Like show(activity), but an already showing dialog keeps its current title; the new one
         * is not applied.
         */
        fun show(activity: Activity, title: String): RechargeDialog {
            return getDialog(activity).apply {
                if (!isShowing) {
                    show(title)
                }
            }
        }

        private fun getDialog(activity: Activity): RechargeDialog {
            // The destroy callback is registered only when the map goes from empty to non-empty,
            // matching the unregister in activityDestroyCallback when the map empties again.
            if (rechargeDialogs.isEmpty()) {
                ActivityList.registerActivityDestroyCallback(activityDestroyCallback)
            }
            var dialog = rechargeDialogs[activity]
            if (dialog == null) {
                dialog = RechargeDialog(activity)
            }
            rechargeDialogs[activity] = dialog
            return dialog
        }

        internal fun unRegisterActivityFinishCallback() =
            ActivityList.unRegisterActivityDestroyCallback(activityDestroyCallback)
    }

    init {
        // The window is laid out as a full-width bottom dialog with no background dim.
        setWindowAttributes(DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.setDimAmount(0F)
        setContentView(R.layout.dialog_recharge)
        // The available width is the screen width minus 24dp. The calculation returns spanCount,
        // itemWidth and itemPadding, which configure the grid and the square product cells.
        val attributes = OtherUtil.calcGridViewItemAttributes(
            activity.resources.displayMetrics.widthPixels - ScreenUtil.dp2px(24),
            ScreenUtil.dp2px(104),
            ScreenUtil.dp2px(4),
            2
        )
        productItemParams = RecyclerView.LayoutParams(attributes.itemWidth, attributes.itemWidth)
        initView(attributes.spanCount, attributes.itemPadding)
    }
}
