/*
 * Shows a bottom dialog where the user picks and sends gifts. The dialog is built through Builder,
 * which supplies the gift list pages and an optional text-gift page. Pages are IGiftListView views
 * shown in a ViewPager with tabs; sends they report through onSendListener go to the listener set
 * by setOnSendGiftListener, together with a count. A checkbox switches the pager between the
 * regular gift pages and the single text-gift page. Choosing a text gift opens an input field
 * whose trimmed text goes to the text-gift callback. The coin balance is fetched on every show and
 * also updated by a local broadcast whose receiver lives between show and dismiss.
 */
package com.solrorel.vshow.modules.gift

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.solrorel.vshow.R
import com.solrorel.vshow.base.DialogStyle
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.base.setWindowAttributes
import com.solrorel.vshow.model.GiftList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.rechargeandwithdrawal.RechargeDialog
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.net.http.Requester
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.widgets.BugFixedViewPager

/**
 * The constructor is private, so instances come only from Builder. init sets the content view and
 * runs initView before any page exists, so setGiftPages must be called before show.
 */
class GiftDialog private constructor(internal val activity: Activity) : AppCompatDialog(activity, R.style.MyAppCompatDialogTheme) {

    /**
     * Holds the pages the pager shows right now; the adapter reads it. giftPages keeps the regular
     * set so that turning the text-gift switch off can restore it.
     */
    private val pages = ArrayList<IGiftListView>()
    private val giftPages = ArrayList<IGiftListView>()

    /**
     * Handed to every page in setPages through attached(); this is the only path from a page to
     * the send listener.
     */
    private val onSendListener = object : IGiftListView.OnSendListener {
        override fun onSend(gift: IGift) {
            currentGift = gift
            sendGift()
        }

        // A combo starts with one send; its release below reports the gift once more.
        override fun onStartCombo(gift: IGift) {
            currentGift = gift
            sendGift()
        }

        // Cancels pending requests tagged "SEND_GIFT" and reports the current gift once more. It
        // then clears currentGift, so later sendGift calls return early until a page starts a new
        // send.
        override fun onCancel(gift: IGift) {
            Requester.cancelAll("SEND_GIFT")
            sendGift()
            currentGift = null
        }
    }

    /**
     * Called with (null, "") when the switch goes off, with (gift, "") when a text gift is picked,
     * and with (gift, trimmed text) when the send button is pressed.
     */
    internal var textGiftSelectCallback: ((IGift?, String) -> Unit)? = null      // 文本礼物选择回调
    internal var textGift: IGift? = null        // 已选择的文本礼物
    private var textGiftListView: IGiftListView? = null

    /**
     * Returns at once when no gift is current. The cast to GiftList.Gift runs only once the type
     * is "gift". For example, a "gift" with combo 0 is reported and the dialog closes, while a
     * non-zero combo keeps it open for repeated sends.
     */
    private fun sendGift() {
        currentGift ?: return

        onSendGiftListener(currentGift!!, currentSendNumber)
        if("gift" == currentGift!!.getGiftType() && (currentGift as GiftList.Gift).combo == 0){
            // 普通礼物且不可连发时，发送后关闭弹窗
            dismiss()
        }

    }

    private var currentGift: IGift? = null      // 当前发送的礼物

    /**
     * Starts as a no-op, so sends made before a listener is set are dropped.
     */
    private var onSendGiftListener: (IGift, Int) -> Unit = { _, _ -> }        // 点击发送按钮后的回调
    fun setOnSendGiftListener(listener: (gift: IGift, sendNumber: Int) -> Unit) {
        this.onSendGiftListener = listener
    }

    fun setOnTextGiftCallback(listener: (gift: IGift?, text: String) -> Unit) {
        this.textGiftSelectCallback = listener
    }

    /**
     * Emptying the field fires onTextChanged, which switches the send icon back to no_fs_icon.
     */
    fun clearText() {
        findViewById<EditText>(R.id.textGiftInputEdit).setText("")
    }

    private fun initView() {
        // This runs from init, before setGiftPages, so textGiftListView is still null and the
        // layout starts hidden; setGiftPages sets the visibility again.
        findViewById<LinearLayout>(R.id.textGiftLayout).visibility = if(textGiftListView == null){ View.GONE }else{ View.VISIBLE }
        findViewById<TextView>(R.id.coinsView).typeface = FontsUtil.centuryGothicBold

        // Keeps up to five pages on each side of the current one attached instead of destroying
        // them.
        findViewById<BugFixedViewPager>(R.id.viewPager).offscreenPageLimit = 5
        // The adapter uses each IGiftListView itself as the page view, so every page must also be
        // a View or the cast in instantiateItem throws.
        findViewById<BugFixedViewPager>(R.id.viewPager).adapter = object : PagerAdapter() {
            override fun isViewFromObject(p0: View, p1: Any): Boolean {
                return p0 == p1
            }

            override fun getCount(): Int {
                return pages.size
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = pages[position] as View
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
                container.removeView(any as View)
            }

            override fun getPageTitle(position: Int): CharSequence {
                return pages[position].getTitle()
            }

            // Returning POSITION_NONE makes notifyDataSetChanged in setPages drop and re-create
            // every page, because setPages replaces the whole list.
            override fun getItemPosition(`object`: Any): Int {
                return POSITION_NONE
            }
        }
        // The pager's tag stores the index of the page shown last. On each selection the old page
        // is told it is hidden, the new one that it is shown, and then the tag is updated.
        // getOrNull covers an old index that no longer exists after the list shrinks.
        findViewById<BugFixedViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pages.getOrNull(findViewById<BugFixedViewPager>(R.id.viewPager).tag as Int)?.onShowingChanged(false)
                pages[position].onShowingChanged(true)
                findViewById<BugFixedViewPager>(R.id.viewPager).tag = position
            }
        })
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById(R.id.viewPager))
        // Inside AVChatActivity its own recharge dialog is used. From any other activity the cast
        // throws, and the catch opens RechargeDialog directly.
        findViewById<TextView>(R.id.rechargeButton).onClick {
            try {
                (activity as AVChatActivity).showRechargeDialog(null)
            } catch (e: Exception) {
                RechargeDialog.show(activity)
            }
        }
        // When the switch is on and a text page exists, the pager holds only that page; otherwise
        // it holds the regular gift pages. Turning the switch off also hides the input, clears it,
        // sets the height back to 300 dp, tells the callback nothing is selected and hides the
        // keyboard.
        findViewById<CheckBox>(R.id.textGiftSwitch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                if(isChecked && textGiftListView!=null){
                    setPages(textGiftListView!!)
                }else {
                    setPages(*giftPages.toTypedArray())
                }
                if (!isChecked) {
                    // 关闭文字礼物输入并隐藏键盘
                    findViewById<ConstraintLayout>(R.id.textGiftInputLayout).visibility = View.GONE
                    clearText()
                    findViewById<ConstraintLayout>(R.id.giftDialogRootView).layoutParams.height = ScreenUtil.dp2px(300)
                    textGiftSelectCallback?.invoke(null, "")

                    val imm = findViewById<EditText>(R.id.textGiftInputEdit).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.textGiftInputEdit).windowToken, 0)

                }
            }
        })
        // Waits 200 ms, then makes the field focusable, focuses it and asks the input method to
        // show the keyboard.
        findViewById<View>(R.id.textGiftInputEditClick).onClick {
            findViewById<EditText>(R.id.textGiftInputEdit).postDelayed({
                findViewById<EditText>(R.id.textGiftInputEdit).let {
                    it.isFocusable = true
                    it.isFocusableInTouchMode = true
                    it.requestFocus()
                    val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(findViewById(R.id.textGiftInputEdit), 0)
                }
            }, 200)
        }

        // Tapping the selected text-gift image only hides the keyboard.
        findViewById<ImageView>(R.id.textGiftImage).onClick {
            val imm = findViewById<EditText>(R.id.textGiftInputEdit).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.textGiftInputEdit).windowToken, 0)
        }

        findViewById<EditText>(R.id.textGiftInputEdit).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The icon shows whether the field holds any text. Whitespace counts as text here,
            // although the send check below trims it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null || s.isEmpty()) {
                    findViewById<ImageView>(R.id.moreOrSendButton).setImageResource(R.drawable.no_fs_icon)
                } else {
                    findViewById<ImageView>(R.id.moreOrSendButton).setImageResource(R.drawable.sl_fs)
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        // Sends only when the trimmed text is non-empty, a text page exists and a text gift is
        // chosen; for example, "  " sends nothing. The field is not cleared here; callers can use
        // clearText.
        findViewById<ImageView>(R.id.moreOrSendButton).onClick {
            val text = findViewById<EditText>(R.id.textGiftInputEdit).text.toString()
            if (text.trim().length > 0 && textGiftListView != null && textGift != null) {
                // 发送文字礼物
                textGiftSelectCallback!!.invoke(textGift!!, findViewById<EditText>(R.id.textGiftInputEdit).text.toString().trim())

            }
        }
    }

    // 在任意一页动态调用
    fun noCoins() {
        // Stops any ongoing send on every current page, then fetches the balance again.
        for (page in pages) {
            page.forceStopSend()
        }
        updateCoinsFromServer()
    }

    // 记录提示弹窗，并按其是否存在决定点击外部是否关闭对话框
    fun setPopup(popupWindow: PopupWindow?) {
        this.popupWindow = popupWindow

        // Whether a tap outside closes the dialog is decided 100 ms later, from the popup field at
        // that moment, so a change made inside the delay wins.
        findViewById<ConstraintLayout>(R.id.giftDialogRootView).postDelayed({
            this.setCanceledOnTouchOutside(this.popupWindow == null)
        }, 100)
    }

    // 按下时关闭正在显示的提示弹窗
    private var popupWindow: PopupWindow? = null

    /**
     * Any touch-down closes a showing popup and clears the field. The event is still dispatched
     * normally, and the cancel-on-outside setting is left as setPopup set it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            if (popupWindow != null && popupWindow!!.isShowing()) {
                popupWindow!!.dismiss()
                popupWindow = null
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    fun getTips(): ImageView {
        return findViewById<ImageView>(R.id.textGiftTips)
    }

    override fun show() {
        // A plain show() opens the regular gift pages.
        show(false)
    }

    fun show(isTextGift: Boolean) {
        // The checkbox listener fires only when the value actually changes, so if the switch is
        // already in this state the pages are not reset.
        findViewById<CheckBox>(R.id.textGiftSwitch).isChecked = isTextGift
        findViewById<ConstraintLayout>(R.id.textGiftInputLayout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.giftDialogRootView).layoutParams.height = ScreenUtil.dp2px(300)

        updateCoinsFromServer() // 更新金币数
        super.show()
        PressEffectUtil.addPressEffect(findViewById<TextView>(R.id.rechargeButton),
                findViewById<ImageView>(R.id.textGiftImage),
                findViewById<ImageView>(R.id.moreOrSendButton))

        // Indexes pages by the pager's current item, so at least one page must be set before
        // showing.
        pages[findViewById<BugFixedViewPager>(R.id.viewPager).currentItem].onShowingChanged(true)
        // Registered here and unregistered in dismiss(); the two calls must stay paired.
        LocalBroadcastManager.getInstance(context).registerReceiver(refreshCoinsReceiver, refreshCoinsIntentFilter)
    }

    /**
     * Also reached from sendGift when a non-combo gift is sent. Every page is told the dialog
     * closed before the window goes away.
     */
    override fun dismiss() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(refreshCoinsReceiver)
        val imm = findViewById<EditText>(R.id.textGiftInputEdit).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.textGiftInputEdit).windowToken, 0)

        PressEffectUtil.removePressEffect(findViewById<TextView>(R.id.rechargeButton),
                findViewById<ImageView>(R.id.textGiftImage),
                findViewById<ImageView>(R.id.moreOrSendButton))
        for (page in pages) {
            page.onGiftDialogDismissed()
        }
        super.dismiss()
    }

    private val refreshCoinsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The broadcast must carry a "coins" string extra; without it, !! throws.
            updateCoins(intent.getStringExtra("coins")!!)
        }
    }
    private val refreshCoinsIntentFilter = IntentFilter("com.solrorel.vshow.action.refreshCoins")

    init {
        // The window is styled first, then the content is set; initView needs that content to find
        // its views.
        setWindowAttributes(DialogStyle.STYLE_BOTTOM_DIALOG)
        window!!.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        window!!.setDimAmount(0f)
        setContentView(R.layout.dialog_gift)
        initView()
    }

    private fun updateCoinsFromServer() {
        // Asks "user/info" for the coins field only. The view is updated only on NO_ERROR, so any
        // other result leaves the old balance shown.
        post(this@GiftDialog, "user/info")
                .addParam("infos", Apis.getApiUserInfo("coins"))
                .start(User::class.java) {
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                        updateCoins(it.coins)
                    }
                }
    }

    fun updateCoins(coins: String) {
        // Also called by refreshCoinsReceiver with the balance from the broadcast; the string is
        // shown after OtherUtil.format3Num.
        findViewById<TextView>(R.id.coinsView).text = "${OtherUtil.format3Num(coins)}"
    }

    /**
     * It is private and never reassigned, so every send reports SEND_NUMBER, which is 1.
     */
    private var currentSendNumber = SEND_NUMBER // 当前发送数量

    fun refreshData() {
        for (page in pages) {
            page.refreshData()
        }
    }

    /**
     * Replaces the list and rebuilds the pager, jumps to page 0 and records 0 in the tag. It then
     * attaches each page to this dialog, the pager and onSendListener, and marks the first page as
     * shown, if there is one.
     */
    private fun setPages(vararg pages: IGiftListView) {
        this.pages.clear()
        this.pages.addAll(pages)
        findViewById<BugFixedViewPager>(R.id.viewPager).adapter!!.notifyDataSetChanged()
        findViewById<BugFixedViewPager>(R.id.viewPager).setCurrentItem(0, false)
        findViewById<BugFixedViewPager>(R.id.viewPager).tag = findViewById<BugFixedViewPager>(R.id.viewPager).currentItem
        for (view in this.pages) {
            view.attached(this, findViewById<BugFixedViewPager>(R.id.viewPager), onSendListener)
        }

        if (this.pages.isNotEmpty()) {
            this.pages[0].onShowingChanged(true)
        }
    }

    /**
     * The dialog is created as soon as the Builder is, and build() passes the collected pages and
     * optional text page to setGiftPages.
     */
    class Builder(activity: Activity) {
        private val sendGiftDialog = GiftDialog(activity)
        private val pages = ArrayList<IGiftListView>()
        private var textGiftListView: IGiftListView? = null

        fun setOnSendGiftListener(listener: (gift: IGift, sendNumber: Int) -> Unit): Builder {
            sendGiftDialog.setOnSendGiftListener(listener)
            return this
        }

        fun addPage(giftListView: IGiftListView): Builder {
            pages.add(giftListView)
            return this
        }

        /**
         * The text page is shown only through the switch; its listener becomes
         * textGiftSelectCallback.
         */
        fun showTextGift(giftListView: IGiftListView, listener: (IGift?, String) -> Unit): Builder {
            textGiftListView = giftListView
            sendGiftDialog.setOnTextGiftCallback(listener)
            return this
        }

        fun build(): GiftDialog {
            sendGiftDialog.setGiftPages(textGiftListView, *pages.toTypedArray())
            return sendGiftDialog
        }
    }

    /**
     * Stores the regular pages and the optional text page, shows the switch area only when a text
     * page is given, and starts on the regular pages. A text page of type AbstractGiftListView
     * gets a selection callback: it stores the gift, sets the root height to the stored keyboard
     * height plus dp2px(96), reports the gift with empty text, shows the input and keyboard after
     * 200 ms, and loads the gift image.
     */
    fun setGiftPages(giftListView: IGiftListView?, vararg pages: IGiftListView) {
        this.giftPages.clear()
        this.giftPages.addAll(pages)
        this.textGiftListView = giftListView

        findViewById<LinearLayout>(R.id.textGiftLayout).visibility = if(textGiftListView == null){ View.GONE }else{ View.VISIBLE }

        setPages(*this.giftPages.toTypedArray())

        if(textGiftListView != null){
            if(textGiftListView is AbstractGiftListView) {
                (textGiftListView!! as AbstractGiftListView).singleSelectedCallback {
                    textGift = it
                    findViewById<ConstraintLayout>(R.id.giftDialogRootView).layoutParams.height =
                            PreferencesManager.keyboardHeight + ScreenUtil.dp2px(96)
                    textGiftSelectCallback?.invoke(textGift!!, "")

                    findViewById<ConstraintLayout>(R.id.textGiftInputLayout).postDelayed({
                        findViewById<ConstraintLayout>(R.id.textGiftInputLayout).visibility = View.VISIBLE
                        findViewById<EditText>(R.id.textGiftInputEdit).let {
                            it.isFocusable = true
                            it.isFocusableInTouchMode = true
                            it.requestFocus()
                            val imm = it.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imm.showSoftInput(findViewById(R.id.textGiftInputEdit), 0)
                        }
                    }, 200)
                    ImageLoader.displayImage(activity, it.filename, findViewById(R.id.textGiftImage))
                }
            }
        }
    }

    companion object {
        /**
         * The count reported with each send.
         */
        private const val SEND_NUMBER = 1
    }
}
