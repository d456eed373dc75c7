/*
 * Runs a one-to-one chat screen with the user whose id comes in the launching intent. It pages
 * recent messages out of ChatMessageManager's database into chatList and shows them through
 * ChatAdapter in a RecyclerView. It sends text, voice, image and emotion messages: each one is
 * handed to ChatMessageEvent at once, then posted to "coin/text", and the reply's id, time and
 * state are stored through chatMessageManager.addOrUpdate. Messages from the peer arrive through
 * chatMsgReceiver, which is registered with ChatMsgCenter from onResume to onPause. Flags shared
 * across methods, such as mIsLoadMore, needDynamic and newMsgCount, decide when to load older
 * pages, fetch the peer's dynamic and show the new-message hint. A chatUid of 0 hides the input,
 * video and quick-reply views and offers only clearing the history.
 */
package com.solrorel.vshow.modules.chat

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.google.gson.JsonParser
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.ChatTaskAndMoney
import com.solrorel.vshow.model.CheckOpenVIPTips
import com.solrorel.vshow.model.DynamicList
import com.solrorel.vshow.model.EmotionList
import com.solrorel.vshow.model.FastReplyList
import com.solrorel.vshow.model.GiftLog
import com.solrorel.vshow.model.ServerMsgBean
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatManager
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.chat.model.EmotionMessage
import com.solrorel.vshow.modules.chat.model.GiftMessage
import com.solrorel.vshow.modules.chat.model.ImageMessage
import com.solrorel.vshow.modules.chat.model.Message
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.modules.chat.model.TextAndGiftMessage
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.modules.chat.model.VoiceMessage
import com.solrorel.vshow.modules.chat.observer.ChatMessageEvent
import com.solrorel.vshow.modules.chat.presenter.ChatMsgPresenter
import com.solrorel.vshow.modules.gift.AVChatGiftListView
import com.solrorel.vshow.modules.gift.GiftDialog
import com.solrorel.vshow.modules.gift.TextAndGiftListView
import com.solrorel.vshow.modules.msgservice.ChatMsgCenter
import com.solrorel.vshow.modules.msgservice.MsgCenter
import com.solrorel.vshow.modules.msgservice.NotificationHelper
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.rechargeandwithdrawal.IntegralActivity
import com.solrorel.vshow.modules.task.TaskActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.AliOSS
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.RecorderUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.SoundsUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.ChatInputView
import com.solrorel.vshow.widgets.WrapContentLinearLayoutManager

import java.io.File

import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_chat.*

import org.json.JSONObject

class ChatActivity : RootActivity() {
    /**
     * Tip popup shown above the gift dialog; it is built in initView, and dismissing it clears the
     * popup reference that showTips hands to giftDialog.
     */
    private lateinit var popupWindow: PopupWindow
    private lateinit var popupView: View
    /**
     * Stays -1 until parseIntent reads the "uid" extra, and also when that extra is missing; 0
     * marks a conversation with no input bar.
     */
    internal var chatUid = -1
    internal var nickname = ""
    internal var avatar = ""
    /**
     * Messages in display order, oldest at index 0: older pages are inserted at the front, and the
     * createTime of element 0 is the cursor for the next older page. The list is often replaced
     * whole from the manager or the database, and then pushed into the adapter with setData.
     */
    private var chatList = arrayListOf<Message>()
    /**
     * Holds only the first emotion group returned by getEmotion.
     */
    private var emotionList = arrayListOf<EmotionList.EmotionData.Emotion>()
    internal var chatLevel = 0

    @JvmField
    val mFastReplyList: ArrayList<FastReplyList.FastReplyText> = ArrayList()
    private var lastFastReplyPosition = 0
    internal var isChairman = false
    /**
     * Copy of the last ACTION_DOWN event, obtained with MotionEvent.obtain and recycled before it
     * is replaced; dispatchTouchEvent compares the ACTION_UP against it to detect a tap.
     */
    private var downEv: MotionEvent? = null
    /**
     * Set by the close button or by a successful invite. parseIntent never resets it, so once set
     * the VIP banner stays hidden for the life of this activity instance.
     */
    private var isCloseVIPGuide = false
    internal var isGiftDialogShow = false

    @JvmField
    var lastItemPosition = 0
    /**
     * True when the last database page came back full (15 or 10 rows), so older rows may still be
     * stored locally. When it is false, reaching the top asks the presenter for older messages
     * from the server instead.
     */
    private var mIsLoadMore = false
    /**
     * Set as soon as the dynamic request returns, even on error; the "noMore" branch of
     * updateMessageList uses it when deciding where to scroll.
     */
    private var mIsLoadDynamic = false
    /**
     * Makes only the first updateMessage() after parseIntent schedule a dynamic fetch.
     */
    private var needDynamic = true
    /**
     * Counts messages from the peer (chatMsgReceiver increments it) that arrive while the list is
     * not at the bottom; it is shown in the jump hint and reset when the user reaches the bottom.
     */
    private var newMsgCount = 0
    var lastGiftLog: GiftLog? = null
    private lateinit var layoutManager: WrapContentLinearLayoutManager
    internal lateinit var chatMessageManager: ChatMessageManager
    internal lateinit var presenter: ChatMsgPresenter
    internal lateinit var giftDialog: GiftDialog
    internal lateinit var chatAdapter: ChatAdapter
    /**
     * One recorder per screen; filePath and timeInterval are read after stopRecording.
     */
    private val recorder = RecorderUtil()

    companion object {
        // Does not start the activity itself; it passes the target uid, avatar and nickname to the
        // callback given to UserHelper.checkIdentity.
        fun to(context: Context, uid: Int, avatar: String, nickname: String) {
            UserHelper.checkIdentity(context = context, callback = ChatActivityCompanionToAction(context = context, nickname = nickname, avatar = avatar, uid = uid))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes every other ChatActivity found in ActivityList, so only this one chat screen
        // stays open.
        ActivityList.findActivity(ChatActivity::class.java.name).filter {
            it != this
        }.forEach {
            it.finish()
        }
        // The receiver for this local broadcast only registers chatMsgReceiver again; it is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(registerChatMsgReceiver, IntentFilter("com.solrorel.vshow.action.stopSpeedDating"))
        setContentView(R.layout.activity_chat)
        // The presenter and manager must exist before parseIntent, which calls
        // chatMessageManager.startUpdateMessageList and presenter.getOfflineMessage.
        // setContentView must come before initView because the synthetic views are looked up in
        // that layout.
        presenter = ChatMsgPresenter(this)
        chatMessageManager = ChatMessageManager.getInstance()
        initView()
        parseIntent(intent)
        getEmotion()
        // Paired with the unregister call in onDestroy.
        MsgCenter.registerMsgProviderConnectionStatusChangedCallback(mqttStatusReceiver)
        PressEffectUtil.addPressEffect(backButton, moreButton, openVipClick, openVipClose, chatFastToBottom, chatIntegralClick, chatTaskClick)
    }

    /**
     * setIntent makes later getIntent calls return the new intent. parseIntent then rebuilds the
     * adapter and reloads the conversation, which may now be with a different uid.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        parseIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Request code 14 is the one selPhoto passes to forResult.
            14 -> if (resultCode == Activity.RESULT_OK) {
                // Single selection is configured, so only the first item is used.
                val list = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                if (list.isNotEmpty()) {
                    // Uses realPath when the picker supplies one, otherwise path.
                    val path = if (list[0].realPath.isNullOrEmpty()) {
                        list[0].path
                    } else {
                        list[0].realPath
                    }
                    // inJustDecodeBounds reads only the image size without decoding pixels; if the
                    // file cannot be decoded, BitmapFactory reports -1 for both sizes.
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(path, options)
                    val width = options.outWidth
                    val height = options.outHeight
                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("data_type", "picture")
                        jsonObject.put("type", "picture")
                        jsonObject.put("filename", path)
                        jsonObject.put("width", width)
                        jsonObject.put("height", height)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The image message goes to ChatMessageEvent before the upload starts, so it
                    // appears immediately. The upload callback receives this message and the same
                    // JSON object.
                    val message = ImageMessage(chatUid, avatar, nickname, path, jsonObject)
                    ChatMessageEvent.getInstance().onUpdateMessage(message)
                    UploadTaskManager.getInstance().addTask(UploadTask2(list), OnActivityResultUploadCallback(this, message, jsonObject))
                }
            }
        }
    }

    // A tap above the input area (or right of the quick replies) hides the keyboard
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        chatInputView?.let {
            ev?.let { event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downEv?.recycle()
                        downEv = MotionEvent.obtain(event)
                    }
                    MotionEvent.ACTION_UP -> {
                        // Counts as a tap only when the finger moved less than 5 px on both axes
                        // between down and up. For example, a down at (100, 400) and an up at
                        // (103, 402) qualifies, while an up at (100, 410) does not.
                        if (downEv != null && abs(event.x - downEv!!.x) < 5f && abs(event.y - downEv!!.y) < 5f) {
                            val location = IntArray(2)
                            if (chatFastList != null) {
                                // While the quick-reply row is visible, location ends up holding
                                // that row's screen position, so the check below compares against
                                // the top of the row rather than the top of the input view.
                                if (chatFemaleFastLayout.visibility == View.VISIBLE) {
                                    val keyBoard = IntArray(2)
                                    it.getLocationOnScreen(keyBoard)
                                    chatFastList.getLocationOnScreen(location)
                                    if (event.rawY < keyBoard[1] && event.rawX > (location[0] + chatFastList.width)) {
                                        it.hideKeyboard()
                                    }
                                } else {
                                    it.getLocationOnScreen(location)
                                }
                            } else {
                                it.getLocationOnScreen(location)
                            }
                            // Example: if the reference view's top is at rawY 1500, a tap at rawY
                            // 1200 hides the keyboard.
                            if (event.rawY < location[1]) {
                                it.hideKeyboard()
                            }
                        }
                    }
                }
            }
        }
        // The event is always passed on, so hiding the keyboard never swallows the tap.
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Registers the chat receiver on every resume; for gender 2 with a real peer it also refreshes
     * money and task progress.
     */
    override fun onResume() {
        Log.d("ChatActivity", "onResume")
        chatInputView?.hideKeyboard()
        ChatMsgCenter.registerChatMsgReceiver(chatMsgReceiver)
        if (PreferencesManager.userGender == 2 && chatUid != 0) {
            getUserData()
        }
        super.onResume()
    }

    /**
     * Stops audio playback, marks the conversation read, stores the newest chat_text_id, and stops
     * intercepting chat messages while the screen is not in front.
     */
    override fun onPause() {
        Log.d("ChatActivity", "onPause")
        MediaUtil.getInstance().stop()
        MessageManager.getInstance().read(chatUid)
        updateChatTextId()
        ChatMsgCenter.unRegisterChatMsgReceiver(chatMsgReceiver)
        super.onPause()
    }

    override fun onDestroy() {
        // Clearing the remote uid and cancelling pending effects stops gift animations on this
        // view.
        chatGiftEffectView?.let {
            it.setRemoteUid(0)
            it.cancelAll()
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(registerChatMsgReceiver)
        MsgCenter.unRegisterMsgProviderConnectionStatusChangedCallback(mqttStatusReceiver)
        chatMessageManager.stopUpdateMessageList()
        presenter.stop()
        PressEffectUtil.removePressEffect(backButton, moreButton, openVipClick, openVipClose, chatFastToBottom, chatIntegralClick, chatTaskClick)
        super.onDestroy()
    }

    /**
     * Accepts one of three kinds of input. A Message is handled only for the current peer. An Int
     * uid equal to chatUid reloads the manager's list. A String is one of the commands "save",
     * "update", "delete", "more" or "noMore".
     */
    fun updateMessageList(message: Any?) {
        if (message == null) {
            return
        }
        if (message is Message) {
            message.run {
                Log.d("Message", this.message!!.content)
                if (this.message!!.uid == chatUid) {
                    // A state-0 message replaces the cached entry with the same msgID, or is
                    // appended when no entry matches.
                    if (this.message!!.state == 0) {
                        // return@run leaves this run block right after the replacement, so the
                        // append below is skipped. For example, a message whose msgID matches
                        // chatList[3] overwrites index 3 and is not added a second time.
                        run {
                            chatList.forEachIndexed { index, cacheMessage ->
                                if (cacheMessage.message!!.msgID == this.message!!.msgID) {
                                    chatList[index] = message
                                    return@run
                                }
                            }
                            chatList.add(message)
                        }
                    } else {
                        // Messages in any other state make the screen take the manager's current
                        // list instead.
                        chatList = chatMessageManager.list
                    }
                    updateMessage(message)
                    // Any change from the peer refreshes the chat level fields from the server.
                    getChatLevel()
                }
            }
        } else if (message is Int) {
            if (message == chatUid) {
                this.chatList = chatMessageManager.list
                updateMessage()
            }
        } else if (message is String) {
            // Reloads the newest 15 rows (cursor 0). For example, 15 rows set mIsLoadMore to true,
            // while 9 rows set it to false, and for "update" that also asks the server for older
            // history.
            if (message == "save" || message == "update") {
                this.chatList = chatMessageManager.getListFromDb(chatUid, 0, 15)
                mIsLoadMore = this.chatList.size >= 15
                if (message == "update" && !mIsLoadMore) {
                    presenter.getMoreOldMessage(chatUid)
                }
                updateMessage()
                // Only a non-empty conversation is marked read.
                if (this.chatList.size > 0) {
                    MessageManager.getInstance().read(chatUid)
                }
            } else if (message == "delete") {
                this.chatList = chatMessageManager.list
                updateMessage()
            } else if (message == "more") {
                // Loads up to 10 rows older than the current oldest message, or from cursor 0 when
                // the list is empty.
                val messageList = chatMessageManager.getListFromDb(chatUid, if (chatList.isEmpty()) 0 else chatList[0].message!!.createTime, 10)
                mIsLoadMore = messageList.size >= 10
                if (!mIsLoadMore) {
                    presenter.getMoreOldMessage(chatUid)
                }
                chatList.addAll(0, messageList)
                chatAdapter.addAll(messageList)
                // chatList.size - messageList.size is the count before insertion. Example: 8
                // existing plus 10 loaded gives 8 < 15, so the view scrolls to the end. With 30
                // existing plus 10 loaded it scrolls to position 10, the message that was oldest
                // before.
                if (chatList.size - messageList.size < 15) {
                    scrollToPosition(chatList.size)
                } else {
                    scrollToPosition(messageList.size)
                }
            } else if (message == "noMore") {
                // The server has no older history, so local paging stops and the database is read
                // once more.
                mIsLoadMore = false
                val messageList = chatMessageManager.getListFromDb(chatUid, if (chatList.isEmpty()) 0 else chatList[0].message!!.createTime, 10)
                val newList = arrayListOf<Message>()
                messageList.forEach { aChatMsgDataList ->
                    var isRepetition = false
                    // Drops rows whose msgID is already in chatList. return@forEach only ends the
                    // current lambda call, so the scan goes on, but the flag stays true.
                    chatList.forEach {
                        if (aChatMsgDataList.message!!.msgID == it.message!!.msgID) {
                            isRepetition = true
                            return@forEach
                        }
                    }
                    if (!isRepetition) {
                        newList.add(aChatMsgDataList)
                    }
                }
                chatList.addAll(0, newList)
                chatAdapter.addAll(newList)
                // With nothing loaded after the dynamic has arrived, the list scrolls to position
                // 0.
                if (messageList.isEmpty() && mIsLoadDynamic) {
                    scrollToPosition(messageList.size)
                } else {
                    if (chatList.size - messageList.size < 15) {
                        scrollToPosition(chatList.size)
                    } else {
                        scrollToPosition(messageList.size)
                    }
                }
            }
        }
    }

    /**
     * Shows the banner only when the call succeeded, data is present, the user's gender is 2, the
     * banner was not closed and it is not already visible. The icon is loaded only when its URL is
     * non-empty.
     */
    fun femaleShowVIPGuide() {
        post("coin/vip-tips").addParam("to_uid", chatUid).start(CheckOpenVIPTips::class.java) {
            if ((it.requestErrorCode == ErrorCode.NO_ERROR) && (it.data != null) && (PreferencesManager.userGender == 2) && !isCloseVIPGuide && openVipLayout.visibility != View.VISIBLE) {
                openVipLayout.visibility = View.VISIBLE
                openVipClick.text = it.data!!.btn_text
                openVipDescription.text = it.data!!.text
                if (it.data!!.icon.isNotEmpty()) {
                    val icon = it.data!!.icon
                    ImageLoader.displayImage(this@ChatActivity, icon, openVipImage)
                }
            }
        }
    }

    /**
     * Height in pixels of 172 dp, reserved for the dynamic card when getNewestDynamic looks for
     * room.
     */
    private val dynamicHeight = ScreenUtil.dp2px(172)
    /**
     * Stores per peer the highest chat_text_id among the conversation's messages, compared as
     * Long. Example: with "120" stored, a last id of "118" returns early and "125" overwrites it.
     * An empty stored value is always replaced.
     */
    fun updateChatTextId() {
        val message = ChatMessageManager.getInstance().getChatLocationLastMessage(chatUid)
        if (message != null) {
            if (message!!.message!!.chat_text_id.isNotEmpty()) {
                val number = PreferencesManager.getChatMessageError(chatUid)
                if (number.isNotEmpty() && number.toLong() >= message!!.message!!.chat_text_id.toLong()) {
                    return
                }
                PreferencesManager.editConfig().setChatMessageError(chatUid, message!!.message!!.chat_text_id).apply()
            }
        }
    }

    /**
     * The second call pins the target item's top to the top edge of the list (offset 0).
     */
    private fun scrollToPosition(position: Int) {
        chatRecycler.scrollToPosition(position)
        val linearLayout = chatRecycler.layoutManager as LinearLayoutManager
        linearLayout.scrollToPositionWithOffset(position, 0)
    }

    private fun initView() {
        (topLine.layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
        popupView = LayoutInflater.from(this).inflate(R.layout.widget_popup_text_gift_tips, null)
        popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isFocusable = true
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setOnDismissListener { giftDialog.setPopup(null) }
        }
        backButton.onClick {
            finishAfterTransition()
        }
        moreButton.onClick {
            more()
        }
        videoButton.onClick {
            sendVideo()
        }
        // Kept in a field so updateMessage(Message) can ask for the last visible position.
        layoutManager = WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        chatRecycler.layoutManager = layoutManager
        chatRecycler.isFocusableInTouchMode = false
        val animator = chatRecycler.itemAnimator as SimpleItemAnimator
        // Without change animations, rebinding an item after its state changes does not
        // cross-fade.
        animator.supportsChangeAnimations = false
        chatRecycler.addOnLayoutChangeListener(ChatLayoutChangeListener(this))
        chatRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Every scroll state change records the last visible position before deciding what to
            // do.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val layoutManager = recyclerView.layoutManager
                if (layoutManager is LinearLayoutManager) {
                    lastItemPosition = layoutManager.findLastVisibleItemPosition()
                }
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // At the bottom while idle, the new-message hint fades out.
                        if (lastItemPosition >= chatAdapter.itemCount - 1 && chatFastToBottom.visibility != View.GONE) {
                            hideNewMsgHint()
                        }
                        // At the very top: while local pages remain, the next 10 older rows are
                        // prepended and the view stays on the old boundary. Otherwise the server
                        // is asked for older messages. An empty chatList with mIsLoadMore still
                        // true does neither.
                        if (!recyclerView.canScrollVertically(-1)) {
                            if (chatList.isNotEmpty() && mIsLoadMore) {
                                val messageList = chatMessageManager.getListFromDb(chatUid, chatList[0].message!!.createTime, 10)
                                mIsLoadMore = messageList.size >= 10
                                chatList.addAll(0, messageList)
                                chatAdapter.addAll(messageList)
                                scrollToPosition(messageList.size)
                            } else if (!mIsLoadMore) {
                                presenter.getMoreOldMessage(chatUid)
                            }
                        }
                    }
                    // Starting a drag closes the keyboard.
                    RecyclerView.SCROLL_STATE_DRAGGING -> chatInputView?.hideKeyboard()
                }
            }

        })
        // Resets the counter and hides the hint at once, without fading, before jumping to the
        // last item.
        chatFastToBottom.onClick {
            newMsgCount = 0
            chatFastToBottom.animate().cancel()
            chatFastToBottom.visibility = View.GONE
            scrollToPosition(chatAdapter.itemCount - 1)
        }

    }

    private fun parseIntent(intent: Intent) {
        // Resetting these flags makes the next updateMessage() fetch the peer's dynamic again.
        needDynamic = true
        mIsLoadDynamic = false
        run {
            chatUid = intent.getIntExtra("uid", -1)
            // Missing extras leave the previous nickname and avatar in place.
            if (intent.hasExtra("nickname")) {
                nickname = intent.getStringExtra("nickname")!!
            }
            if (intent.hasExtra("avatar")) {
                avatar = intent.getStringExtra("avatar")!!
            }
        }
        if (PreferencesManager.userGender == 2 && chatUid != 0) {
            // Passing init = true makes the money refresh also scroll to the bottom once it
            // returns.
            getUserData(init = true)
        } else {
            topLayout.visibility = View.GONE
        }
        chatTitle.text = nickname
        // A new adapter is made on every parseIntent. It must exist before loadMessage, because
        // updateMessage() posts setData to it.
        chatAdapter = ChatAdapter(this, chatList)
        chatRecycler.adapter = chatAdapter
        lastFastReplyPosition = 0
        chatMessageManager.startUpdateMessageList(chatUid)
        chatAdapter.setLeftAvatar(avatar)
        presenter.getOfflineMessage(chatUid)
        loadMessage()
        NotificationHelper.cancelNotification(chatUid)
        chatGiftEffectView?.let {
            it.setRemoteUid(chatUid)
            it.mute(false)
        }
        if (chatUid == 0) {
            chatInputView.visibility = View.GONE
            chatFemaleFastLayout.visibility = View.GONE
            videoButton.visibility = View.GONE
        } else {
            videoButton.visibility = View.VISIBLE
            initData()
            chatInputView.visibility = View.VISIBLE
            chatFemaleFastLayout.visibility = if (PreferencesManager.userGender == 2) View.VISIBLE else View.GONE
            // Caps input at 256 characters and keeps the filters the view already had.
            chatInputView.inputEdit.filters = arrayOf(InputFilter.LengthFilter(256), *chatInputView.inputEdit.filters)
            chatInputView.inputEdit.inputType = InputType.TYPE_CLASS_TEXT
            chatInputView.inputEdit.setHint(R.string.say_something)
            chatInputView.inputEdit.requestFocus()
            chatInputView.setOnActionListener(object : ChatInputView.OnActionListener {
                override fun onKeyboardShow(keyboardHeight: Int) {}
                override fun onKeyboardHeightChanged(keyboardHeight: Int) {}
                override fun onKeyboardHide(keyboardHeight: Int) {}
                override fun onMessageSend(message: String) {
                    // Whitespace-only input is ignored; otherwise the untrimmed text is sent.
                    if (message.trim().isEmpty()) {
                        return
                    }
                    sendText(message)
                }
            })
            chatInputView.setOnVoiceListener(object : ChatInputView.OnVoiceListener {

                override fun startSendVoice() {
                    onVoiceView.visibility = View.VISIBLE
                    // Stops any playing audio before recording starts.
                    MediaUtil.getInstance().stop()
                    Log.d("voice", "开始发送语音")
                    recorder.startRecording()
                }

                override fun cancelSendVoice() {
                    onVoiceView.visibility = View.GONE
                    Log.d("voice", "取消发送语音")
                    recorder.stopRecording()
                }

                override fun endSendVoice(voiceLength: Long) {
                    onVoiceView.visibility = View.GONE
                    Log.d("voice", "发送语音长度为：$voiceLength 毫秒")
                    recorder.stopRecording()
                    // Uses recorder.timeInterval, not voiceLength. Values below 2 show a toast and
                    // delete the recorded file; anything else is uploaded and sent.
                    if (recorder.timeInterval < 2) {
                        val hint = getString(R.string.voice_less, 2)
                        ToastUtils.showToast(hint)
                        FileUtil.deleteCacheFile(recorder.filePath)
                    } else {
                        sendVoice(recorder.filePath, recorder.timeInterval)
                    }
                }
            })
            chatInputView.setOnEmotionListener { emotion ->
                sendEmotion(emotion)
            }
            initGiftDialog()
            openVipClose?.onClick {
                openVipLayout.visibility = View.GONE
                isCloseVIPGuide = true
            }
            openVipClick.onClick {
                inviteOpenVip()
            }
            chatInputView.giftButton.onClick(GiftDialogClickListener(this))
            chatInputView.photoButton.onClick(PhotoClickListener(this))
            chatInputView.emojiButton.onClick {
                chatInputView.showEmotionKeyboard()
            }
            chatInputView.getVoiceButton().onClick(VoiceClickListener(this))
            chatIntegralClick.onClick {
                startActivity(Intent(this, IntegralActivity::class.java).putExtra("is_chairman", isChairman))
            }
            chatTaskClick.onClick {
                startActivity(Intent(this, TaskActivity::class.java))
            }
            // Restores the normal layout after the gift dialog closes. Quick replies reappear only
            // for gender 2 with a non-empty list, and any open tip popup is dismissed.
            giftDialog.setOnDismissListener {
                setRecyclerBottomMargin(0)
                isGiftDialogShow = false
                chatFemaleFastLayout.visibility = if (PreferencesManager.userGender == 2 && mFastReplyList.isNotEmpty()) View.VISIBLE else View.GONE
                chatInputView.visibility = View.VISIBLE
                chatInputView.hideKeyboard()
                if (popupWindow.isShowing) {
                    popupWindow.dismiss()
                }
            }
            chatGiftEffectView?.setShowBanner(false)
            // The presenter receives the same effect view, with its banner turned off.
            presenter.setGiftEffectView(chatGiftEffectView)
            noBackClickView.onClick(NoBackClickListener(this))
            // Swallows clicks while the recording overlay is shown
            onVoiceView.onClick { }
        }
    }

    internal fun requestVoicePermissions(callback: (Boolean) -> Unit) {
        // The callback is wrapped so the Boolean result reaches the caller.
        PermissionUtil.requestPermissions(R.string.send_voice_permission_denied_hint, ActivityPermissionRequest.SEND_VOICE, RequestVoicePermissionsCallback(callback))
    }

    private fun loadMessage() {
        // Newest 15 rows (cursor 0), which replace the list entirely.
        val listFromDb = chatMessageManager.getListFromDb(chatUid, 0, 15)
        this.chatList = listFromDb
        updateMessage()
    }

    internal fun setRecyclerBottomMargin(margin: Int) {
        val params = chatRecycler.layoutParams as ConstraintLayout.LayoutParams
        // Layout params are reassigned only when the margin actually changes, which avoids a
        // needless layout request.
        if (params.bottomMargin != margin) {
            params.bottomMargin = margin
            chatRecycler.layoutParams = params
        }
    }

    private fun initData() {
        // Fetches the peer's profile with the listed fields; ChatActivityInitDataAction receives
        // the result.
        post("user/info").addParam("infos", Apis.getApiUserInfo("state", "state_at", "vip_data", "uid", "nickname", "avatar", "gender", "coins", "money", "is_black", "is_fav", "is_friend", "is_police", "is_chairman", "chat_level", "chat_icon", "chat_love_rate")).addParam("code", "text_chat_top_ann").addParam("uid", chatUid).start(User::class.java, ChatActivityInitDataAction(this))
        // Quick replies are loaded only for gender 2. femaleShowVIPGuide checks the gender again
        // itself.
        if (PreferencesManager.userGender == 2) {
            getFastReplyList()
        }
        femaleShowVIPGuide()
    }

    private fun getChatLevel() {
        // Requests only the chat level, icon and love-rate fields for the peer.
        post("user/info").addParam("infos", Apis.getApiUserInfo("chat_level", "chat_icon", "chat_love_rate")).addParam("code", "text_chat_top_ann").addParam("uid", chatUid).start(User::class.java, ChatActivityGetChatLevelAction(this))
    }

    private fun getEmotion() {
        post("user/info").addParam("infos", Apis.getApiUserInfo("motion_list")).start(EmotionList::class.java) {
            // On error the previous emotion list and the input view's data stay untouched.
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                emotionList.clear()
                if (it.motionList.isNotEmpty()) {
                    emotionList.addAll(it.motionList[0].list)
                }
                chatInputView.setEmotionData(emotionList)
            }
        }
    }

    private fun getFastReplyList() {
        post("user-chat-up/reply-list").start(FastReplyList::class.java) {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                this@ChatActivity.mFastReplyList.clear()
                if (!it.data.isNullOrEmpty()) {
                    this@ChatActivity.mFastReplyList.addAll(it.data!!)
                }
                // An empty or null list hides the quick-reply row. Otherwise a horizontal list is
                // bound to a new WordsAdapter.
                if (mFastReplyList.isEmpty()) {
                    chatFemaleFastLayout.visibility = View.GONE
                } else {
                    chatFemaleFastLayout.visibility = View.VISIBLE
                    chatFastList.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
                    chatFastList.adapter = WordsAdapter()
                }
            }
        }
    }

    private fun getUserData(init: Boolean = false) {
        post("user/info").addParam("infos", Apis.getApiUserInfo("money", "task_schedule")).start(ChatTaskAndMoney::class.java) {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                // The previous balance is read from the label before it is overwritten.
                val lastMoney = chatIntegral.text.toString()
                val money = it.money
                topLayout.visibility = if (it.task_schedule.is_show == "1") View.VISIBLE else View.GONE
                if (init) {
                    scrollToPosition(chatAdapter.itemCount - 1)
                }
                chatIntegral.text = it.money
                chatTask.text = "${it.task_schedule.finish_count}/${it.task_schedule.total_count}"
                try {
                    // Commas are stripped before comparing. For example, "1,200" becomes 1200 and
                    // "1,250" becomes 1250, so the sound plays. An empty previous label, which is
                    // the case on the first load, never plays it, and parse errors are ignored.
                    if (lastMoney.isNotEmpty() && money.isNotEmpty() && money.replace(",", "").toInt() > lastMoney.replace(",", "").toInt()) {
                        playMedia()
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun updateMessage() {
        // Posting runs setData after the recycler's current layout pass; the list then jumps to
        // the last item.
        chatRecycler.post {
            this.chatAdapter.setData(this.chatList)
            if (chatAdapter.itemCount > 0) {
                scrollToPosition(chatAdapter.itemCount - 1)
                lastItemPosition = chatAdapter.itemCount - 1
            }
        }
        // The dynamic fetch runs one second later and only once per parseIntent, because
        // needDynamic is cleared right after.
        if (this.needDynamic) {
            chatRecycler.postDelayed({ getNewestDynamic() }, 1000)
        }
        this.needDynamic = false
    }

    private fun updateMessage(message: Message) {
        chatRecycler.post {
            this.chatAdapter.addData(message)
            if (this.chatAdapter.itemCount > 0) {
                val lastVisibleItemPosition = this.layoutManager.findLastVisibleItemPosition()
                // Example: with 20 items and last visible position 15, 15 < 18, so the hint is
                // shown instead of jumping. With last visible position 18, the list scrolls to the
                // bottom and the counter resets.
                if (lastVisibleItemPosition < this.chatAdapter.itemCount - 2) {
                    chatFastNewMessage.text = getString(R.string._unread_translate_msg_hint, newMsgCount)
                    if (chatFastToBottom.visibility != View.VISIBLE && newMsgCount > 0) {
                        showNewMsgHint()
                    }
                    lastItemPosition = lastVisibleItemPosition
                } else {
                    newMsgCount = 0
                    scrollToPosition(chatAdapter.itemCount - 1)
                    lastItemPosition = chatAdapter.itemCount - 1
                }
            }
        }
    }

    // Inserts the newest dynamic below the last message if it fits on screen, otherwise above the first message whose top leaves room for it
    private fun getNewestDynamic() {
        // The list's screen position is read before the request; the card height and the item
        // positions are compared against it.
        val chatRecyclerLocation = IntArray(2)
        chatRecycler.getLocationOnScreen(chatRecyclerLocation)
        post("user/info").addParam("infos", Apis.getApiUserInfo("dynamic_list")).addParam("type", "homepage").addParam("page", 1).addParam("uid", chatUid).start(DynamicList::class.java) { dynamicListModel ->
            mIsLoadDynamic = true
            if (dynamicListModel.requestErrorCode == ErrorCode.NO_ERROR) {
                if (dynamicListModel.dynamic_list.isNullOrEmpty()) {
                    // With no dynamic, the card is cleared with position -1. With an empty chat it
                    // goes to position 0.
                    chatAdapter.setDynamicData(null, -1)
                } else if (chatList.isEmpty()) {
                    chatAdapter.setDynamicData(dynamicListModel.dynamic_list[0], 0)
                } else {
                    var quit = false
                    var i = lastItemPosition
                    val location = IntArray(2)
                    chatRecycler.findViewHolderForAdapterPosition(i)?.let {
                        if (it is ChatViewHolder) {
                            it.itemView.getLocationOnScreen(location)
                            // Example: list top 200 and height 1600 (bottom at 1800), last item
                            // top 1000 and height 150, dynamicHeight 450: 1000 + 150 + 450 = 1600
                            // < 1800, so the card is placed and the search stops.
                            if (location[1] + it.itemView.height + dynamicHeight < chatRecyclerLocation[1] + chatRecycler.height) {
                                chatAdapter.setDynamicData(dynamicListModel.dynamic_list[0], 0)
                                return@start
                            }
                        }
                    }
                    // Walks back from the last visible item. Items without a bound view holder
                    // (off-screen) are skipped, and if no item qualifies no card is set.
                    while (i >= 0 && !quit) {
                        chatRecycler.findViewHolderForAdapterPosition(i)?.let {
                            if (it is ChatViewHolder) {
                                it.itemView.getLocationOnScreen(location)
                                // Example: list top 200, item top 300, dynamicHeight 450: 300 -
                                // 450 = -150 < 200, so the card goes to position i + 1 and the
                                // list scrolls to its end.
                                if (location[1] - dynamicHeight < chatRecyclerLocation[1]) {
                                    chatAdapter.setDynamicData(dynamicListModel.dynamic_list[0], i + 1)
                                    scrollToPosition(chatAdapter.itemCount - 1)
                                    lastItemPosition = chatAdapter.itemCount - 1
                                    quit = true
                                }
                            }
                        }
                        i--
                    }
                }
            }
        }
    }

    /**
     * Hides the jump button once its fade-out ends.
     */
    private val animatorListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            chatFastToBottom.visibility = View.GONE
        }
    }

    private fun showNewMsgHint() {
        // Cancelling may end a running fade-out and run animatorListener; setting VISIBLE last
        // keeps the button shown anyway.
        chatFastToBottom.animate().cancel()
        chatFastToBottom.alpha = 0f
        chatFastToBottom.animate().alpha(1f).setDuration(200).setListener(null).start()
        chatFastToBottom.visibility = View.VISIBLE
    }

    private fun hideNewMsgHint() {
        // Clears the counter and fades from full opacity to 0 over 200 ms; animatorListener then
        // hides the view.
        newMsgCount = 0
        chatFastToBottom.animate().cancel()
        chatFastToBottom.alpha = 1f
        chatFastToBottom.animate().alpha(0f).setDuration(200).setListener(animatorListener).start()
    }

    private fun playMedia() {
        // Users with gender 2 hear it only when the money-change sound is enabled; everyone else
        // always hears it at volume 0.6.
        if (PreferencesManager.userGender == 2 && !PreferencesManager.isEnableMoneyChangedSound) {
            return
        }
        SoundsUtil.playSound("get_coin.mp3", 0.6f)
    }

    private fun sendText(text: String) {
        // Shown at once through ChatMessageEvent, before the server answers.
        val message = TextMessage(chatUid, avatar, nickname, text)
        ChatMessageEvent.getInstance().onUpdateMessage(message)
        post("coin/text").addParam("to_uid", chatUid).addParam("content", text).start(SendMessageModel::class.java) { t ->
            if (t.requestErrorCode == ErrorCode.NO_ERROR) {
                // On success the server's time, id, chat_text_id and the "msg.data" object of the
                // raw reply replace the local values, and state becomes 1.
                message.message!!.state = 1
                message.message!!.createTime = t.serverMsg.created_at_ms.toLong()
                message.message!!.msgID = t.serverMsg.msg_id
                message.message!!.chat_text_id = t.serverMsg.chat_text_id
                val textJson = JSONObject(t.value).getJSONObject("msg").getJSONObject("data")
                message.message!!.json = textJson.toString()
                val giftTips = t.gift_text_tips
                if (!giftTips.isNullOrEmpty()) {
                    showNoBackHintLayout(giftTips)
                }
            } else {
                // A "no_coin" error closes the keyboard; any failure sets state -1 and a local
                // time 500 ms ahead.
                if ("no_coin" == t.errCode) {
                    chatInputView?.hideKeyboard()
                }
                message.message!!.state = -1
                message.message!!.createTime = System.currentTimeMillis() + 500
            }
            // Stored in both the success and the failure case.
            chatMessageManager.addOrUpdate(message)
        }
    }

    private fun sendVoice(filePath: String, duration: Long) {
        val fileMd5 = File(filePath).name
        // The object key combines the own uid with the recording's file name.
        val uploadUrl = "temp/chat/audio/${PreferencesManager.uid}/$fileMd5"
        val message = VoiceMessage(chatUid, avatar, nickname, filePath, duration)
        ChatMessageEvent.getInstance().onUpdateMessage(message)
        // Upload completion goes to SendVoiceCallback, which receives the message and its key.
        AliOSS.getInstance(this).asyncPutObjectFromFile("vshow-file", uploadUrl, filePath, SendVoiceCallback(this, message, uploadUrl))
    }

    internal fun sendVoice(message: VoiceMessage) {
        // Content sent for a voice message: type "audio" with the message's url and duration.
        val chartObject = JSONObject()
        try {
            chartObject.put("type", "audio")
            chartObject.put("url", message.message!!.url)
            chartObject.put("duration", message.message!!.duration)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        post("coin/text").addParam("to_uid", chatUid).addParam("content", chartObject).start(SendMessageModel::class.java) { t ->
            if (t.requestErrorCode == ErrorCode.NO_ERROR) {
                message.message!!.state = 1
                message.message!!.createTime = t.serverMsg.created_at_ms.toLong()
                message.message!!.msgID = t.serverMsg.msg_id
                message.message!!.chat_text_id = t.serverMsg.chat_text_id
                val textJson = JSONObject(t.value).getJSONObject("msg").getJSONObject("data")
                message.message!!.json = textJson.toString()
                val giftTips = t.gift_text_tips
                if (!giftTips.isNullOrEmpty()) {
                    showNoBackHintLayout(giftTips)
                }
            } else {
                message.message!!.state = -1
                message.message!!.createTime = System.currentTimeMillis()
            }
            chatMessageManager.addOrUpdate(message)
        }
    }

    internal fun sendPhoto(message: ImageMessage) {
        // Content is the JSON already stored on the message, parsed with Gson.
        val jsonObject = JsonParser.parseString(message.message!!.json).asJsonObject
        post("coin/text").addParam("to_uid", chatUid).addParam("content", jsonObject).start(SendMessageModel::class.java) { t ->
            if (t.requestErrorCode == ErrorCode.NO_ERROR) {
                message.message!!.state = 1
                message.message!!.createTime = t.serverMsg.created_at_ms.toLong()
                message.message!!.msgID = t.serverMsg.msg_id
                message.message!!.chat_text_id = t.serverMsg.chat_text_id
                val textJson = JSONObject(t.value).getJSONObject("msg").getJSONObject("data")
                message.message!!.json = textJson.toString()
                val giftTips = t.gift_text_tips
                if (!giftTips.isNullOrEmpty()) {
                    showNoBackHintLayout(giftTips)
                }
            } else {
                message.message!!.state = -1
                message.message!!.createTime = System.currentTimeMillis()
            }
            chatMessageManager.addOrUpdate(message)
        }
    }

    private fun sendEmotion(emotion: EmotionList.EmotionData.Emotion) {
        val jsonObject = JSONObject()
        try {
            jsonObject.put("data_type", "motion")
            jsonObject.put("type", "motion")
            jsonObject.put("png", emotion.png)
            jsonObject.put("webp", emotion.webp)
            jsonObject.put("name", emotion.name)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val message = EmotionMessage(chatUid, avatar, nickname, jsonObject)
        // The content posted is re-parsed from the message's stored JSON rather than taken from
        // the local jsonObject.
        val jsonObject1 = JsonParser.parseString(message.message!!.json).asJsonObject
        ChatMessageEvent.getInstance().onUpdateMessage(message)
        post("coin/text").addParam("to_uid", chatUid).addParam("content", jsonObject1).start(SendMessageModel::class.java) { t ->
            if (t.requestErrorCode == ErrorCode.NO_ERROR) {
                message.message!!.state = 1
                message.message!!.createTime = t.serverMsg.created_at_ms.toLong()
                message.message!!.msgID = t.serverMsg.msg_id
                message.message!!.chat_text_id = t.serverMsg.chat_text_id
                val textJson = JSONObject(t.value).getJSONObject("msg").getJSONObject("data")
                message.message!!.json = textJson.toString()
                val giftTips = t.gift_text_tips
                if (!giftTips.isNullOrEmpty()) {
                    showNoBackHintLayout(giftTips)
                }
            } else {
                message.message!!.state = -1
                message.message!!.createTime = System.currentTimeMillis()
            }
            chatMessageManager.addOrUpdate(message)
        }
    }

    internal fun selPhoto() {
        // Single-image selection; the camera is offered only while AVChatStatusManager reports
        // idle, and the result comes back to onActivityResult with code 14.
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage()).isCamera(AVChatStatusManager.isIdle).imageEngine(GlideEngine.createGlideEngine()).theme(R.style.picture_default_style_vshow).isAndroidQTransform(false).selectionMode(1).isPreviewEggs(false).isPageStrategy(false).forResult(14)
    }

    private fun showNoBackHintLayout(hint: String) {
        // The text is updated every time, but the fade-in (400 ms delay, 400 ms linear) runs only
        // when the layout is not already visible. noBackClickView is shown along with it to catch
        // clicks.
        noBackHint.text = hint
        chatInputView?.hideKeyboard()
        if (noBackHintLayout.visibility != View.VISIBLE) {
            noBackHintLayout.animate().cancel()
            noBackHintLayout.alpha = 0f
            noBackHintLayout.visibility = View.VISIBLE
            noBackHintLayout.animate().alpha(1f).setStartDelay(400).setDuration(400).setInterpolator(LinearInterpolator()).setListener(null).start()
            noBackClickView.visibility = View.VISIBLE
        }
    }

    private fun sendVideo() {
        // Starts a video call with the current peer.
        AVChatManager.call(this, chatUid)
    }

    private fun initGiftDialog() {
        // Builds the dialog with a video gift page and a text-gift page; the confirm and send
        // handlers receive this activity.
        giftDialog = GiftDialog.Builder(this).addPage(AVChatGiftListView(this)).showTextGift(TextAndGiftListView(this), GiftConfirmHandler(this)).setOnSendGiftListener(GiftSendHandler(this)).build()
        giftDialog.getTips()?.onClick {
            showTips()
        }
    }

    private fun showTips() {
        // Toggles the popup open or closed.
        if (popupWindow.isShowing) {
            popupWindow.dismiss()
        } else {
            // Measuring with UNSPECIFIED gives the popup's natural height before it is shown.
            popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            val popHeight = popupView.measuredHeight
            val dialogLocation = IntArray(2)
            giftDialog.window!!.decorView.getLocationOnScreen(dialogLocation)
            // Placed 121 dp from the left with its bottom on the dialog's top edge. Example:
            // dialog top 1200 and popup height 150 give y = 1050.
            popupWindow.showAtLocation(window.decorView, Gravity.TOP or Gravity.START, ScreenUtil.dp2px(121), dialogLocation[1] - popHeight)
            giftDialog.setPopup(popupWindow)
        }
    }

    internal fun sendGift(giftLog: GiftLog) {
        // No network call here; the gift message is marked to play, set to state 1 and stored
        // straight away.
        giftLog.data.play = true
        val message = GiftMessage(chatUid, avatar, nickname, giftLog)
        message.message!!.state = 1
        chatMessageManager.addOrUpdate(message)
    }

    internal fun sendTextAndGift(giftLog: GiftLog) {
        giftLog.data.play = true
        val message = TextAndGiftMessage(chatUid, avatar, nickname, giftLog)
        message.message!!.state = 1
        chatMessageManager.addOrUpdate(message)
    }

    private fun more() {
        // Item ids: 1 clears history, 0 opens the homepage, 2 blocks, 3 reports. Only clearing
        // history is offered when chatUid is 0.
        val builder = BSheetDialog.Builder(this)
        builder.addItem(1, getString(R.string.clear_history))
        if (chatUid != 0) {
            builder.addItem(0, getString(R.string.check_homepage))
            builder.addItem(2, getString(R.string.pull_black))
            builder.addItem(3, getString(R.string.report))
        }
        builder.setOnItemClickListener(ChatMoreItemListener(this)).build().show()
    }

    internal fun addBlackList() {
        // On success the conversation is deleted and the screen closes.
        post("user-blacklist/create").addParam("uid", chatUid).start { it ->
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                MessageManager.getInstance().delete(chatUid)
                finish()
            }
        }
    }

    private fun inviteOpenVip() {
        // On success the banner is hidden and stays closed for this instance.
        post("coin/invite-open-vip").addParam("to_uid", chatUid).start { it ->
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                openVipLayout.visibility = View.GONE
                isCloseVIPGuide = true
            }
        }
    }

    /**
     * Returns true for the user's own messages and for messages from chatUid, false for everything
     * else. Own messages are added after 500 ms only when chatList has no entry with the same
     * msg_id and created_at_ms.
     */
    private val chatMsgReceiver: (JSONObject) -> Boolean = {
        val serverMsgBean = JSONUtil.fromJSON(it, ServerMsgBean::class.java)
        if (serverMsgBean.uid == PreferencesManager.uid) {
            chatRecycler.postDelayed({
                val list = mutableListOf<Message>()
                chatList.forEach { m ->
                    if (m.message!!.msgID == serverMsgBean.msg_id && m.message!!.createTime == serverMsgBean.created_at_ms.toLong()) {
                        list.add(m)
                    }
                }
                if (list.isEmpty()) {
                    ChatMessageManager.getInstance().addOrUpdate(MessageFactory.getMessage(serverMsgBean, it.optJSONObject("data")))
                }
            }, 500)
            true
        } else {
            // For the peer, in this order: money refresh for gender 2, VIP banner on "open_vip",
            // gift animation for non-combo gifts, revoke handling, then storing the message and
            // counting it as new.
            if (serverMsgBean.uid == chatUid) {
                Log.d("ChatMessage", "ChatActivity 拦截通知：${serverMsgBean.data.content}")
                Log.d("ChatMessage", "msg：$it")
                if (chatUid != 0 && PreferencesManager.userGender == 2) {
                    getUserData()
                }
                if ("open_vip" == serverMsgBean.data.data_type && PreferencesManager.userGender == 2) {
                    femaleShowVIPGuide()
                }
                if ("gift" == serverMsgBean.data.data_type && serverMsgBean.data.combo == 0) {
                    launchWithMainDispatcher {
                        JSONUtil.fromJSON(it, GiftLog::class.java).let { giftLog ->
                            serverMsgBean.data.play = true
                            chatGiftEffectView.addGiftLog(giftLog)
                        }
                    }
                }
                if ("msg_revoke" == serverMsgBean.data.special_type) {
                    // A revoke stops playback when the revoked message is the one playing, then
                    // deletes the stored message if it is found.
                    if (serverMsgBean.data.specialData != null && serverMsgBean.data.specialData!!.msgId == MediaUtil.getInstance().playId) {
                        MediaUtil.getInstance().stop()
                    }
                    val message = if (serverMsgBean.data.specialData != null) ChatMessageManager.getInstance().getMessageById(serverMsgBean.data.specialData!!.msgId) else null
                    if (message != null) {
                        ChatMessageManager.getInstance().delete(message)
                    }
                }
                ChatMessageManager.getInstance().addOrUpdate(MessageFactory.getMessage(serverMsgBean, it.optJSONObject("data")))
                newMsgCount++
                true
            } else {
                false
            }
        }
    }

    /**
     * Handler for connection status changes, registered in onCreate and unregistered in onDestroy.
     */
    private val mqttStatusReceiver: (isConnected: Boolean) -> Unit = MqttStatusHandler(this)

    private val registerChatMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Registers chatMsgReceiver again whenever the stopSpeedDating broadcast arrives.
            ChatMsgCenter.registerChatMsgReceiver(chatMsgReceiver)
        }
    }

    class WordsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The item layout's root view must itself be a TextView.
         */
        val itemWordsText: TextView = itemView as TextView
    }

    /**
     * Inner, so it reads the activity's mFastReplyList directly.
     */
    inner class WordsAdapter : RecyclerView.Adapter<WordsViewHolder>() {
        /**
         * The screen that owns the quick-reply list.
         */
        val activity: ChatActivity get() = this@ChatActivity
        private val inflater: LayoutInflater = LayoutInflater.from(this@ChatActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WordsViewHolder {
            return WordsViewHolder(inflater.inflate(R.layout.item_chat_words, parent, false))
        }

        override fun getItemCount(): Int {
            return mFastReplyList.size
        }

        override fun onBindViewHolder(holder: WordsViewHolder, position: Int) {
            holder.itemWordsText.text = mFastReplyList[position].text
            // The click action receives this adapter and the bound position.
            holder.itemWordsText.onClick(ChatActivityWordsAdapterOnBindAction(this, position))
        }
    }
}
