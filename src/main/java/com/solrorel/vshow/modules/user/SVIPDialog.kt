/*
 * Shows a bottom-sheet purchase dialog that lists paid products in a grid and pages through
 * privilege texts with dot indicators. The companion keeps at most one dialog per activity. Each
 * companion show call stores the shared result callback, fetches or creates that activity's
 * dialog, and shows it only if it is not already visible. Showing resets the dismiss action and
 * sends a "user/info" request; its response fills the pager, the dots and the product list.
 * Buttons set dismissAction before closing, and dismiss hands that value to the callback, while
 * taps on grid items move the single selected product.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.model.VIPModel
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.pub.WebViewActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil

/**
 * The constructor is private, so instances come only from getDialog, which caches one dialog per
 * activity.
 */
class SVIPDialog private
constructor(val activity: Activity)
    : AppCompatDialog(activity, 0) {
    // Index of the privilege page and its highlighted dot; it is written after show() has started
    // the request, and again on every page change.
    private var showItem = 0
    // Index into termList of the selected product; -1 means none until a response sets it from the
    // server's selected field.
    internal var selectedPosition = -1
    // Value passed to ignoreCallback on dismiss; show() resets it, and the More and Ignore buttons
    // overwrite it just before dismissing.
    internal var dismissAction = ACTION_DISMISS_DIALOG
    private val termListAdapter = TermAdapter()
    // A single square LayoutParams object, assigned to every product item view in TermViewHolder.
    private val termItemParams: RecyclerView.LayoutParams
    val termList = ArrayList<VIPModel.VIPTypeData.ProductData>()
    // Reads the adapter position that onBindViewHolder stored in the item's tag; tapping the
    // already selected item does nothing, otherwise a full rebind moves the selected state.
    private val onProductItemClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val position = view.tag as Int
            if (position != selectedPosition) {
                selectedPosition = position
                termListAdapter.notifyDataSetChanged()
            }
        }
    }

    init {
        setWindowAttributes(this, DialogStyle.STYLE_BOTTOM_DIALOG)
        // Makes the dialog full width with no dimming behind it, applied after the bottom style
        // helper.
        window!!.attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.setDimAmount(0f)
        setContentView(R.layout.dialog_svip)
        val displayMetrics = activity.resources.displayMetrics
        // Item size comes from the screen width minus 24dp, a 104dp item size, 4dp spacing and 3;
        // the returned span count and padding configure the grid in initView.
        val attrs = OtherUtil.calcGridViewItemAttributes(
                displayMetrics.widthPixels - ScreenUtil.dp2px(24),
                ScreenUtil.dp2px(104),
                ScreenUtil.dp2px(4),
                3)
        termItemParams = RecyclerView.LayoutParams(attrs.itemWidth, attrs.itemWidth)
        initView(attrs.spanCount, attrs.itemPadding)
    }

    override fun show() {
        dismissAction = ACTION_DISMISS_DIALOG
        // Every show uploads device info again and requests the product data again, so the
        // contents refresh each time the dialog opens.
        UserHelper.uploadDeviceInfo(activity)
        initData()
        super.show()
        PressEffectUtil.addPressEffect(
                findViewById<View>(R.id.svipDialogMore),
                findViewById<View>(R.id.svipDialogOpen),
                findViewById<View>(R.id.svipDialogIgnore),
                findViewById<View>(R.id.svipDialogAgreementButton))
    }

    override fun dismiss() {
        // The callback runs before the window closes and also on plain dismissals, which report
        // ACTION_DISMISS_DIALOG unless a button changed it. It is the companion's shared callback,
        // so it belongs to whichever caller last showed a dialog.
        ignoreCallback?.invoke(dismissAction)
        super.dismiss()
        PressEffectUtil.removePressEffect(
                findViewById<View>(R.id.svipDialogMore),
                findViewById<View>(R.id.svipDialogOpen),
                findViewById<View>(R.id.svipDialogIgnore),
                findViewById<View>(R.id.svipDialogAgreementButton))
    }

    private fun show(position: Int, hint: String, ignoreText: String) {
        show()
        // showItem is assigned after show() has already sent the request, so the response handler
        // reads the page index given here. An empty hint or ignore text hides that view.
        showItem = position
        findViewById<TextView>(R.id.svipDialogHint)!!.visibility = if (hint.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.svipDialogHint)!!.text = hint
        findViewById<TextView>(R.id.svipDialogIgnore)!!.visibility = if (ignoreText.isEmpty()) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.svipDialogIgnore)!!.text = ignoreText
    }

    private fun initView(maxLineItem: Int, itemPadding: Int) {
        // This local variable shadows the termList field; the adapter still reads the field.
        val termList = findViewById<RecyclerView>(R.id.svipDialogList)!!
        termList.layoutManager = GridLayoutManager(activity, maxLineItem)
        findViewById<RecyclerView>(R.id.svipDialogList)!!.addItemDecoration(InitViewItemDecoration(itemPadding))
        termList.adapter = termListAdapter
        val moreView = findViewById<TextView>(R.id.svipDialogMore)!!
        onClick(moreView) {
            // The purchase screen's result returns to the host activity with request code 28, and
            // the dialog reports ACTION_OPENING.
            activity.startActivityForResult(Intent(activity, VIPActivity::class.java), 28)
            dismissAction = ACTION_OPENING
            dismiss()
        }

        val agreementButton = findViewById<TextView>(R.id.svipDialogAgreementButton)!!
        onClick(agreementButton) {
            // An AVChatActivity host opens the pay agreement through its own method; any other
            // host uses WebViewActivity directly.
            if (activity is AVChatActivity) {
                activity.toWebViewActivity("user/agreement?type=pay", activity.getString(R.string.recharge_agreement))
            } else {
                WebViewActivity.loadUrl(activity, "user/agreement?type=pay",
                            activity.getString(R.string.recharge_agreement))
            }
        }
        val buttonOpen = findViewById<TextView>(R.id.svipDialogOpen)!!
        onClick(buttonOpen, InitViewOpenListener(this))

        val buttonIgnore = findViewById<TextView>(R.id.svipDialogIgnore)!!
        onClick(buttonIgnore) {
            dismissAction = ACTION_IGNORE
            dismiss()
        }
        val viewPager = findViewById<ViewPager>(R.id.svipDialogViewpager)!!
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            // Moves the checked dot from the old showItem to the new page, then records the page,
            // so showItem has to match a dot that exists.
            override fun onPageSelected(position: Int) {
                findViewById<LinearLayout>(R.id.svipDialogIndicator)!!.getChildAt(showItem).setBackgroundResource(R.drawable.icon_dot_unchecked)
                findViewById<LinearLayout>(R.id.svipDialogIndicator)!!.getChildAt(position).setBackgroundResource(R.drawable.icon_dot_checked)
                showItem = position
            }
        })
    }

    private fun initData() {
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("vip_buy_data", "vip_data"))
                .start(VIPModel::class.java) {
                    // Only a successful response with at least one entry is used, and only its
                    // first entry; otherwise the dialog keeps its earlier contents.
                    if (it.requestErrorCode == ErrorCode.NO_ERROR && !it.vip_buy_data.isEmpty()) {
                        selectedPosition = it.vip_buy_data[0].selected
                        val viewPager = findViewById<ViewPager>(R.id.svipDialogViewpager)!!
                        viewPager.adapter = ViewPagerAdapter(it.vip_buy_data[0].privilegeList)
                        // The dots are rebuilt with one per privilege: 4dp squares, each after the
                        // first pushed by an 8dp left margin, so three privileges put dots at 0,
                        // 12 and 24dp.
                        findViewById<LinearLayout>(R.id.svipDialogIndicator)!!.removeAllViews()
                        it.vip_buy_data[0].privilegeList.forEachIndexed { index, _ ->
                            val indicator = View(activity)
                            if (showItem == index) {
                                indicator.setBackgroundResource(R.drawable.icon_dot_checked)
                            } else {
                                indicator.setBackgroundResource(R.drawable.icon_dot_unchecked)
                            }
                            val layoutParams = LinearLayout.LayoutParams(ScreenUtil.dp2px(4), ScreenUtil.dp2px(4))
                            if (index != 0) {
                                layoutParams.leftMargin = ScreenUtil.dp2px(8)
                            }
                            findViewById<LinearLayout>(R.id.svipDialogIndicator)!!.addView(indicator, layoutParams)
                        }
                        // Restores the page requested by the caller of show.
                        findViewById<ViewPager>(R.id.svipDialogViewpager)!!.currentItem = showItem
                        // The list is replaced rather than appended, so repeated shows don't
                        // duplicate products.
                        termList.clear()
                        termList.addAll(it.vip_buy_data[0].productList)
                        termListAdapter.notifyDataSetChanged()
                    }
                }
    }

    companion object {
        const val ACTION_OPEN_SUCCESS = 0
        const val ACTION_IGNORE = 1
        const val ACTION_OPENING = 2
        const val ACTION_DISMISS_DIALOG = 3
        const val ACTION_OPEN_FAIL = 4

        /**
         * One callback serves all cached dialogs; each companion show replaces it, and the shorter
         * overloads pass null, which clears it.
         */
        private var ignoreCallback: ((Int) -> Unit)? = null
        /**
         * Keyed by activity; an entry is removed only by activityDestroyCallback.
         */
        internal val svipDialogs = HashMap<Activity, SVIPDialog>()

        /**
         * Opens on page 0 with an empty hint and empty ignore text, which hides both views, and no
         * callback.
         */
        fun show(activity: Activity)
                = show(activity, 0)

        fun show(activity: Activity, showItem: Int)
                = show(activity, showItem, "", "", null)

        fun show(activity: Activity, showItem: Int, hint: String, ignoreText: String, callback: ((Int) -> Unit)?): SVIPDialog {
            this.ignoreCallback = callback
            val dialog = getDialog(activity)
            // An already visible dialog is returned unchanged, but the callback has still been
            // replaced above.
            if (!dialog.isShowing) {
                dialog.show(showItem, hint, ignoreText)
            }
            return dialog
        }

        // Drops the cached dialog of a destroyed activity
        private val activityDestroyCallback: (Activity) -> Unit = { activity ->
            svipDialogs.remove(activity)
            if (svipDialogs.isEmpty()) {
                unRegisterActivityFinishCallback()
            }
        }

        private fun getDialog(activity: Activity): SVIPDialog {
            // The destroy callback is registered when the first dialog enters the map, and
            // unregistered by activityDestroyCallback once the map is empty again.
            if (svipDialogs.isEmpty()) {
                ActivityList.registerActivityDestroyCallback(activityDestroyCallback)
            }
            var dialog = svipDialogs[activity]
            if (dialog == null) {
                dialog = SVIPDialog(activity)
            }
            svipDialogs[activity] = dialog
            return dialog
        }

        internal fun unRegisterActivityFinishCallback() = ActivityList.unRegisterActivityDestroyCallback(activityDestroyCallback)
    }

    private inner class ViewPagerAdapter(private val list: ArrayList<VIPModel.VIPTypeData.PrivilegeData>) : PagerAdapter() {
        private val mInflater = LayoutInflater.from(activity)

        /**
         * instantiateItem returns the page view itself as its key, so comparing against that view
         * decides the match.
         */
        override fun isViewFromObject(view: View, obj: Any)
                = view == obj

        override fun getCount()
                = list.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = mInflater.inflate(R.layout.item_svip_dialog_privilege, container, false)
            container.addView(item)
            item.findViewById<TextView>(R.id.itemSVIPDialogPrivilegeTitle).text = list[position].name
            item.findViewById<TextView>(R.id.itemSVIPDialogPrivilegeValue).text = list[position].intro
            return item
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    private inner class TermAdapter : RecyclerView.Adapter<TermViewHolder>() {
        private val inflater = LayoutInflater.from(activity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TermViewHolder {
            val root = inflater.inflate(R.layout.item_svip_term, parent, false)
            return TermViewHolder(root)
        }

        override fun getItemCount() = termList.size
        override fun onBindViewHolder(holder: TermViewHolder, position: Int) {
            val data = termList[position]
            holder.itemView.isSelected = selectedPosition == position
            holder.itemTerm.text = data.name
            // Symbol and price are joined as plain strings, for example "$" and "9.99" give
            // "$9.99"; the old price is hidden when its string is empty.
            holder.itemTermPrice.text = data.cu_symbol + data.price
            holder.itemTermOldPrice.visibility = if (data.or_price.isEmpty()) View.GONE else View.VISIBLE
            holder.itemTermOldPrice.text = data.cu_symbol + data.or_price

            holder.preferentialHint.visibility = if (data.discount.isEmpty()) View.GONE else View.VISIBLE
            holder.preferentialHint.text = data.discount
            // The hot label shows only when is_hot equals 1.
            holder.itemTermLabel.visibility = if (data.is_hot != 1) View.GONE else View.VISIBLE
            // The tag is how onProductItemClickListener learns which position was tapped.
            holder.itemView.tag = position
        }
    }

    private inner class TermViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val itemTerm = itemView.findViewById<TextView>(R.id.itemTerm)
        val itemTermPrice = itemView.findViewById<TextView>(R.id.itemTermPrice)
        val itemTermOldPrice = itemView.findViewById<TextView>(R.id.itemTermOldPrice)
        val preferentialHint = itemView.findViewById<TextView>(R.id.preferentialHint)
        val itemTermLabel = itemView.findViewById<ImageView>(R.id.itemTermLabel)

        init {
            // Every item shares termItemParams, so all cells have the same square size.
            itemView.layoutParams = termItemParams
            itemTermPrice.typeface = FontsUtil.centuryGothicBold
            itemTermOldPrice.typeface = FontsUtil.centuryGothicBold
            // Adds strike-through to the old price while keeping the paint's other flags.
            itemTermOldPrice.paint.flags = itemTermOldPrice.paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            itemView.setOnClickListener(onProductItemClickListener)
        }
    }
}
