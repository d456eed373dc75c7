/*
 * Hosts a comment input bar whose soft keyboard, emoji grid and optional extra panel share the
 * same space below the text field. On each layout of the activity's decor view, the visible
 * display frame is compared with the previous one. A bottom shift equal to the navigation bar
 * height toggles the bar state, and other shifts are summed into a keyboard height. That height
 * sizes the emoji grid, the extra panel and the input area's bottom margin, is saved to
 * preferences and is reported through OnActionListener. The show methods switch which of the three
 * is visible and reuse the last known height, so the input area does not jump.
 */
package com.solrorel.vshow.widgets

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrorel.vshow.R
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * 评论输入框，支持表情输入
 */
class CommentInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The only key used is keyboard_height, so the last measured keyboard height survives restarts
     * and the panels can be sized before the keyboard opens again.
     */
    private val preferences = context.getSharedPreferences("chat_input_config", Context.MODE_PRIVATE)// 配置文件
    private val navigationBarHeight = ScreenUtil.navigationBarHeight // 底栏高度
    /**
     * Reused by every layout callback to receive the visible display frame, instead of allocating
     * one per layout pass.
     */
    private val rect = Rect() // 根布局可见区域
    private val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager // 输入法管理器


    /**
     * Set in onAttachedToWindow; reading it before the view is attached throws because it is
     * lateinit.
     */
    private lateinit var activity: Activity // 活动
    /**
     * On Lollipop and later this is the full display height including the navigation bar; it is
     * compared with the first visible frame to tell whether the bar is showing.
     */
    private var screenHeight = 0 // 屏幕高度
    private var navigationBarShowing = false // 底栏是否显示
    /**
     * Holds the last positive keyboard height seen, else the saved value, else 240dp on first use;
     * every panel and the bottom margin are sized from it.
     */
    private var keyboardHeight = 0 // 键盘高度
    /**
     * Zero means no frame has been seen yet, so the next layout callback only records the
     * navigation bar state.
     */
    private var prevBottom = 0 // 上一次键盘底部位置，用于判断键盘的高度变化和显示隐藏
    /**
     * Never negative: a close that would take it to zero or below is clamped to zero, so the next
     * open starts counting from nothing.
     */
    private var openHeight = 0 // 上次收起后键盘已打开的高度，由底部变化累加

    /**
     * Zero means no custom icon was set, and updateMoreButtonStatus falls back to the built-in
     * icons.
     */
    private var moreOrSendDefaultImg = 0
    private var moreOrSendCheckImg = 0

    private var onActionListener: OnActionListener? = null
    private var onInputListener: OnInputListener? = null
    private var onPhotoListener: OnPhotoListener? = null
    private var moreOrSendListener: OnMoreListener? = null
    private var moreView: View? = null

    // 表情初始化
    private val emotionList = ArrayList<String>() // 表情列表
    /**
     * Reads emotionList directly and is never notified of changes, so the list has to be filled
     * before the adapter is attached in initView.
     */
    private val emotionAdapter = EmotionAdapter()


    /**
     * Attached to the decor view rather than this view, so it sees every layout of the window,
     * including those caused by the keyboard opening or closing.
     */
    private val onLayoutChangeListener = object : OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            onLayoutChanged(v!!)
        }
    }

    /**
     * One listener is shared by every emoji cell; the emoji text comes from the cell's tag, set in
     * onBindViewHolder.
     */
    private val onEmotionItemClickListener = object : OnClickListener {
        override fun onClick(v: View?) {
            onEmotionClick(v!!.tag as String)
        }

    }

    private val inputLayout: View // 下方输入区域
    val inputEdit: EditText  // 输入区域
    private val fastApplaud: TextView // 快捷鼓掌
    private val fastExpression: TextView // 快捷表情

    private val emotionListView: RecyclerView // 表情列表
    private val moreLayout: FrameLayout // 其他按键区域

    // 发送或更多按键区域
    private val switchKeyBoardButton: ImageView // 切换软键盘和表情键盘
    private val sendOrMoreButton: ImageView // 发送或更多

    private val photoKeyboardButton: ImageView // 图片按钮

    // 左侧按键区域
    private val leftLayout: FrameLayout  // 左侧按钮布局

    /**
     * Replaces the current selection with the emoji, or inserts it at the cursor when start and
     * end are equal, and returns the edited text.
     */
    private  fun onEmotionClick(emotion:String):Editable{
        return  inputEdit.text.replace(inputEdit.selectionStart, inputEdit.selectionEnd, emotion)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resolved on attach so that the window and display are available.
        activity = findActivity()
        screenHeight =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Point().apply { activity.windowManager.defaultDisplay.getRealSize(this) }.y
            } else {
                resources.displayMetrics.heightPixels
            }
        // Pan mode keeps the window from being resized, so the bar positions itself with its own
        // bottom margin. The visible display frame still shrinks, which lets onLayoutChanged
        // measure the keyboard; the keyboard also starts hidden.
        activity.window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        activity.window.decorView.addOnLayoutChangeListener(onLayoutChangeListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Must pair with the add in onAttachedToWindow; otherwise the decor view keeps calling
        // back into a detached view.
        activity.window.decorView.removeOnLayoutChangeListener(onLayoutChangeListener)
        // 移除点击效果
        PressEffectUtil.removePressEffect(
            findViewById(R.id.switchKeyboardButton),
            sendOrMoreButton,
            fastApplaud,
            fastExpression
        )
    }


    /**
     * 设置监听器
     */
    fun setOnActionListener(onActionListener: OnActionListener) {
        this.onActionListener = onActionListener
    }

    /**
     * 输入监听器
     */
    fun setOnInputListener(onInputListener: OnInputListener) {
        this.onInputListener = onInputListener
    }

    /**
     * 设置更多按钮的布局
     */
    fun setMoreView(view: View?) {
        // Kept so the send-or-more button knows whether to toggle the panel or call
        // OnMoreListener.
        moreView = view
        moreLayout.removeAllViews()
        if (view != null) {
            // -1 is MATCH_PARENT, so the supplied view fills the panel, whose height follows the
            // keyboard height.
            moreLayout.addView(view, FrameLayout.LayoutParams(-1, -1))
        }
        updateMoreButtonStatus()
    }

    /**
     * 设置更多按钮图标
     */
    fun setMoreOrSendImg(defaultResId: Int, sendResId: Int, moreOrSendListener: OnMoreListener) {
        moreOrSendDefaultImg = defaultResId
        moreOrSendCheckImg = sendResId
        // Shows the default icon regardless of text; if text is already present, the send icon
        // only returns on the next text change.
        sendOrMoreButton.setImageResource(defaultResId)
        this.moreOrSendListener = moreOrSendListener
    }


    /**
     * 设置左侧按钮布局
     */
    fun setLeftActionView(view: View?) {
        leftLayout.removeAllViews()
        if (view != null) {
            // -2 is WRAP_CONTENT in both directions; a null view hides the whole left area instead
            // of leaving empty space.
            leftLayout.addView(view, FrameLayout.LayoutParams(-2, -2))
            leftLayout.visibility = View.VISIBLE
        } else {
            leftLayout.visibility = View.GONE
        }
    }
    /**
     * 设置图片按钮
     */
    fun showPhotoView(onGiftListener: OnPhotoListener) {
        onPhotoListener = onGiftListener
        photoKeyboardButton.visibility = VISIBLE
    }


    /**
     * 表情键盘
     */
    fun showEmotionKeyboard() {
        // The margin and heights are set before the soft keyboard is hidden, so the grid takes
        // over the keyboard's space. When the keyboard then closes, onKeyBoardHeightChanged sees
        // the grid visible and does not treat the close as a hide.
        setInputLayoutBottomMargin(keyboardHeight) // 设置输入框的底部边距
        setEmotionListViewHeight(keyboardHeight) // 设置表情列表高度
        setMoreLayoutHeight(keyboardHeight) // 设置更多布局高度
        // 显示表情列表，隐藏其他按键
        emotionListView.visibility = View.VISIBLE
        moreLayout.visibility = View.GONE
        switchKeyBoardButton.setImageResource(R.drawable.jp_icon)

        // 隐藏键盘
        inputEdit.requestFocus()
        imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)
        // 通知监听器键盘已显示
        if (onActionListener != null) {
            // Reports the remembered height, which may be the saved or 240dp value if the keyboard
            // has not been measured yet.
            onActionListener!!.onKeyboardShow(keyboardHeight)
        }
    }

    /**
     * 软键盘
     */
    fun showSoftInputKeyboard() {
        // Sized up front with the remembered height; if the real keyboard differs, onLayoutChanged
        // corrects all three sizes once it opens.
        setInputLayoutBottomMargin(keyboardHeight) // 设置输入框的底部边距
        setEmotionListViewHeight(keyboardHeight) // 设置表情列表高度
        setMoreLayoutHeight(keyboardHeight) // 设置更多布局高度
        // 隐藏表情列表和其他按键
        emotionListView.visibility = View.GONE
        moreLayout.visibility = View.GONE
        switchKeyBoardButton.setImageResource(R.drawable.bq_icon)

        // 显示键盘
        inputEdit.requestFocus()
        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED)

        // 通知监听器键盘已显示
        if (onActionListener != null) {
            onActionListener!!.onKeyboardShow(keyboardHeight)
        }
    }

    /**
     * 更多布局
     */
    fun showMoreLayout() {
        // Same sizing as the emoji keyboard, but the extra panel is shown in its place. The
        // keyboard close that follows is not treated as a hide because moreLayout is visible.
        setInputLayoutBottomMargin(keyboardHeight) // 设置输入框的底部边距
        setEmotionListViewHeight(keyboardHeight) // 设置表情列表高度
        setMoreLayoutHeight(keyboardHeight) // 设置更多布局高度
        emotionListView.visibility = View.GONE
        moreLayout.visibility = View.VISIBLE
        switchKeyBoardButton.setImageResource(R.drawable.bq_icon)

        // 隐藏键盘
        inputEdit.requestFocus()

        imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)

        // 通知监听器键盘已显示

        if (onActionListener != null) {
            onActionListener!!.onKeyboardShow(keyboardHeight)
        }
    }
    

    /**
     * 隐藏键盘
     */
    fun hideKeyboard() {
        switchKeyBoardButton.setImageResource(R.drawable.bq_icon) // 恢复默认图标

        // 隐藏表情列表和更多布局
        if (emotionListView.visibility == View.VISIBLE || moreLayout.visibility == View.VISIBLE) {
            emotionListView.visibility = View.GONE
            moreLayout.visibility = View.GONE
            setInputLayoutBottomMargin(0)
            inputEdit.clearFocus()

            // 通知监听器键盘已隐藏
            if (onActionListener != null) {
                onActionListener!!.onKeyboardHide(keyboardHeight)
            }
        } else {
            // Panels are hidden first so that the layout change from closing the keyboard reaches
            // the hide branch of onKeyBoardHeightChanged, which resets the margin and reports the
            // hide.
            emotionListView.visibility = View.GONE
            moreLayout.visibility = View.GONE
            // 隐藏键盘
            inputEdit.requestFocus()
            imm.hideSoftInputFromWindow(inputEdit.windowToken, 0)
        }
    }

    private fun updateMoreButtonStatus() {
        // Empty text shows the more icon and any text shows the send icon, matching what a click
        // on that button does.
        if (inputEdit.text.isEmpty()) {
            if(moreOrSendDefaultImg!= 0) {
                sendOrMoreButton.setImageResource(moreOrSendDefaultImg)
            }else{
                sendOrMoreButton.setImageResource(R.drawable.no_fs_icon)
            }
        } else {
            if(moreOrSendCheckImg!= 0) {
                sendOrMoreButton.setImageResource(moreOrSendCheckImg)
            } else {
                sendOrMoreButton.setImageResource(R.drawable.sl_fs)
            }
        }
    }

    /**
     * 设置表情列表高度
     */
    private fun setEmotionListViewHeight(height: Int) {
        val layoutParams = emotionListView.layoutParams
        // Layout params are only reassigned when the value changes, since each assignment requests
        // a new layout pass.
        if (layoutParams.height != height) {
            layoutParams.height = height
            emotionListView.layoutParams = layoutParams
        }
    }

    /**
     * 设置输入框的底部边距
     */
    private fun setInputLayoutBottomMargin(margin: Int) {
        // The cast needs inputLayout's params to be ConstraintLayout.LayoutParams, which is what
        // LayoutParams names inside this class; the margin lifts the bar above whichever keyboard
        // or panel is showing.
        val lp = inputLayout.layoutParams as LayoutParams
        if (lp.bottomMargin != margin) {
            lp.bottomMargin = margin
            inputLayout.layoutParams = lp
        }
    }

    /**
     * 设置更多布局的高度
     */
    private fun setMoreLayoutHeight(height: Int) {
        val layoutParams = moreLayout.layoutParams
        if (layoutParams.height != height) {
            layoutParams.height = height
            moreLayout.layoutParams = layoutParams
        }
    }

    /**
     * Walks the ContextWrapper chain to the hosting activity. A context that is neither an
     * Activity nor a wrapper, such as the base reached from an application context, fails the cast
     * with ClassCastException.
     */
    private fun findActivity(): Activity {
        var context = context
        while (context !is Activity) {
            context = (context as ContextWrapper).baseContext
        }
        return context
    }

    private fun onLayoutChanged(v: View) {
        v.getWindowVisibleDisplayFrame(rect)
        if (prevBottom == 0) {
            // On the first frame, the bar counts as showing when the visible bottom sits exactly
            // one bar height above the screen bottom, e.g. 2400 - 126 == 2274.
            navigationBarShowing = screenHeight - navigationBarHeight == rect.bottom
        } else if (prevBottom - rect.bottom == navigationBarHeight && !navigationBarShowing) {
            // 底栏从无到有，且底栏显示
            navigationBarShowing = true
        } else if (prevBottom - rect.bottom == -navigationBarHeight && navigationBarShowing) {
            // 底栏从有到无，且底栏不显示
            navigationBarShowing = false
        } else {
            // 其余的底部位置变化视为软键盘高度变化
            val keyboardHeight = prevBottom - rect.bottom
            // A bottom that rises by 800 gives +800, and one that drops back gives -800; zero
            // means the frame changed without moving its bottom, and it is ignored.
            if (keyboardHeight != 0) {
                // Full keyboard height, summed from the bottom changes since it was last closed.
                openHeight = (openHeight + keyboardHeight).coerceAtLeast(0)
                // Example: opening adds 800, so openHeight is 800 and 800 is reported. A taller
                // layout adds 100 and 900 is reported. Closing subtracts 900, openHeight clamps to
                // 0 and the raw -900 is passed on as a close.
                onKeyBoardHeightChanged(if (openHeight > 0) openHeight else keyboardHeight)
            }
        }
        // Recorded on every path, including navigation bar toggles, so the next change is measured
        // from the current frame.
        prevBottom = rect.bottom
    }

    /**
     * 确定键盘高度或隐藏键盘
     *
     * @param keyboardHeight 键盘高度
     */
    private fun onKeyBoardHeightChanged(keyboardHeight: Int) {
        // Any positive value is taken as the full open height and resizes both panels and the
        // margin.
        if (keyboardHeight > 0) {
            setEmotionListViewHeight(keyboardHeight) // 设置表情列表高度
            setInputLayoutBottomMargin(keyboardHeight) // 设置输入框的底部边距
            setMoreLayoutHeight(keyboardHeight) // 设置更多布局高度

            // 把键盘高度记下来，以便之后的立即使用
            if (keyboardHeight != this.keyboardHeight) {
                // Saved and reported only when the height differs, so repeated layouts at the same
                // height cause no write or callback.
                this.keyboardHeight = keyboardHeight
                preferences.edit().putInt("keyboard_height", keyboardHeight).apply()
                if (onActionListener != null) {
                    onActionListener!!.onKeyboardHeightChanged(keyboardHeight)
                }
            }
        } else {
            // 表情列表和更多布局都未显示时才视为键盘收起
            if (emotionListView.visibility == View.GONE && moreLayout.visibility == View.GONE) {
                // A close while the grid or extra panel is visible is a side effect of switching
                // to that panel, so the margin stays and no hide is reported.
                setInputLayoutBottomMargin(0)
                inputEdit.clearFocus()
                if (onActionListener != null) {
                    // Passes the non-positive delta rather than the stored height, so listeners
                    // receive a value such as -800.
                    onActionListener!!.onKeyboardHide(keyboardHeight)
                }
            }
        }
    }

    // 数据初始化
    private fun initData() {
        // 读取表情列表
        val stringBuilder = StringBuilder()
        // Lines are joined without separators; newlines between JSON tokens are only whitespace,
        // so parsing is unaffected.
        var line: String?
        BufferedReader(InputStreamReader(context.assets.open("emoji_list.json"))).use { reader ->
            while (reader.readLine().also { line = it } != null) {
                stringBuilder.append(line)
            }
        }
        val json = stringBuilder.toString()
        // The asset must be an object holding an emoji_list array; if the key is missing,
        // optJSONArray returns null and the !! below throws during construction.
        val array: JSONArray? = JSONObject(json).optJSONArray("emoji_list")
        for (i in 0 until array!!.length()) {
            // The order in the array is the order of cells in the grid.
            emotionList.add(array.optString(i, ""))
        }
    }

    // 视图初始化
    private fun initView() {
        // Seven emoji per row, scrolling vertically.
        emotionListView.layoutManager = GridLayoutManager(context, 7, RecyclerView.VERTICAL, false)
        emotionListView.adapter = emotionAdapter

        // 表情按钮
        switchKeyBoardButton?.setOnClickListener {
            // Grid visibility alone decides the direction: from either the extra panel or the soft
            // keyboard, this opens the emoji grid.
            if (emotionListView.visibility == View.VISIBLE) { // 显示的是表情列表，切换到键盘
                showSoftInputKeyboard()
            }else{ // 切换到表情，
                showEmotionKeyboard()
            }
        }
        // 点击输入框时，打开输入系统软键盘
        inputEdit.setOnClickListener  {
            // Tapping the field while a panel is open swaps it back to the soft keyboard.
            showSoftInputKeyboard()
        }
        // 输入框内容变化时，更新更多按钮状态
        inputEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateMoreButtonStatus() // 更新更多按钮状态
                onInputListener?.onTextChanged(s, start, before, count)
            }
            override fun afterTextChanged(s: Editable) {}
        })
        // 系统输入法的发送按钮
        inputEdit.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                // Reads and clears the text like the send button does, but sends even when the
                // text is empty; returning true marks the action as consumed.
                onActionListener?.onMessageSend(inputEdit.text.toString())
                inputEdit.setText("") // 清空输入框
                true
            } else {
                false
            }
        }
        // 发送按钮
        sendOrMoreButton.setOnClickListener {
            // The same button sends when there is text; otherwise it toggles the extra panel if
            // one was set, or hands the click to OnMoreListener.
            if (inputEdit.text.isNotEmpty()) {
                onActionListener?.onMessageSend(inputEdit.text.toString())
                inputEdit.setText("") // 清空输入框
            } else {
                if(moreView!=null){
                    // 切换更多布局
                    if (moreLayout.visibility == View.VISIBLE) { // 显示的是更多布局，切换到键盘
                        showSoftInputKeyboard()
                    } else { // 切换到更多布局
                        showMoreLayout()
                    }
                }else{
                    // 通知更多按钮点击
                    if(moreOrSendListener!=null)
                        moreOrSendListener?.onMoreButtonClick()
                }
            }
        }
        // 图片按钮
        photoKeyboardButton?.setOnClickListener {
            // 通知图片按钮点击
            onPhotoListener?.onPhotoButtonClick()
        }
        // 快捷鼓掌
        fastApplaud.setOnClickListener  {
            // The emoji are always appended at the end, whatever the cursor position; setText
            // resets the cursor, so the next line moves it to the end.
            inputEdit.setText(inputEdit.text.toString() + "👏👏👏")
            inputEdit.setSelection(inputEdit.text.length) // 将光标移到文本末尾
        }
        // 快捷表情
        fastExpression.setOnClickListener {
            inputEdit.setText(inputEdit.text.toString() + "😍😍😍")
            inputEdit.setSelection(inputEdit.text.length) // 将光标移到文本末尾
        }
    }
    /**
     * Each holder sets the shared click listener once; the emoji to insert is read from the tag at
     * click time, so recycled cells stay correct.
     */
    private inner class EmotionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val emotionView: TextView = itemView.findViewById(R.id.emotionView)

        init {
            emotionView.setOnClickListener (onEmotionItemClickListener)
        }
    }

    /**
     * Each cell shows its emoji as text and also stores it as the tag that the click listener
     * reads.
     */
    private inner class EmotionAdapter : RecyclerView.Adapter<EmotionViewHolder>() {
        private val inflater = LayoutInflater.from(context)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmotionViewHolder {
            return EmotionViewHolder(inflater.inflate(R.layout.emoji_list_item, parent, false))
        }

        override fun getItemCount(): Int {
            return emotionList.size
        }

        override fun onBindViewHolder(holder: EmotionViewHolder, position: Int) {
            holder.emotionView.text = emotionList[position]
            holder.emotionView.tag = emotionList[position]
        }
    }


    /**
     * Receives every change to the input field, after the send button icon has been updated.
     */
    interface OnInputListener {
        fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
    }

    /**
     * onKeyboardShow fires when the emoji grid or extra panel opens as well as the soft keyboard,
     * always with the remembered height.
     */
    interface OnActionListener {
        fun onMessageSend(message: String)

        /**
         * 键盘展示出来了
         *
         * @param keyboardHeight 键盘高度
         */
        fun onKeyboardShow(keyboardHeight: Int)

        /**
         * 键盘隐藏了
         *
         * @param keyboardHeight 键盘高度
         */
        fun onKeyboardHide(keyboardHeight: Int)

        /**
         * 键盘高度变化了
         *
         * @param keyboardHeight 键盘高度
         */
        fun onKeyboardHeightChanged(keyboardHeight: Int)
    }

    /**
     * Used only when no extra panel view was set and the field is empty.
     */
    interface OnMoreListener {
        fun onMoreButtonClick()
    }

    interface OnPhotoListener {
        fun onPhotoButtonClick()
    }


    init {
        // Inflating into this view must happen before the findViewById calls below, which resolve
        // every child.
        LayoutInflater.from(context).inflate(R.layout.widgets_comment_input_view, this, true)
        // 下方输入区域
        inputLayout = findViewById(R.id.inputLayout)
        inputEdit = findViewById(R.id.inputEdit)
        fastApplaud = findViewById(R.id.fastApplaud)
        fastExpression = findViewById(R.id.fastExpression)


        // 表情列表
        emotionListView = findViewById(R.id.emojiList)
        // 其他按键区域
        moreLayout = findViewById(R.id.moreLayout)

        // 表情和更多按钮的切换按键
        switchKeyBoardButton = findViewById(R.id.switchKeyboardButton)
        sendOrMoreButton = findViewById(R.id.moreOrSendButton)
        photoKeyboardButton = findViewById(R.id.photoKeyboardButton)

        leftLayout = findViewById(R.id.leftLayout)

        // initData must run before initView so the adapter sees the full list without a change
        // notification.
        initData()
        initView()

        // 初始化键盘高度
        keyboardHeight = preferences.getInt("keyboard_height", ScreenUtil.dp2px(240))
        // Sets the initial icon, since the text watcher only fires on changes.
        updateMoreButtonStatus()

        // 添加点击效果
        PressEffectUtil.addPressEffect(
            findViewById(R.id.switchKeyboardButton),
            sendOrMoreButton,
            fastApplaud,
            fastExpression
        )
    }

}
