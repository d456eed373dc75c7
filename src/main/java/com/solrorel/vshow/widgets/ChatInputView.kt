/*
 * A chat input bar that inflates its own layout and switches the area under the text field between
 * the soft keyboard, an emoji and emotion pager panel, and a hold-to-record voice panel. It
 * measures the keyboard height from layout changes of the activity's decor view and saves it in
 * preferences. It sizes each panel, and the bottom margin of moreLayout, to that height, so
 * switching panels keeps the input row in place. The constructor's init block inflates the views
 * and loads emojis from an asset. onAttachedToWindow finds the activity and registers the layout
 * listener, and onDetachedFromWindow removes it. Send, keyboard, voice and emotion events reach
 * the host only through the listeners it sets.
 */
package com.solrorel.vshow.widgets

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.solrorel.vshow.R
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.model.EmotionList
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.util.ColorTintUtil
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONException
import org.json.JSONObject

/**
 * Kotlin runs property initializers and init blocks in textual order, and the init block sits at
 * the end of the class. So the adapters, the click listener and the counter runnable already exist
 * when initView and initData run. Any new property that init uses must be declared above it.
 */
class ChatInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Receives keyboard show, hide and height events and sent messages. While it is null, those
     * events are dropped.
     */
    private var onActionListener: OnActionListener? = null

    private var onInputListener: OnInputListener? = null
    private var onVoiceListener: OnVoiceListener? = null
    private var onEmotionListener: ((EmotionList.EmotionData.Emotion) -> Unit)? = null
    /**
     * Limit of one voice recording, in seconds. counter ends the recording when it is reached and
     * also scales the progress value by it.
     */
    private val maxLength = 60

    /**
     * Keeps "keyboard_height" across instances, so the panels get a real height before the
     * keyboard has been measured in this session.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("chat_input_config", Context.MODE_PRIVATE)
    /**
     * Set in onAttachedToWindow. onDetachedFromWindow reads it, so it relies on attach having run
     * first.
     */
    private lateinit var activity: Activity
    /**
     * Real display height on API 21 and up. It is only used on the first layout, to tell whether
     * the navigation bar is showing.
     */
    private var screenHeight = 0
    /**
     * Read once at construction. A change of exactly this many pixels in the visible bottom is
     * treated as the navigation bar toggling, not the keyboard.
     */
    private val navigationBarHeight = ScreenUtil.navigationBarHeight
    private var navigationBarShowing = false
    /**
     * Visible frame bottom from the previous layout pass. Zero marks that no layout has been seen
     * yet.
     */
    private var prevBottom = 0
    // Height the keyboard has opened since it was last closed, summed from the bottom changes.
    private var openHeight = 0
    /**
     * Reused on every layout pass, so no new Rect is allocated.
     */
    private val rect = Rect()
    private val imm =
        context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    /**
     * Filled once by initData from the asset and then only read by EmojiAdapter.
     */
    private val emojiList = arrayListOf<String>()
    /**
     * Replaced as a whole by setEmotionData. EmotionAdapter reads this field on every bind.
     */
    private var emotionList = arrayListOf<EmotionList.EmotionData.Emotion>()
    private val emojiAdapter = EmojiAdapter()
    private val emotionAdapter = EmotionAdapter()
    private lateinit var emojiListView: RecyclerView
    private lateinit var emotionListView: RecyclerView

    /**
     * Guards cancelVoice and endVoice, so a stray UP or CANCEL does nothing unless startVoice
     * actually began a recording.
     */
    private var recording = false
    private var startTime = 0L
    /**
     * Written by selectedBG. counter reads it to pick the release-to-cancel or hold label.
     */
    private var canCancel = false
    /**
     * Set by showDialog. It sends the next hideKeyboard call down its panel-closing branches even
     * when no panel is visible.
     */
    private var showDialog = false

    private val inputLayout: View
    val inputEdit: EditText
    val giftButton: TextView
    val photoButton: TextView
    val emojiButton: TextView
    private val emotionLayout: ConstraintLayout
    private val moreLayout: ConstraintLayout

    private val AvChatButton: TextView
    val giftSwitch: CheckBox
    val giftPic: ImageView

    private val sendOrMoreButton: ImageView

    private val emotionImgGray: Drawable

    private val emotionImg: Drawable
    /**
     * Last measured keyboard height. It is loaded from preferences in init and used to size the
     * panels and moreLayout's margin.
     */
    private var keyboardHeight = 0

    /**
     * Registered on the decor view, so any change of the window's visible area, including the
     * keyboard opening or closing, reaches onLayoutChanged.
     */
    private val onLayoutChangeListener = object : OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            onLayoutChanged(v)
        }
    }

    /**
     * The tag holds the emoji string that EmojiAdapter sets in onBindViewHolder.
     */
    private val onEmojiItemClickListener = OnClickListener {
        onEmojiClick(
            it.tag as String
        )
    }

    /**
     * Replaces the current selection with the emoji. With a plain cursor, start equals end, so the
     * emoji is inserted at the cursor.
     */
    private fun onEmojiClick(emotion: String): Editable {
        return inputEdit.text.replace(
            inputEdit.selectionStart,
            inputEdit.selectionEnd,
            emotion
        )
    }

    /**
     * The activity is resolved first because the steps that follow need its window and display.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        activity = findActivity()
        screenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val point = Point()
            activity.windowManager.defaultDisplay.getRealSize(point)
            point.y
        } else {
            resources.displayMetrics.heightPixels
        }
        // Changes the soft input mode of the whole host activity window, not only this view.
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        activity.window.decorView.addOnLayoutChangeListener(onLayoutChangeListener)
        // The same seven views get their press effect removed in onDetachedFromWindow.
        val viewList = arrayOf(
            AvChatButton,
            sendOrMoreButton,
            giftButton,
            photoButton,
            emojiButton,
            giftPic,
            findViewById<ImageView>(R.id.chatVoiceView)
        )
        PressEffectUtil.addPressEffect(*viewList)
    }

    override fun onDetachedFromWindow() {
        // A recording in progress is cancelled before detaching. This removes the counter callback
        // and sends cancelSendVoice to the listener.
        if (recording) {
            cancelVoice()
        }
        super.onDetachedFromWindow()
        activity.window.decorView.removeOnLayoutChangeListener(onLayoutChangeListener)
        val viewList = arrayOf(
            AvChatButton,
            sendOrMoreButton,
            giftButton,
            photoButton,
            emojiButton,
            giftPic,
            findViewById<ImageView>(R.id.chatVoiceView)
        )
        PressEffectUtil.removePressEffect(*viewList)
    }

    fun setOnActionListener(onActionListener: OnActionListener) {
        this.onActionListener = onActionListener
    }

    fun setOnInputListener(onInputListener: OnInputListener) {
        this.onInputListener = onInputListener
    }

    fun setOnVoiceListener(onVoiceListener: OnVoiceListener) {
        this.onVoiceListener = onVoiceListener
    }

    fun setOnEmotionListener(onEmotionListener: (EmotionList.EmotionData.Emotion) -> Unit) {
        this.onEmotionListener = onEmotionListener
    }

    /**
     * Opens the emoji panel at the last keyboard height and sets the same bottom margin, then
     * hides the IME. The panel takes the keyboard's place and the input row does not jump. Focus
     * is kept on the field, so the cursor stays where emojis are inserted.
     */
    fun showEmotionKeyboard() {
        setMoreLayoutBottomMargin(keyboardHeight)
        setEmotionListViewHeight(keyboardHeight)
        emotionLayout.visibility = View.VISIBLE
        emojiButton.setCompoundDrawables(emotionImg, null, null, null)
        setVoiceViewHeight(0)
        findViewById<ConstraintLayout>(R.id.voiceLayout).visibility = View.GONE
        findViewById<ImageView>(R.id.chatVoiceView).setImageResource(R.drawable.voice_icon)
        inputEdit.requestFocus()
        imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)
        if (onActionListener != null) {
            onActionListener!!.onKeyboardShow(keyboardHeight)
        }
    }

    /**
     * Works like showEmotionKeyboard, but opens the voice panel and hides the emoji panel.
     */
    fun showVoiceKeyboard() {
        setMoreLayoutBottomMargin(keyboardHeight)
        setVoiceViewHeight(keyboardHeight)
        findViewById<ConstraintLayout>(R.id.voiceLayout).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.chatVoiceView).setImageResource(R.drawable.voice_press_icon)
        setEmotionListViewHeight(0)
        emotionLayout.visibility = View.GONE
        emojiButton.setCompoundDrawables(emotionImgGray, null, null, null)
        inputEdit.requestFocus()
        imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)
        if (onActionListener != null) {
            onActionListener!!.onKeyboardShow(keyboardHeight)
        }
    }

    @SuppressLint("SetTextI18n")
    fun showSoftInputKeyboard() {
        setMoreLayoutBottomMargin(keyboardHeight)
        if (emotionLayout.visibility == View.VISIBLE) {
            setEmotionListViewHeight(keyboardHeight)
            emotionLayout.visibility = View.GONE
            emojiButton.setCompoundDrawables(emotionImgGray, null, null, null)
        }
        if (findViewById<ConstraintLayout>(R.id.voiceLayout).visibility == View.VISIBLE) {
            setVoiceViewHeight(keyboardHeight)
            findViewById<ConstraintLayout>(R.id.voiceLayout).visibility = View.GONE
            findViewById<ImageView>(R.id.chatVoiceView).setImageResource(R.drawable.voice_icon)
        }
        inputEdit.requestFocus()
        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED)

        if (onActionListener != null) {
            onActionListener!!.onKeyboardShow(keyboardHeight)
        }
    }

    /**
     * Makes the next hideKeyboard call report onKeyboardHide and reset the margin, even if no
     * panel is visible.
     */
    fun showDialog() {
        showDialog = true
    }

    /**
     * The emoji block and the voice block are checked one after the other. An open panel is closed
     * at once with margin 0 and onKeyboardHide. Otherwise only the IME is hidden, and
     * onKeyBoardHeightChanged resets the margin when the layout shrinks. With showDialog set and
     * no panel open, the first block clears the flag, so the second block takes its IME branch and
     * onKeyboardHide fires once.
     */
    fun hideKeyboard() {
        if (emotionLayout.visibility == View.VISIBLE || showDialog) {
            showDialog = false
            emotionLayout.visibility = View.GONE
            emojiButton.setCompoundDrawables(emotionImgGray, null, null, null)
            setMoreLayoutBottomMargin(0)
            inputEdit.clearFocus()
            if (onActionListener != null) {
                onActionListener!!.onKeyboardHide(keyboardHeight)
            }
        } else {
            emotionLayout.visibility = View.GONE
            emojiButton.setCompoundDrawables(emotionImgGray, null, null, null)
            inputEdit.requestFocus()
            imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)
        }
        if (findViewById<ConstraintLayout>(R.id.voiceLayout).visibility == View.VISIBLE || showDialog) {
            showDialog = false
            findViewById<ConstraintLayout>(R.id.voiceLayout).visibility = View.GONE
            findViewById<ImageView>(R.id.chatVoiceView).setImageResource(R.drawable.voice_icon)
            setMoreLayoutBottomMargin(0)
            inputEdit.clearFocus()
            if (onActionListener != null) {
                onActionListener!!.onKeyboardHide(keyboardHeight)
            }
        } else {
            findViewById<ConstraintLayout>(R.id.voiceLayout).visibility = View.GONE
            findViewById<ImageView>(R.id.chatVoiceView).setImageResource(R.drawable.voice_icon)
            inputEdit.requestFocus()
            imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)
        }
    }

    fun getVoiceButton(): ImageView {
        return findViewById<View>(R.id.chatVoiceView) as ImageView
    }

    fun getAVChatButton(): TextView {
        return AvChatButton
    }

    /**
     * An empty field shows one icon and any text shows the other. It is called from the text
     * watcher and once from init.
     */
    private fun updateMoreButtonStatus() {
        val text = inputEdit.text
        if (text.length == 0) {
            sendOrMoreButton.setImageResource(R.drawable.no_fs_icon)
        } else {
            sendOrMoreButton.setImageResource(R.drawable.sl_fs)
        }
    }

    /**
     * layoutParams is assigned only when the height differs. Each assignment requests a layout,
     * and this runs from inside the layout listener path.
     */
    private fun setEmotionListViewHeight(height: Int) {
        val layoutParams = emotionLayout.layoutParams
        if (layoutParams.height != height) {
            layoutParams.height = height
            emotionLayout.layoutParams = layoutParams
        }
    }

    private fun setVoiceViewHeight(height: Int) {
        val layoutParams = findViewById<ConstraintLayout>(R.id.voiceLayout).layoutParams
        if (layoutParams.height != height) {
            layoutParams.height = height
            findViewById<ConstraintLayout>(R.id.voiceLayout).layoutParams = layoutParams
        }
    }

    /**
     * The bottom margin lifts moreLayout above the keyboard or the open panel. Zero puts it back
     * at the bottom.
     */
    fun setMoreLayoutBottomMargin(margin: Int) {
        val layoutParams =
            moreLayout.layoutParams as LayoutParams
        if (layoutParams.bottomMargin != margin) {
            layoutParams.bottomMargin = margin
            moreLayout.layoutParams = layoutParams
        }
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity. The view must be created from an
     * Activity or a wrapper of one, or the cast fails.
     */
    private fun findActivity(): Activity {
        var context = context
        while (context !is Activity) {
            context = (context as ContextWrapper).baseContext
        }
        return context
    }

    // Tells navigation bar toggles apart from soft keyboard height changes
    private fun onLayoutChanged(v: View) {
        // rect.bottom is the bottom of the window's visible area, which moves up when the keyboard
        // opens.
        v.getWindowVisibleDisplayFrame(rect)
        // On the first pass, a bottom equal to screen height minus bar height means the bar is
        // showing. For example, 2340 minus 126 gives 2214.
        if (prevBottom == 0) {
            navigationBarShowing = screenHeight - navigationBarHeight == rect.bottom
        } else if (prevBottom - rect.bottom == navigationBarHeight && !navigationBarShowing) {
            navigationBarShowing = true
        } else if (prevBottom - rect.bottom == -navigationBarHeight && navigationBarShowing) {
            navigationBarShowing = false
        } else {
            // Positive when the visible bottom moved up, negative when it moved down. Opening:
            // 2214 to 1400 gives 814, so openHeight is 814 and 814 is reported. Closing: 1400 to
            // 2214 gives -814, openHeight clamps to 0, and -814 is reported as the closing case.
            val height = prevBottom - rect.bottom
            if (height != 0) {
                openHeight = (openHeight + height).coerceAtLeast(0)
                onKeyBoardHeightChanged(if (openHeight > 0) openHeight else height)
            }
        }
        // Updated on every pass, including bar toggles, so the next delta is measured from the
        // current frame.
        prevBottom = rect.bottom
    }

    /**
     * A positive value is an open keyboard height and resizes whichever panel is visible. A zero
     * or negative value collapses the bar only when neither panel is open. While switching from
     * the IME to a panel, the keyboard closes but the panel must keep the margin.
     */
    private fun onKeyBoardHeightChanged(keyboardHeight: Int) {
        if (keyboardHeight > 0) {
            if (emotionLayout.visibility == View.VISIBLE) {
                setEmotionListViewHeight(keyboardHeight)
            }
            if (findViewById<ConstraintLayout>(R.id.voiceLayout).visibility == View.VISIBLE) {
                setVoiceViewHeight(keyboardHeight)
            }
            setMoreLayoutBottomMargin(keyboardHeight)
            // Only a new height is saved and reported. init reads the saved value back in the next
            // instance.
            if (keyboardHeight != this.keyboardHeight) {
                this.keyboardHeight = keyboardHeight
                preferences.edit().putInt("keyboard_height", keyboardHeight).apply()
                if (onActionListener != null) {
                    onActionListener!!.onKeyboardHeightChanged(keyboardHeight)
                }
            }
        } else if (emotionLayout.visibility == View.GONE && findViewById<ConstraintLayout>(R.id.voiceLayout).visibility == View.GONE) {
            setMoreLayoutBottomMargin(0)
            if (onActionListener != null) {
                onActionListener!!.onKeyboardHide(keyboardHeight)
            }
            inputEdit.clearFocus()
        }
    }

    /**
     * Reads the whole asset into one string and expects a JSON object whose "emoji_list" array
     * holds the emoji strings. If the array is missing, the list stays empty. A missing or
     * malformed asset throws out of init and fails construction.
     */
    @Throws(IOException::class, JSONException::class)
    private fun initData() {
        val sb = StringBuilder()
        val `is` = context.assets.open("emoji_list.json")
        // use closes the reader and the asset stream under it. readLine drops line breaks, which
        // JSON does not need.
        BufferedReader(InputStreamReader(`is`)).use { br ->
            var read: String?
            while (br.readLine().also { read = it } != null) {
                sb.append(read)
            }
        }
        val jsonStr = sb.toString()
        val jsonObject = JSONObject(jsonStr)
        val emojiArray = jsonObject.optJSONArray("emoji_list")
        if (emojiArray != null) {
            val length = emojiArray.length()
            for (i in 0 until length) {
                emojiList.add(emojiArray.optString(i, ""))
            }
        }
    }

    /**
     * Keeps the caller's list as the new source. notifyDataSetChanged rebinds every cell from it.
     */
    fun setEmotionData(emotionList: ArrayList<EmotionList.EmotionData.Emotion>) {
        this.emotionList = emotionList
        emotionAdapter.notifyDataSetChanged()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initView() {
        emotionListView = initRecyclerView()
        // Emotions use a 5-column grid and emojis a 7-column grid.
        emotionListView.layoutManager = GridLayoutManager(context, 5)
        emotionListView.adapter = emotionAdapter
        emojiListView = initRecyclerView()
        emojiListView.layoutManager = GridLayoutManager(context, 7)
        emojiListView.adapter = emojiAdapter
        // Two fixed pages: 0 is the emoji grid and 1 the emotion grid. The same RecyclerView
        // instances are added and removed each time, so isViewFromObject can compare them by
        // equality.
        val pagerAdapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view: View = if (position == 0) emojiListView else emotionListView
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun getCount(): Int = 2
        }
        findViewById<BugFixedViewPager>(R.id.emojiViewPager).adapter = pagerAdapter
        findViewById<BugFixedViewPager>(R.id.emojiViewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The selected tab gets the rounded background and the other tab gets the window
            // background color.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        findViewById<ImageView>(R.id.emojiTab).background =
                            ContextCompat.getDrawable(context, R.drawable.bg_solid_222_radius_50)
                        findViewById<ImageView>(R.id.emotionTab).setBackgroundColor(
                            ContextCompat.getColor(context, R.color.windowBackgroundColor)
                        )
                    }
                    1 -> {
                        findViewById<ImageView>(R.id.emojiTab).setBackgroundColor(
                            ContextCompat.getColor(context, R.color.windowBackgroundColor)
                        )
                        findViewById<ImageView>(R.id.emotionTab).background =
                            ContextCompat.getDrawable(context, R.drawable.bg_solid_222_radius_50)
                    }
                }

            }
        })
        // Tapping a tab only changes the page. The page listener above then updates the tab
        // highlight.
        findViewById<ImageView>(R.id.emojiTab).onClick {
            findViewById<BugFixedViewPager>(R.id.emojiViewPager).currentItem = 0
        }
        findViewById<ImageView>(R.id.emotionTab).onClick {
            findViewById<BugFixedViewPager>(R.id.emojiViewPager).currentItem = 1
        }

        // Tapping the field brings the IME back from either panel.
        inputEdit.setOnClickListener { showSoftInputKeyboard() }
        inputEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The send icon is updated before the host sees the change.
                updateMoreButtonStatus()
                if (onInputListener != null) {
                    onInputListener!!.onTextChanged(s, start, before, count)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Editor action id 4 sends the text and clears the field, and returning true consumes it.
        // Any other action returns false and is handled by default.
        inputEdit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == 4) {
                if (onActionListener != null) {
                    onActionListener?.onMessageSend(inputEdit.text.toString())
                }
                inputEdit.setText("")
                return@setOnEditorActionListener true
            }
            false
        }
        // Sends only non-empty text. Clearing the field fires the text watcher, which switches the
        // icon back.
        sendOrMoreButton.setOnClickListener {
            if (inputEdit.text.isNotEmpty()) {
                if (onActionListener != null) {
                    onActionListener?.onMessageSend(inputEdit.text.toString())
                }
                inputEdit.setText("")
            }
        }
        // Hold to record: DOWN starts a recording, cancelling any that is still open. MOVE updates
        // the cancel styling, and UP either ends or cancels depending on finger position.
        // Returning true for every event keeps the later MOVE and UP events coming to this panel.
        findViewById<ConstraintLayout>(R.id.voicePanelLayout).setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (recording) {
                        cancelVoice()
                    }
                    startVoice()
                }
                MotionEvent.ACTION_MOVE -> {
                    selectedBG(isCancelled(view, motionEvent))
                }
                MotionEvent.ACTION_CANCEL -> if (recording) {
                    cancelVoice()
                }
                MotionEvent.ACTION_UP -> if (recording) {
                    if (isCancelled(view, motionEvent)) {
                        cancelVoice()
                    } else {
                        // The duration is truncated to whole seconds. Release after 2.9 s gives 2,
                        // and endVoice reports 2000 ms.
                        endVoice(((System.currentTimeMillis() - startTime) / 1000).toInt())
                    }
                }
            }
            true
        }
    }

    /**
     * Full width and content height. Vertical scrollbars are hidden and overscroll shows only when
     * the grid can scroll.
     */
    private fun initRecyclerView(): RecyclerView {
        val recyclerView = RecyclerView(context)
        recyclerView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        recyclerView.overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
        recyclerView.isVerticalScrollBarEnabled = false
        return recyclerView
    }

    @SuppressLint("SetTextI18n", "NewApi", "ResourceType")
    private fun startVoice() {
        // While a call is not idle the recording is refused with a toast. recording stays false,
        // so the matching UP is ignored.
        if (!AVChatStatusManager.isIdle) {
            ToastUtils.showToast(R.string.call_err_hint2)
            return
        }
        // recording is set before the listener is told, and startTime is taken after it.
        recording = true
        panelDown(true)
        selectedBG(false)
        if (onVoiceListener != null) {
            onVoiceListener?.startSendVoice()
        }
        startTime = System.currentTimeMillis()

        findViewById<View>(R.id.voiceStartView).visibility = VISIBLE
        findViewById<CircularProgressView>(R.id.voiceProgress).visibility = VISIBLE
        findViewById<TextView>(R.id.voiceTime).text = context.getString(R.string.voice_cancel) + " 0″"
        findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(0f, 0L)

        ImageLoader.displayAnimatedWebp(
            context,
            R.drawable.sy_left_1_2s,
            findViewById<ImageView>(R.id.voiceAnimationLeft)
        )
        ImageLoader.displayAnimatedWebp(
            context,
            R.drawable.sy_left_1_2s,
            findViewById<ImageView>(R.id.voiceAnimationRight)
        )
        // Starts the counter loop that refreshes the label and progress.
        handler.post(counter)
    }

    @SuppressLint("SetTextI18n")
    private fun cancelVoice() {
        recording = false
        panelDown(false)
        selectedBG(false)
        handler.removeCallbacks(counter)
        if (onVoiceListener != null) {
            onVoiceListener?.cancelSendVoice()
        }

        findViewById<View>(R.id.voiceStartView).visibility = GONE
        findViewById<CircularProgressView>(R.id.voiceProgress).visibility = GONE
        findViewById<TextView>(R.id.voiceTime).text = context.getString(R.string.voice_hint)
        findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(0f, 0L)

        ImageLoader.displayImage(context,
            R.drawable.grey_left,
            findViewById<ImageView>(R.id.voiceAnimationLeft))
        ImageLoader.displayImage(context,
            R.drawable.grey_left,
            findViewById<ImageView>(R.id.voiceAnimationRight))
    }

    /**
     * Receives the length in seconds. The listener gets it converted to milliseconds.
     */
    private fun endVoice(voiceTimeLength: Int) {
        recording = false
        panelDown(false)
        selectedBG(false)
        handler.removeCallbacks(counter)
        if (onVoiceListener != null) {
            onVoiceListener?.endSendVoice(voiceTimeLength * 1000L)
        }
        findViewById<View>(R.id.voiceStartView).visibility = GONE
        findViewById<CircularProgressView>(R.id.voiceProgress).visibility = GONE
        // The reset is delayed 100 ms because, when counter itself calls endVoice at the limit,
        // counter then writes the time label once more. The delayed post overwrites that text.
        findViewById<TextView>(R.id.voiceTime).postDelayed({ findViewById<TextView>(R.id.voiceTime).text = context.getString(R.string.voice_hint)},100)
        findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(0f, 0L)
        ImageLoader.displayImage(context,
            R.drawable.grey_left,
            findViewById<ImageView>(R.id.voiceAnimationLeft))
        ImageLoader.displayImage(context,
            R.drawable.grey_left,
            findViewById<ImageView>(R.id.voiceAnimationRight))
    }

    @SuppressLint("SetTextI18n", "ResourceType")
    private fun selectedBG(cancel: Boolean) {
        canCancel = cancel
        if (cancel) {
            findViewById<ConstraintLayout>(R.id.voicePanelLayout).backgroundTintList = ColorTintUtil.getColorTintFromColor(0x26FF2C55)
            findViewById<View>(R.id.voiceBgView).backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFFFF2C55.toInt())
            findViewById<CircularProgressView>(R.id.voiceProgress).setProgColor(R.color.progColor)
            findViewById<TextView>(R.id.voiceTime).setTextColor(ColorTintUtil.getColorTintFromColor(0xFFFF2C55.toInt()))
        } else {
            findViewById<ConstraintLayout>(R.id.voicePanelLayout).backgroundTintList = ColorTintUtil.getColorTintFromColor(0x267563E9)
            findViewById<View>(R.id.voiceBgView).backgroundTintList = ColorTintUtil.getColorTintFromColor(0xFF7563E9.toInt())
            findViewById<CircularProgressView>(R.id.voiceProgress).setProgColor(R.color.colorAccent)
            findViewById<TextView>(R.id.voiceTime).setTextColor(ColorTintUtil.getColorTintFromColor(0xFFFFFFFF.toInt()))
        }

    }

    @SuppressLint("SetTextI18n", "ResourceType")
    private fun panelDown(down: Boolean) {
        if (down) {
            findViewById<TextView>(R.id.voiceHint).text = context.getString(R.string.voice_cancel)
        } else {
            findViewById<TextView>(R.id.voiceHint).text = context.getString(R.string.voice_hint)
        }
    }

    // The touch counts as cancelled once it moves more than 40px above the panel
    private fun isCancelled(view: View, event: MotionEvent): Boolean {
        // Compares the finger's raw screen Y with the panel's top edge on screen.
        val screen = IntArray(2)
        view.getLocationOnScreen(screen)
        return event.rawY < screen[1] - 40

    }

    // Updates the recording time and progress every 100ms, stopping at maxLength seconds
    private val counter = object : Runnable {
        @SuppressLint("StringFormatMatches", "StringFormatInvalid")
        override fun run() {
            // The runnable reposts itself first. If endVoice runs in this pass, its
            // removeCallbacks drops that new post and the loop stops.
            handler.postDelayed(this, 100L)
            val time = System.currentTimeMillis() - startTime
            val sec = time / 1000
            // At 60 seconds, sec is 60 and the recording ends with the full limit as its length.
            if (sec >= maxLength) {
                endVoice(maxLength)
            }
            findViewById<TextView>(R.id.voiceTime).text = context.getString(if (canCancel) R.string.voice_cancel_up else R.string.voice_cancel) + " $sec″"
            // Elapsed milliseconds divided by maxLength and by 10 runs from 0 to 100 over the
            // limit. At 30000 ms, 30000 / 60 / 10 = 50.
            findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(time.toFloat() / maxLength / 10, 0L)
        }
    }

    /**
     * Host callbacks for keyboard or panel height changes and for the text to send.
     */
    interface OnActionListener {
        fun onKeyboardShow(keyboardHeight: Int)
        fun onKeyboardHeightChanged(keyboardHeight: Int)
        fun onKeyboardHide(keyboardHeight: Int)
        fun onMessageSend(message: String)
    }

    /**
     * Called as startSendVoice followed by either cancelSendVoice or endSendVoice. The length
     * passed to endSendVoice is in milliseconds.
     */
    interface OnVoiceListener {
        fun startSendVoice()
        fun cancelSendVoice()
        fun endSendVoice(voiceLength: Long)
    }

    /**
     * Forwards the EditText's onTextChanged arguments unchanged.
     */
    interface OnInputListener {
        fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
    }

    /**
     * Every emoji cell shares the view's one click listener, which reads the emoji from the cell's
     * tag.
     */
    private inner class EmojiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emotionView: TextView = itemView.findViewById(R.id.emotionView)

        init {
            emotionView.setOnClickListener(onEmojiItemClickListener)
        }
    }

    private inner class EmojiAdapter : RecyclerView.Adapter<EmojiViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmojiViewHolder {
            val view = inflater.inflate(R.layout.emoji_list_item, parent, false)
            return EmojiViewHolder(view)
        }

        /**
         * Text and tag both hold the emoji string. The click listener inserts the tag.
         */
        override fun onBindViewHolder(holder: EmojiViewHolder, position: Int) {
            holder.emotionView.text = emojiList[position]
            holder.emotionView.tag = emojiList[position]
        }

        override fun getItemCount(): Int {
            return emojiList.size
        }
    }

    /**
     * A click passes the Emotion that bind stored in emotionText's tag to onEmotionListener.
     * Without a listener, nothing happens.
     */
    inner class EmotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emotionImage = itemView.findViewById<ImageView>(R.id.emotionImage)
        val emotionText = itemView.findViewById<TextView>(R.id.emotionText)

        init {
            itemView.onClick {
                onEmotionListener?.let { it(emotionText.tag as EmotionList.EmotionData.Emotion) }
            }
        }
    }

    private inner class EmotionAdapter : RecyclerView.Adapter<EmotionViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmotionViewHolder {
            val view = inflater.inflate(R.layout.emotion_list_item, parent, false)
            return EmotionViewHolder(view)
        }

        override fun onBindViewHolder(holder: EmotionViewHolder, position: Int) {
            // The cover image loads through ImageLoader, and the Emotion is stored as the tag for
            // the click handler.
            ImageLoader.displayImage(context, emotionList[position].cover, holder.emotionImage)
            holder.emotionText.text = emotionList[position].name
            holder.emotionText.tag = emotionList[position]
        }

        override fun getItemCount(): Int {
            return emotionList.size
        }
    }

    /**
     * The layout is inflated before any findViewById call, and the views are looked up before
     * initData and initView use them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.widgets_chat_input_view, this, true)
        inputLayout = findViewById(R.id.inputLayout)
        inputEdit = findViewById(R.id.inputEdit)
        giftButton = findViewById(R.id.chatGift)
        photoButton = findViewById(R.id.chatPhoto)
        emojiButton = findViewById(R.id.chatEmoji)
        emotionLayout = findViewById(R.id.emojiLayout)
        moreLayout = findViewById(R.id.moreLayout)

        AvChatButton = findViewById(R.id.AVChatButton)
        giftSwitch = findViewById<CheckBox>(R.id.giftSwitch)
        giftPic = findViewById<ImageView>(R.id.giftPic)

        sendOrMoreButton = findViewById(R.id.moreOrSendButton)

        // setCompoundDrawables draws with the bounds already set, so both icons get a 20dp square
        // here.
        emotionImgGray = ContextCompat.getDrawable(context, R.drawable.icon_chat_emoji)!!
        emotionImgGray.setBounds(0,0, ScreenUtil.dp2px(20), ScreenUtil.dp2px(20))
        emotionImg = ContextCompat.getDrawable(context, R.drawable.se_bq_icon)!!
        emotionImg.setBounds(0,0, ScreenUtil.dp2px(20), ScreenUtil.dp2px(20))
        initData()
        initView()
        // 240dp is used until a keyboard has been measured and saved.
        keyboardHeight = preferences.getInt("keyboard_height", ScreenUtil.dp2px(240))
        updateMoreButtonStatus()
    }
}
