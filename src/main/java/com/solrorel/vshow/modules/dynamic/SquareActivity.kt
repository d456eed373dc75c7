/*
 * Shows a paged grid of newly registered users, lets the current user tick some of them, and sends
 * one greeting, as text or as an uploaded picture, to every ticked user. The grid is a single
 * RecyclerView2 hosted in a ViewPager. Finishing a fast scroll to the top resets newerPage to 1
 * and refetches; a load-more status raises newerPage and fetches the next page. Ticks are kept in
 * chatUpList, which the adapter reads on every bind and selectAll fills from newerList. A group
 * send posts once to coin/group, then posts one coin/text per uid the server reports, and finally
 * removeDataFromList drops the ticked users from the grid.
 */
package com.solrorel.vshow.modules.dynamic

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.gson.JsonParser
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.model.SendGroupMessageModel
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.chat.model.ImageMessage
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BugFixedViewPager
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import org.json.JSONObject

/**
 * newerList is the displayed order. selectAll fills chatUpList with references taken from
 * newerList, so removeAll in removeDataFromList removes exactly those rows.
 */
class SquareActivity : AppBarActivity() {
    lateinit var newerRecyclerView2: RecyclerView2
    lateinit var newerAdapter: NewerAdapter
    /**
     * Page number sent as "page", starting at 1. It is incremented before each load-more request
     * and reset to 1 before a refresh.
     */
    var newerPage = 1
    /**
     * Last page index seen by onPageSelected; the indicator is snapped only when a newly selected
     * index equals it, otherwise the index is just recorded.
     */
    private var pageScrolledPosition = 0
    /**
     * Assigned in initView before initRecyclerView reads its spanCount, and read by every
     * NewerViewHolder for item width, so it must be set before either runs.
     */
    private lateinit var squareItemAttributes: OtherUtil.GridViewItemAttributes
    /**
     * Pixel width of one tab, used to slide squareIndicator under the tabs.
     */
    private val tabSize = ScreenUtil.dp2px(164)
    /**
     * Upper bound on how many users selectAll ticks at once.
     */
    val maxSelectCount = 20
    var newerList = ArrayList<NewUserList.UserInfo>()
    var chatUpList = ArrayList<NewUserList.UserInfo>()//要搭讪的人列表
    var alreadyChatUpList = ArrayList<NewUserList.UserInfo>()//已经完成搭讪的人列表

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_square)
        setTitle(R.string.group_send)
        initView()
        // initView must run first so that the fast-scroll-complete listener, which resets
        // newerPage and calls getNewerData, is already registered.
        newerRecyclerView2.fastScrollToTop()
        // Paired with the removal in onDestroy for the same view.
        PressEffectUtil.addPressEffect(findViewById<TextView>(R.id.squareChatUpButton))
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(findViewById<TextView>(R.id.squareChatUpButton))
    }

    @SuppressLint("SetTextI18n")
    private fun initView() {
        val buttonLayout: View = LayoutInflater.from(this)
                .inflate(R.layout.square_activity_extra_button_layout, null, false)
        setExtraButtonLayout(buttonLayout)
        // The label shows cancel while checked. The chat-up bar is visible only when this box is
        // visible, checked and chatUpList is non-empty, judged on the list before it is cleared or
        // refilled below; selectAll then calls checkSquareLayout after refilling.
        findViewById<CheckBox>(R.id.massButton).setOnCheckedChangeListener { _, isChecked ->
            findViewById<CheckBox>(R.id.massButton).text = getString(if (isChecked) R.string.cancel else R.string.select_all)
            findViewById<LinearLayout>(R.id.squareChatUpLayout).visibility = if (findViewById<CheckBox>(R.id.massButton).visibility == View.VISIBLE && findViewById<CheckBox>(R.id.massButton).isChecked && chatUpList.isNotEmpty()) View.VISIBLE else View.GONE
            if (!isChecked) {//取消全选
                chatUpList.clear()
                findViewById<TextView>(R.id.squareChatUpButton).text = getString(R.string.square_chat_up, chatUpList.size)
            } else {
                selectAll()
            }
            newerAdapter.notifyDataSetChanged()//重置单选按钮
        }
        // The width passed is the screen width minus 24dp, matching the 12dp left and right
        // padding that initRecyclerView gives the grid.
        squareItemAttributes = OtherUtil.calcGridViewItemAttributes(ScreenUtil.screenWidth - ScreenUtil.dp2px(24), ScreenUtil.dp2px(160), ScreenUtil.dp2px(4), 2)
        findViewById<TextView>(R.id.squareAllTab).onClick {
            findViewById<BugFixedViewPager>(R.id.squareViewPager).currentItem = 0
        }
        findViewById<TextView>(R.id.squareNewerTab).onClick {
            findViewById<BugFixedViewPager>(R.id.squareViewPager).currentItem = 1
        }
        newerRecyclerView2 = initRecyclerView()
        newerAdapter = NewerAdapter()
        newerRecyclerView2.setAdapter(newerAdapter)
        newerRecyclerView2.enablePullToRefresh = false
        // Each load-more status advances newerPage by one before fetching, so successive requests
        // ask for pages 2, 3, 4 and so on; NewerDataCallback receives each response.
        newerRecyclerView2.setOnLoadStatusChangedListener { status ->
            if (status == LoadStatus.STATUS_LOADING_MORE) {
                newerPage++
                getNewerData()
            }
        }
        // Refresh path: page 1 is requested with the list put into the refreshing status.
        newerRecyclerView2.setFastScrollToTopCompleteListener {
            newerPage = 1
            newerRecyclerView2.loadStatus = LoadStatus.STATUS_REFRESHING
            getNewerData()
        }
        // A single page: instantiateItem always adds the same newerRecyclerView2 instance and
        // returns it as the page key, so isViewFromObject compares identity and destroyItem
        // detaches that same view.
        findViewById<BugFixedViewPager>(R.id.squareViewPager).adapter = object : PagerAdapter() {
            override fun isViewFromObject(view: View, ob: Any): Boolean {
                return view == ob
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(newerRecyclerView2)
                return newerRecyclerView2
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                val view = obj as View
                container.removeView(view)
            }

            override fun getCount(): Int {
                return 1
            }
        }
        findViewById<BugFixedViewPager>(R.id.squareViewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Offsets of exactly 0 or 1 are skipped and onPageSelected places the indicator
                // instead. For example, if tabSize is 400px, position 0 at offset 0.25 moves it to
                // 0*400 + 400*0.25 = 100.
                if (positionOffset > 0 && positionOffset < 1) {
                    findViewById<View>(R.id.squareIndicator).translationX = position * tabSize + tabSize * positionOffset
                }
            }

            override fun onPageSelected(index: Int) {
                // Snaps to the exact tab position only when the selected index equals the last
                // recorded one; otherwise it stores the index and leaves translationX where
                // onPageScrolled put it.
                if (pageScrolledPosition == index) {
                    findViewById<View>(R.id.squareIndicator).translationX = (tabSize * index).toFloat()
                } else {
                    pageScrolledPosition = index
                }
                // The mass-select box appears only on index 1, and only when userGender is 2 and
                // userGuildId is above 0.
                findViewById<CheckBox>(R.id.massButton).visibility = if (index == 1 && PreferencesManager.userGender == 2 && PreferencesManager.userGuildId > 0) View.VISIBLE else View.GONE
                if (index == 0) {
                    findViewById<TextView>(R.id.squareAllTab).setTextColor(resources.getColor(R.color.white))
                    findViewById<TextView>(R.id.squareNewerTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                    // Leaving for index 0 always hides the chat-up bar, whatever is ticked.
                    findViewById<LinearLayout>(R.id.squareChatUpLayout).visibility = View.GONE
                } else  {
                    findViewById<TextView>(R.id.squareAllTab).setTextColor(resources.getColor(R.color.disabledTextColor))
                    findViewById<TextView>(R.id.squareNewerTab).setTextColor(resources.getColor(R.color.white))
                }
            }

            override fun onPageScrollStateChanged(arg0: Int) {}
        })
        // Starts at a count of 0 because chatUpList is still empty here.
        findViewById<TextView>(R.id.squareChatUpButton).text = getString(R.string.square_chat_up, chatUpList.size)
        findViewById<TextView>(R.id.squareChatUpButton).onClick(ChatUpLayoutClickHandler(this))
    }

    /**
     * Reads squareItemAttributes.spanCount, so it may only be called after that field is assigned
     * in initView.
     */
    private fun initRecyclerView(): RecyclerView2 {
        return RecyclerView2(this).also {
            it.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            it.setPadding(ScreenUtil.dp2px(12), 0, ScreenUtil.dp2px(12), 0)
            it.layoutManager = GridLayoutManager(this, squareItemAttributes.spanCount)
            it.overScrollMode = View.OVER_SCROLL_NEVER
        }
    }

    /**
     * 全选
     */
    private fun selectAll() {
        // Ticks up to maxSelectCount users starting at the first visible row. With 15 loaded, all
        // 15 are ticked whatever the scroll position. With 50 loaded and row 10 first visible,
        // rows 10 to 29 are ticked. With 50 loaded and row 40 first visible, only rows 40 to 49
        // are ticked.
        chatUpList.clear()
        val manager = newerRecyclerView2.layoutManager as GridLayoutManager?
        val index = manager!!.findFirstVisibleItemPosition()
        if (newerList.size <= maxSelectCount) {
            chatUpList.addAll(newerList)
        } else {
            val size = newerList.size
            if (size >= index + maxSelectCount) {
                for (it in index until index + maxSelectCount) {
                    chatUpList.add(newerList[it])
                }
            } else {
                for (it in index until size) {
                    chatUpList.add(newerList[it])
                }
            }
        }
        // Rebinds from the first ticked row so each checkbox re-reads chatUpList. The mass
        // checkbox listener also calls notifyDataSetChanged right after this returns.
        newerAdapter.notifyItemRangeChanged(index, chatUpList.size)
        checkSquareLayout()
        findViewById<TextView>(R.id.squareChatUpButton).text = getString(R.string.square_chat_up, chatUpList.size)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 27 matches the request code passed to forResult in selPhoto. Only the first selected
        // item is used.
        if (requestCode == 27 && resultCode == Activity.RESULT_OK) {//发送图片
            val selectList: ArrayList<LocalMedia> = PictureSelector.obtainMultipleResult(data)as ArrayList<LocalMedia>
            if (selectList.isNotEmpty()) {
                PopLoading.show(this)
                // realPath is preferred when non-null and non-empty; otherwise path is used.
                val filename: String? = if (selectList[0].realPath != null && selectList[0].realPath.isNotEmpty()) selectList[0].realPath else selectList[0].path
                val options: BitmapFactory.Options = BitmapFactory.Options()
                // Bounds-only decoding fills outWidth and outHeight without allocating pixels. If
                // decoding fails, both are -1 and are sent as such.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(filename, options)
                val width: Int = options.outWidth
                val height: Int = options.outHeight
                val json = JSONObject()
                // An exception from put is only printed, so the JSON may be missing later fields.
                try {
                    json.put("data_type", "picture")
                    json.put("type", "picture")
                    json.put("filename", filename)
                    json.put("width", width)
                    json.put("height", height)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val uploadTask: UploadTask2 = UploadTask2(selectList)
                // The callback gets the local filename and the picture JSON built above, and the
                // upload runs through UploadTaskManager.
                val callback = SquareActivityUploadCallback(this, filename!!, json)
                UploadTaskManager.getInstance().addTask(uploadTask, callback)
            }
        }
    }

    /**
     * 查询新用户列表
     */
    internal fun getNewerData() {
        // newerPage must already hold the page wanted, since it is read when the request is built.
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("new_user_list", "union_id"))
                .addParam("page", newerPage)
                .start(NewUserList::class.java, NewerDataCallback(this))
    }

    internal fun selPhoto() {
        // Single selection of images only. The camera entry is offered only while
        // AVChatStatusManager.isIdle, and the result returns to onActivityResult with code 27.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .isCamera(AVChatStatusManager.isIdle)
                .imageEngine(GlideEngine.createGlideEngine())
                .theme(R.style.picture_default_style_vshow)
                .isAndroidQTransform(false)
                .selectionMode(1)
                .isPreviewEggs(false)
                .isPageStrategy(false)
                .forResult(27)
    }

    /**
     * 发送文字消息
     */
    internal fun sendGroupText(chatUpData: ChatUpList.ChatUpText) {
        // One coin/group request carries every ticked uid. The response's to_uid lists the uids
        // that succeeded, and each is matched back to chatUpList by comparing uid strings. A match
        // gets its own coin/text message carrying the chat-up id and is appended to
        // alreadyChatUpList; returned uids not found in chatUpList are skipped.
        PopLoading.show(this)
        post(this, "coin/group")
                .addParam("to_uid", getSelectedUidString())
                .addParam("content", chatUpData.content)
                .start(SendGroupMessageModel::class.java) { messageModel ->
                    if (messageModel.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (messageModel.to_uid != null && messageModel.to_uid.isNotEmpty()) {
                            for (s in messageModel.to_uid) {//遍历发送成功的id
                                val list = chatUpList.filter { info -> info.uid.toString() == s }
                                if (list.isNotEmpty()) {
                                    val info = list[0]
                                    val textMessage: TextMessage = TextMessage(info.uid, info.avatar, info.nickname, chatUpData.content)
                                    sendText(textMessage, chatUpData.id)
                                    alreadyChatUpList.add(info)
                                }
                            }
                            ToastUtils.showToast(R.string.send_success)
                            // Removes every ticked user from the grid, not only those listed in
                            // to_uid.
                            removeDataFromList()
                        } else {
                            ToastUtils.showToast(R.string.send_fail)
                        }
                    } else {
                        // On a request error, errMsg is toasted only when non-empty, and
                        // checkSquareLayout runs in both cases. The loading popup is dismissed
                        // after every branch.
                        if (messageModel.errMsg != null && messageModel.errMsg.isNotEmpty()) {
                            ToastUtils.showToast(messageModel.errMsg);
                            checkSquareLayout()
                        } else {
                            checkSquareLayout()
                        }
                    }
                    PopLoading.dismiss(this)
                }
    }

    private fun sendText(message: TextMessage, chatUpId: String) {
        val request = post(this, "coin/text")
                .addParam("to_uid", message.message!!.toUid)
                .addParam("content", message.message!!.content)
        // chat_up_id is added only when userGender is 2; otherwise the request carries just the
        // recipient and the content.
        if (PreferencesManager.userGender == 2) {
            request.addParam("chat_up_id", chatUpId)
        }
        // message.message must be non-null here, because both parameters above dereference it with
        // !!.
        request.start(SendMessageModel::class.java, TextSendResultHandler(message))
    }

    /**
     * 发送图片消息
     * @param json 图片信息
     */
    internal fun sendGroupPhoto(json: JSONObject) {
        // Same flow as sendGroupText, but the content is the picture JSON. Each per-user message
        // is built from the JSON's filename and is sent without a chat-up id.
        post(this, "coin/group")
                .addParam("to_uid", getSelectedUidString())
                .addParam("content", json)
                .start(SendGroupMessageModel::class.java) { messageModel ->
                    if (messageModel.requestErrorCode == ErrorCode.NO_ERROR) {
                        if (messageModel.to_uid != null && messageModel.to_uid.isNotEmpty()) {
                            for (s in messageModel.to_uid) {//遍历发送成功的id
                                val list = chatUpList.filter { info -> info.uid.toString() == s }
                                if (list.isNotEmpty()) {
                                    val info = list[0]
                                    val imageMessage = ImageMessage(info.uid, info.avatar, info.nickname, json.optString("filename"), json)
                                    sendPhoto(imageMessage)
                                    alreadyChatUpList.add(info)
                                }
                            }
                            ToastUtils.showToast(R.string.send_success)
                            removeDataFromList()
                        } else {
                            ToastUtils.showToast(R.string.send_fail)
                        }
                    } else {
                        if (messageModel.errMsg != null && messageModel.errMsg.isNotEmpty()) {
                            ToastUtils.showToast(messageModel.errMsg);
                            checkSquareLayout()
                        } else {
                            checkSquareLayout()
                        }
                    }
                    PopLoading.dismiss(this)
                }
    }

    private fun sendPhoto(message: ImageMessage) {
        // The message's stored JSON string is reparsed into a Gson object so it is posted as an
        // object rather than as a string; unparsable text throws here.
        val element = JsonParser.parseString(message.message!!.json)
        val json = element.asJsonObject
        post(this, "coin/text")
                .addParam("to_uid", message.message!!.toUid)
                .addParam("content", json)
                .start(SendMessageModel::class.java, PhotoSendResultHandler(message))
    }

    /**
     * 获取选中人的id
     * @return String id字符串
     */
    private fun getSelectedUidString(): String {
        // An empty chatUpList, or one holding only the user's own uid, gives an empty string.
        val builder: StringBuilder = StringBuilder()
        for ((index, info) in chatUpList.withIndex()) {
            // The current user's own uid is never sent. A separator goes before every uid after
            // the first one written, so uids 5, 7 and 9 give "5,7,9".
            if (info.uid != PreferencesManager.uid) {
                builder.append(if (builder.isEmpty()) "" else ",").append(info.uid)
            }
        }
        return builder.toString()
    }

    /**
     * 发送成功后删除数据
     */
    internal fun removeDataFromList() {
        // Must run before chatUpList.clear(), because it uses the ticked entries to know which
        // rows to drop.
        newerList.removeAll(chatUpList)
        newerAdapter.notifyDataSetChanged()
        // If the box was checked, unchecking it fires its listener, which clears chatUpList and
        // refreshes the grid again.
        findViewById<CheckBox>(R.id.massButton).isChecked = false
        chatUpList.clear()
        checkSquareLayout()
        // Puts the list into the load-more status, the status that the listener set in initView
        // answers by advancing newerPage and fetching.
        newerRecyclerView2.setLoadStatus(LoadStatus.STATUS_LOADING_MORE, true)
    }

    /**
     * Reads newerList directly, so any change to that list must be followed by a notify call on
     * this adapter.
     */
    inner class NewerAdapter : RecyclerView.Adapter<NewerViewHolder>() {
        val activity = this@SquareActivity
        private val inflater: LayoutInflater = LayoutInflater.from(this@SquareActivity)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewerViewHolder {
            return NewerViewHolder(inflater.inflate(R.layout.item_square, parent, false))
        }

        override fun onBindViewHolder(holder: NewerViewHolder, position: Int) {
            // Added on every bind and removed in onViewRecycled, so each recycled holder is
            // cleared before it is reused.
            PressEffectUtil.addPressEffect(holder.avatar, holder.video)
            val userInfo = newerList[position]
            // The price is shown only for gender 2 with a videoChatPrice above 0, but the text is
            // set either way.
            holder.price.visibility = if (userInfo.gender == 2 && userInfo.videoChatPrice > 0) View.VISIBLE else View.GONE
            holder.price.text = getString(R.string._chat_coins, userInfo.videoChatPrice.toString())
            ImageLoader.displayImage(this@SquareActivity, userInfo.avatar, holder.avatar, 168, 168)
            holder.nickname.text = userInfo.nickname
            // Joined with dots, e.g. the female label, then 23, then the country's display name,
            // gives "<female>.23.<country>".
            holder.info.text = getString(if (userInfo.gender == 2) R.string.sex_female else R.string.sex_male) + '.' + userInfo.age + '.' + LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(userInfo.country))
            holder.checkBox.visibility = View.VISIBLE
            // The listener is replaced before isChecked is restored below. That way the
            // programmatic change reaches the listener for this row's user, not the user a
            // recycled holder was bound to before.
            holder.checkBox.setOnCheckedChangeListener(NewerCheckChangeListener(this, userInfo, holder))
            holder.avatar.onClick(NewerUserClickHandler(this, userInfo))
            holder.video.onClick(NewerCallClickHandler(this, userInfo))
            holder.layout.onClick(NewerCheckToggleHandler(holder))
            // The tick state is derived from chatUpList by uid, so it survives rebinds and
            // recycling.
            holder.checkBox.isChecked = chatUpList.any { userInfo.uid == it.uid }
        }

        override fun getItemCount(): Int {
            return newerList.size
        }

        override fun onViewRecycled(holder: NewerViewHolder) {
            PressEffectUtil.removePressEffect(holder.avatar, holder.video)
            super.onViewRecycled(holder)
        }
    }

    inner class NewerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val layout: ConstraintLayout = itemView.findViewById(R.id.itemSquareLayout)
        val price: TextView = itemView.findViewById(R.id.itemSquarePrice)
        val avatar: RoundImageView = itemView.findViewById(R.id.itemSquareAvatar)
        val nickname: TextView = itemView.findViewById(R.id.itemSquareNickname)
        val info: TextView = itemView.findViewById(R.id.itemSquareInfo)
        val video: TextView = itemView.findViewById(R.id.itemSquareVideo)
        val checkBox: CheckBox = itemView.findViewById(R.id.itemSquareSel)

        /**
         * Sets the item width from squareItemAttributes and keeps a 160:210 aspect ratio, e.g. a
         * width of 320 gives a height of 420. The cast requires the item root's parent to be a
         * LinearLayout.
         */
        init {
            val params = layout.layoutParams as LinearLayout.LayoutParams
            params.width = squareItemAttributes.itemWidth
            params.height = params.width * 210 / 160
            layout.layoutParams = params
        }
    }
}
