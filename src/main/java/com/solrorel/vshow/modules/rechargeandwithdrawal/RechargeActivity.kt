/*
 * Shows the user's coin balance, a grid of coin products and a list of payment channels loaded
 * from pay/config, then buys the selected product through the selected channel. refreshData fills
 * both lists and their selected indexes, and the inner adapters draw from them. While payButton is
 * disabled a payment is treated as in progress, so item clicks and Back are ignored until a
 * completion path enables it again. Google Play purchases are confirmed with the server by
 * notifyServer, which retries before giving up, and a confirmed payment reloads the data and
 * broadcasts the new coin count.
 */
package com.solrorel.vshow.modules.rechargeandwithdrawal

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.pay.GooglePayHelper
import com.solrorel.vshow.channellibrary.pay.WXPayHelper
import com.solrorel.vshow.model.PayConfig
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.modules.user.UserHelper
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

class RechargeActivity : AppBarActivity() {

    /**
     * Replaced in full by refreshData; selectedPosition indexes into it, and -1 means nothing is
     * selected.
     */
    private val productDatas = ArrayList<PayConfig.Data.PayList.PayListItem>()
    /**
     * Reads the position that ProductAdapter stored in the item's tag, so a click selects whatever
     * product is bound there now; rebinding the whole list clears the old item's selected state.
     */
    private val onProductItemClickListener = View.OnClickListener { v ->
        if (paying()) {
            return@OnClickListener
        }
        val index = v.tag as Int
        if (index != selectedPosition) {
            selectedPosition = index
            productAdapter.notifyDataSetChanged()
        }
    }
    private lateinit var productAdapter: ProductAdapter
    /**
     * Set from the server's selectedIndex; pay range-checks it, so an out-of-range value only
     * leads to the select-product toast.
     */
    private var selectedPosition = -1

    private val payMethodDatas = ArrayList<PayConfig.Data.Channel>()
    /**
     * Same pattern as the product listener, driving which CheckBox is checked in the channel list.
     */
    private val onPayMethodItemClickListener = View.OnClickListener { v ->
        if (paying()) {
            return@OnClickListener
        }
        val index = v.tag as Int
        if (index != selectedPayMethodPosition) {
            selectedPayMethodPosition = index
            payMethodAdapter.notifyDataSetChanged()
        }
    }
    private lateinit var payMethodAdapter: PayMethodAdapter
    private var selectedPayMethodPosition = -1

    /**
     * A single square params object, with width and height both set to the computed item width, is
     * shared by every product item; it must be assigned before ProductAdapter creates any holder.
     */
    private lateinit var productItemParams: RecyclerView.LayoutParams

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.coins)
        setContentView(R.layout.activity_recharge)
        // initView must run after setContentView and before the press effects below, because it
        // installs the extra button layout in which coinsRecordButton and feedbackButton are
        // looked up.
        initView()
        UserHelper.uploadDeviceInfo(this)
        // The first load shows the data without broadcasting the coin count.
        refreshData(false)
        PressEffectUtil.addPressEffect(arrayOf(findViewById<TextView>(R.id.payButton),
                findViewById<TextView>(R.id.payAgreementButton),
                findViewById<ConstraintLayout>(R.id.extraButtonLayout)
                        .findViewById<ImageView>(R.id.coinsRecordButton),
                findViewById<ConstraintLayout>(R.id.extraButtonLayout)
                        .findViewById<ImageView>(R.id.feedbackButton)))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the press effects from the same four views registered in onCreate.
        PressEffectUtil.removePressEffect(arrayOf(findViewById<TextView>(R.id.payButton),
                findViewById<TextView>(R.id.payAgreementButton),
                findViewById<ConstraintLayout>(R.id.extraButtonLayout)
                        .findViewById<ImageView>(R.id.coinsRecordButton),
                findViewById<ConstraintLayout>(R.id.extraButtonLayout)
                        .findViewById<ImageView>(R.id.feedbackButton)))
    }

    /**
     * Back is ignored while a payment is in flight, so the screen stays until a completion path
     * enables payButton again.
     */
    override fun onBackPressed() {
        if (paying()) {
            return
        }
        super.onBackPressed()
    }

    private fun initView() {
        setExtraButtonLayout(LayoutInflater.from(this)
                .inflate(R.layout.recharge_activity_extra_button_layout, null, false))
        findViewById<ConstraintLayout>(R.id.extraButtonLayout)
                .findViewById<ImageView>(R.id.coinsRecordButton).onClick {
            startActivity(Intent(this, BillDetailActivity::class.java)
                    .putExtra("billType", "coins"))
        }

        // Item size and span count are computed from the screen width minus 24dp; the grid and the
        // decoration below both use the resulting span count.
        val gridViewItemAttribute = OtherUtil.calcGridViewItemAttributes(resources.displayMetrics.widthPixels - ScreenUtil.dp2px(24), ScreenUtil.dp2px(104), ScreenUtil.dp2px(4), 2)
        productItemParams = RecyclerView.LayoutParams(gridViewItemAttribute.itemWidth, gridViewItemAttribute.itemWidth)
        findViewById<TextView>(R.id.coinsCount).typeface = FontsUtil.centuryGothicBold
        findViewById<RecyclerView>(R.id.productList)
                .addItemDecoration(object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        val position = parent.getChildAdapterPosition(view)
                        if (position == RecyclerView.NO_POSITION) {
                            return
                        }
                        // share the gap between the columns evenly
                        val spanCount = gridViewItemAttribute.spanCount
                        val spacing = ScreenUtil.dp2px(4)
                        // With spanCount 2 and spacing 12px: column 0 gets left 0 and right
                        // 12-12/2=6, column 1 gets left 12/2=6 and right 12-24/2=0, so the outer
                        // edges stay flush and neighbours sit 12px apart (integer division).
                        val column = position % spanCount
                        outRect.left = column * spacing / spanCount
                        outRect.right = spacing - (column + 1) * spacing / spanCount
                        outRect.bottom = spacing
                    }
                })
        findViewById<RecyclerView>(R.id.productList).layoutManager = GridLayoutManager(this, gridViewItemAttribute.spanCount)
        productAdapter = ProductAdapter()
        findViewById<RecyclerView>(R.id.productList).adapter = productAdapter

        findViewById<RecyclerView>(R.id.payMethodList).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        payMethodAdapter = PayMethodAdapter()
        findViewById<RecyclerView>(R.id.payMethodList).adapter = payMethodAdapter

        findViewById<TextView>(R.id.payButton).onClick {
            pay()
        }
        findViewById<TextView>(R.id.payAgreementButton).onClick {
            WebViewActivity.loadUrl(this, "user/agreement?type=pay", getString(R.string.recharge_agreement))
        }
    }

    /**
     * Requests the pay config for the system country. On success it updates the balance, replaces
     * both lists, takes the preselected product from the server and selects the first channel, or
     * -1 when there are none. On any error it calls onBackPressed, which leaves the screen only
     * when no payment is in progress.
     */
    fun refreshData(sendBroadcast: Boolean) {
        post("pay/config")
                .addParam("country", LocaleUtil.getSystemCountryCode().shortName)
                .start(PayConfig::class.java) { result ->
                    if (result.requestErrorCode == ErrorCode.NO_ERROR) {
                        // True only after a completed payment, so local receivers of the action
                        // get the new coins value.
                        if (sendBroadcast) {
                            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("com.solrorel.vshow.action.refreshCoins").putExtra("coins", result.data.coins))
                        }
                        findViewById<TextView>(R.id.coinsCount).text = OtherUtil.format3Num(result.data.coins)
                        productDatas.clear()
                        productDatas.addAll(result.data.payList.list)
                        selectedPosition = result.data.payList.selectedIndex
                        productAdapter.notifyDataSetChanged()
                        payMethodDatas.clear()
                        payMethodDatas.addAll(result.data.channelList)
                        selectedPayMethodPosition = if (payMethodDatas.isEmpty()) -1 else 0
                        payMethodAdapter.notifyDataSetChanged()
                    } else {
                        onBackPressed()
                    }
                }
    }

    /**
     * The disabled pay button is the in-progress flag; each branch of pay and notifyServer that
     * ends a payment enables it again.
     */
    private fun paying() = !findViewById<TextView>(R.id.payButton).isEnabled

    private fun pay() {
        // Both indexes are checked before the button is disabled, so a validation toast leaves the
        // screen usable.
        if (selectedPosition < 0 || selectedPosition >= productDatas.size) {
            ToastUtils.showToast(R.string.pay_select_product_hint)
            return
        }
        if (selectedPayMethodPosition < 0 || selectedPayMethodPosition >= payMethodDatas.size) {
            ToastUtils.showToast(R.string.pay_select_method_hint)
            return
        }
        // From here on, each channel branch must enable payButton again when it finishes, or the
        // screen stays locked, Back included.
        findViewById<TextView>(R.id.payButton).isEnabled = false
        // Dispatches on the channel code from the config; an unknown code fails at once, with
        // Int.MIN_VALUE shown as the error code.
        when (payMethodDatas[selectedPayMethodPosition].code) {
            "google_pay" -> {
                // The selected product's gid goes to GooglePayHelper. A result code of 0 is
                // treated as a purchase whose order ids are confirmed with the server behind a
                // loading popup; any other code is shown and the screen is unlocked.
                GooglePayHelper.pay(this, productDatas[selectedPosition].gid) { resultCode, order ->
                    if (resultCode == 0) {
                        PopLoading.show(this)
                        // A retry count of 5 allows up to six notify requests: 5, 4, 3, 2 and 1
                        // each retry on error, and 0 gives up.
                        notifyServer(order!!.purchaseId, order.purchaseToken, order.orderId, 5)
                    } else {
                        ToastUtils.showToast(getString(R.string._pay_failed, resultCode.toString()))
                        findViewById<TextView>(R.id.payButton).isEnabled = true
                    }
                }
            }
            "wx" -> {
                // The channel's own url is posted with the product's gid, and the response's
                // data.app_data object is what WXPayHelper receives.
                post(payMethodDatas[selectedPayMethodPosition].url)
                        .addParam("gid", productDatas[selectedPosition].gid)
                        .start {
                            // payData is null when the request failed or the response lacks data
                            // or app_data; then the button is enabled again with no message.
                            val payData = if (it.requestErrorCode == ErrorCode.NO_ERROR) JSONObject(it.value).optJSONObject("data")?.optJSONObject("app_data") else null
                            if (payData != null) {
                                // The server's signed order goes to WeChat; its answer ends the payment.
                                WXPayHelper.pay(this, payData) { errCode ->
                                    findViewById<TextView>(R.id.payButton).isEnabled = true
                                    // 0 reloads the data with a broadcast of the new balance, -2
                                    // is shown as cancelled, and any other code is shown in the
                                    // failure message.
                                    when (errCode) {
                                        0 -> refreshData(true)
                                        -2 -> ToastUtils.showToast(R.string.pay_canceled)
                                        else -> ToastUtils.showToast(getString(R.string._pay_failed, errCode.toString()))
                                    }
                                }
                            } else {
                                findViewById<TextView>(R.id.payButton).isEnabled = true
                            }
                        }
            }
            "alipay" -> {
                post(payMethodDatas[selectedPayMethodPosition].url)
                        .addParam("gid", productDatas[selectedPosition].gid)
                        .start {
                            findViewById<TextView>(R.id.payButton).isEnabled = true
                        }
            }
            else -> {
                findViewById<TextView>(R.id.payButton).isEnabled = true
                ToastUtils.showToast(getString(R.string._pay_failed, Int.MIN_VALUE.toString()))
            }
        }
    }

    /**
     * Sends the store purchase id and token to pay/gg-notify; orderId is not sent. Success
     * dismisses the popup, unlocks the screen and reloads with a broadcast. An error with retries
     * left calls itself at once with retryCount - 1, with no delay. At 0 it shows the error,
     * passes orderId to GooglePayHelper.resetOrder and unlocks the screen.
     */
    fun notifyServer(purchaseId: String?, purchaseToken: String?, orderId: String, retryCount: Int) {
        Requester.post("pay/gg-notify", "payNotifyServer")
                .addParam("sku", purchaseId)
                .addParam("purchase_token", purchaseToken)
                .start { result ->
                    if (result.requestErrorCode == ErrorCode.NO_ERROR) {
                        PopLoading.dismiss(this)
                        findViewById<TextView>(R.id.payButton).isEnabled = true
                        refreshData(true)
                    } else if (retryCount == 0) {
                        PopLoading.dismiss(this)
                        ToastUtils.showError(result.requestErrorCode)
                        GooglePayHelper.resetOrder(orderId)
                        findViewById<TextView>(R.id.payButton).isEnabled = true
                    } else {
                        notifyServer(purchaseId, purchaseToken, orderId, retryCount - 1)
                    }
                }
    }

    /**
     * Applies the shared square size, the bold font and the click listener once per created
     * holder, so binding only has to change content.
     */
    private inner class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemCoinsCount = itemView.findViewById<TextView>(R.id.itemCoinsCount)!!
        val itemCoinsValue = itemView.findViewById<TextView>(R.id.itemCoinsValue)!!
        val preferentialHintView = itemView.findViewById<TextView>(R.id.preferentialHint)!!

        init {
            itemView.layoutParams = productItemParams
            itemCoinsCount.typeface = FontsUtil.centuryGothicBold
            itemView.setOnClickListener(onProductItemClickListener)
        }
    }

    private inner class ProductAdapter : RecyclerView.Adapter<ProductViewHolder>() {
        private val inflater = LayoutInflater.from(this@RechargeActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
            return ProductViewHolder(inflater.inflate(R.layout.product_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return productDatas.size
        }

        /**
         * Selection, discount visibility and tag are written on every bind, because recycled views
         * keep the values of the item they showed before.
         */
        override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
            val data = productDatas[position]
            holder.itemCoinsCount.text = OtherUtil.format3Num(data.coin)
            // Shows the currency symbol, a space, then the amount as given by the config.
            holder.itemCoinsValue.text = "${data.cuSymbol} ${data.amount}"
            holder.itemView.isSelected = selectedPosition == position
            // The else branch sets GONE explicitly so a recycled view does not keep another
            // product's discount label.
            if (data.discount != null) {
                holder.preferentialHintView.text = data.discount!!
                holder.preferentialHintView.visibility = View.VISIBLE
            } else {
                holder.preferentialHintView.visibility = View.GONE
            }
            // The click listener reads this tag to learn which product was tapped.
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

    /**
     * Mirrors ProductAdapter for payment channels: the CheckBox shows the selection and the whole
     * row takes the click.
     */
    private inner class PayMethodAdapter : RecyclerView.Adapter<PayMethodViewHolder>() {
        private val inflater = LayoutInflater.from(this@RechargeActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayMethodViewHolder {
            return PayMethodViewHolder(inflater.inflate(R.layout.pay_method_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return payMethodDatas.size
        }

        override fun onBindViewHolder(holder: PayMethodViewHolder, position: Int) {
            val data = payMethodDatas[position]
            // Loads the channel icon from the config into the logo view.
            ImageLoader.displayImage(this@RechargeActivity, data.icon, holder.payMethodLogo, false)
            holder.payMethodName.text = data.name
            // Only the row at selectedPayMethodPosition is checked; the notifyDataSetChanged call
            // in the click listener rebinds the rest, which unchecks the old row.
            holder.payMethodName.isChecked = position == selectedPayMethodPosition
            holder.itemView.tag = position
        }
    }
}
