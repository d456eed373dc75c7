/*
 * Shows a paged list of new users and lets an eligible user send one greeting, as text or as a
 * picked image, to many of them at once. getDataFromServer fills userList page by page.
 * NearAdapter binds userList, and its row checkboxes add to or remove from chatUpList. The mass
 * button switches group-send mode on and off and preselects rows through selectAll; sendGroupText
 * and sendGroupPhoto post to the server with the selected uids, then removeDataFromList drops
 * those users and loads more. The host must hand over the bottom bar views through setLinerLayout
 * and setChatUpButton, or the bar and its count are never shown.
 */
package com.solrorel.vshow.modules.main

import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.gson.JsonParser
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.VShowApplication
import com.solrorel.vshow.base.BaseFragment
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.model.ChatUpList
import com.solrorel.vshow.model.NewUserList
import com.solrorel.vshow.model.NewUserList.UserInfo
import com.solrorel.vshow.model.SendGroupMessageModel
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.chat.model.ImageMessage
import com.solrorel.vshow.modules.chat.model.SendMessageModel
import com.solrorel.vshow.modules.chat.model.TextMessage
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.CommentUserViewHolder
import com.solrorel.vshow.modules.user.HomePageActivity
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.fragment_newer.*
import org.json.JSONObject

/**
 * Selection state lives in chatUpList and list state in userList and page, and every callback here
 * shares them on the main thread.
 */
class IndexNewerFragment : BaseFragment() {

    override val layoutId: Int get() {
        return R.layout.fragment_newer
    }

    override val title: String get() {
        return VShowApplication.instance.getString(R.string.square_newer)
    }

    /**
     * Backs the adapter; new pages are appended only where contains (UserInfo equality) finds no
     * match, so entries already shown are not repeated.
     */
    private val userList = ArrayList<UserInfo>()
    internal lateinit var nearAdapter: NearAdapter
    /**
     * Stays null until the host calls setLinerLayout, and every visibility update on the bar is
     * skipped until then.
     */
    internal var newerChatUpLayout: LinearLayout? = null
    private var newerChatUpButton: TextView? = null
    /**
     * Holds the recipients picked for a group send, drawn from userList; a row shows as checked
     * when its uid is in this list.
     */
    internal var chatUpList = ArrayList<UserInfo>()
    /**
     * Only selectAll applies this cap; checking rows by hand adds entries without consulting it.
     */
    internal val maxSelectCount = 20

    override fun initView() {
        nearList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        nearList.isFocusableInTouchMode = false
        (nearList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        nearList.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                // Setting page to 1 makes the response handler clear userList before it adds the
                // new data.
                page = 1
                getDataFromServer()
                val mainActivity = activity
                if (mainActivity is MainActivity) {
                    mainActivity.refreshSquare()
                }
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                // Page is raised before the request; on failure the response handler lowers it
                // again, so the next load-more asks for the same page.
                page++
                getDataFromServer()
            }
        }
        // After a fast scroll to top the list reloads from page 1 and is put into the refreshing
        // state, so it shows progress while the request runs.
        nearList.setFastScrollToTopCompleteListener {
            page = 1
            nearList.loadStatus = LoadStatus.STATUS_REFRESHING
            getDataFromServer()
        }
        // Pull-to-refresh starts off; onRangeChanged and unchecking the mass button are what turn
        // it on.
        nearList.enablePullToRefresh = false
        nearAdapter = NearAdapter()
        nearList.adapter = nearAdapter
        massButton?.setOnCheckedChangeListener { _, check ->
            massButton?.let {
                it.text = getString(if (check) R.string.cancel else R.string.group_send)
            }
            newerChatUpLayout?.let { ll ->
                ll.visibility = if (massButton.visibility == View.VISIBLE) {
                    if (massButton.isChecked && chatUpList.isNotEmpty()) View.VISIBLE else View.GONE
                } else View.GONE
            }
            // Unchecking empties the selection, resets the bar count to 0 and allows
            // pull-to-refresh again; checking preselects rows through selectAll and keeps
            // pull-to-refresh off while in group-send mode.
            if (!check) {
                chatUpList.clear()
                newerChatUpButton!!.text = getString(R.string.square_chat_up, chatUpList.size)
                nearList.enablePullToRefresh = true
            } else {
                selectAll()
                nearList.enablePullToRefresh = false
            }
            // Full rebind so each row's checkbox visibility follows the new mode.
            nearAdapter.notifyDataSetChanged()
        }
        newerChatUpButton?.onClick {
            // The button is disabled for 1500 ms to absorb repeated taps, and the picker opens
            // only when someone is selected.
            newerChatUpButton?.isEnabled = false
            if (chatUpList.size > 0) {
                selPhoto()
            }
            newerChatUpButton?.postDelayed({
                newerChatUpButton?.isEnabled = true
            }, 1500)
        }
    }

    override fun onLazyLoad() {
        // The first load goes through here: fastScrollToTop ends in the listener set in initView,
        // which requests page 1.
        nearList.fastScrollToTop()
    }

    override fun onResume() {
        super.onResume()
        // Brings back the bar that onPause hid, using the current selection.
        checkSquareLayout()
    }

    override fun onPause() {
        super.onPause()
        // The bar belongs to the host, so it is hidden while this fragment is not in front.
        newerChatUpLayout?.visibility = View.GONE
    }

    fun backTop() {
        // In group-send mode nothing happens, which keeps the scroll position and the selection;
        // otherwise the list scrolls to top, and that reloads page 1.
        if (massButton != null && massButton.visibility == View.VISIBLE && massButton.isChecked) {
        } else {
            nearList.fastScrollToTop()
        }
    }

    /**
     * Current page number; 1 means the next response replaces userList instead of appending to it.
     */
    private var page = 1
    private fun getDataFromServer() {
        post("user/info")
            .addParam("infos", Apis.getApiUserInfo("new_user_list", "union_id"))
            .addParam("page", page)
            .start(NewUserList::class.java) {
                var status = LoadStatus.STATUS_NORMAL
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // Only the first page saves union_id as the user's guild id and decides
                    // whether the mass button shows: it shows for userGender 2 with union_id above
                    // 0.
                    if (page == 1) {
                        userList.clear()
                        PreferencesManager.editUserInfo().setUserGuildId(it.union_id).apply()
                        if (massButton != null) {
                            massButton.visibility = if (PreferencesManager.userGender == 2 && it.union_id > 0) View.VISIBLE else View.GONE
                        }
                    }
                    // An empty or null page marks the end of the data, and no further load-more is
                    // offered.
                    if (it.data.isNullOrEmpty()) {
                        status = LoadStatus.STATUS_NO_MORE_DATA
                        nearAdapter.notifyDataSetChanged()
                    } else {
                        // 去重
                        val requestData = ArrayList<UserInfo>()
                        for (info in it.data!!) {
                            if (!userList.contains(info)) {
                                requestData.add(info)
                            }
                        }
                        userList.addAll(requestData)
                        nearAdapter.notifyDataSetChanged()
                    }
                    // When group-send mode is on but nothing is selected, for example after
                    // removeDataFromList cleared the selection and loaded more, the new rows are
                    // preselected.
                    if (massButton != null && massButton.isChecked && chatUpList.isEmpty()) {
                        selectAll()
                    }
                } else {
                    // Rolls back the page raised for load-more; if page 3 fails, page becomes 2
                    // and the next load-more asks for 3 again.
                    if (page > 1) {
                        page--
                    }
                    status = LoadStatus.STATUS_LOAD_FAILED
                }

                // The list status is set only after userList and the adapter are up to date.
                nearList.loadStatus = status
            }
    }

    /**
     * After 100 ms shows the bar only if someone is selected and writes the selection count into
     * the button text; it does not look at the mass button state.
     */
    internal fun checkSquareLayout() {
        newerChatUpLayout?.let { layout ->
            layout.postDelayed({
                newerChatUpLayout!!.visibility = when (chatUpList.isNotEmpty()) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
                if (chatUpList.isNotEmpty()) {
                    layout.let {
                        newerChatUpButton!!.text = getString(R.string.square_chat_up, chatUpList.size)
                    }
                }
            }, 100)
        }
    }

    fun setLinerLayout(newerChatUpLayout: LinearLayout) {
        this.newerChatUpLayout = newerChatUpLayout
    }

    fun setChatUpButton(newerChatUpButton: TextView) {
        this.newerChatUpButton = newerChatUpButton
    }

    /**
     * Reads the image size without decoding pixels, builds the picture message JSON and hands the
     * media to UploadTaskManager with a ChatUpImagesCallback; the loading popup shown here is
     * dismissed in sendGroupPhoto.
     */
    fun chatUpImages(mImageList: ArrayList<LocalMedia>?) {
        if (!mImageList.isNullOrEmpty()) {
            PopLoading.show(context!!)

            // Prefers realPath and falls back to path when realPath is null or empty; only the
            // first picked item is described in the JSON.
            val filePath =
                if (mImageList[0].realPath.isNullOrEmpty())
                    mImageList[0].path
                else
                    mImageList[0].realPath
            val options = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // inJustDecodeBounds fills only outWidth and outHeight; if the file cannot be decoded,
            // BitmapFactory leaves both at -1.
            BitmapFactory.decodeFile(filePath, options)
            val width = options.outWidth
            val height = options.outHeight
            val json = JSONObject().apply {
                try {
                    put("data_type", "picture")
                    put("type", "picture")
                    put("filename", filePath)
                    put("width", width)
                    put("height", height)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            UploadTaskManager.getInstance().addTask(UploadTask2(mImageList), ChatUpImagesCallback(this, filePath, json))
        }
    }

    /**
     * 根据滑动范围控制下拉刷新的启用和关闭
     */
    fun onRangeChanged(range: Float) {
        try {
            // Pull-to-refresh is allowed only outside group-send mode and only when range is
            // exactly 0; a failure here, such as nearList not being ready yet, is ignored.
            nearList.enablePullToRefresh = massButton != null && !massButton.isChecked && range == 0.0f
        } catch (e: Throwable) {
        }
    }

    private fun selectAll() {
        // Preselects at most maxSelectCount users starting from the first visible row. With 15
        // users all 15 are taken; with 50 users and row 10 first visible, rows 10 to 29; with 50
        // users and row 40 first visible, rows 40 to 49.
        if (PreferencesManager.userGender == 2 && PreferencesManager.userGuildId > 0) {
            chatUpList.clear()
            val iconPosition =
                (nearList.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            if (userList.size <= maxSelectCount) {
                chatUpList.addAll(userList)
            } else {
                if (userList.size >= iconPosition + maxSelectCount) {
                    for (i in iconPosition until iconPosition + maxSelectCount) {
                        chatUpList.add(userList[i])
                    }
                } else {
                    for (i in iconPosition until userList.size) {
                        chatUpList.add(userList[i])
                    }
                }
            }
            // Rebinds only the changed rows, starting at 0 when every user was taken and at the
            // first visible row otherwise.
            nearAdapter.notifyItemRangeChanged(if (userList.size <= maxSelectCount) 0 else iconPosition, chatUpList.size)
            checkSquareLayout()
        }
    }

    // 以下：群发打招呼
    internal fun sendGroupPhoto(json: JSONObject) {
        post("coin/group")
            .addParam("to_uid", getSelectedUidString())
            .addParam("content", json)
            .start(SendGroupMessageModel::class.java) { resp ->
                if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                    if (!resp.to_uid.isNullOrEmpty()) {
                        for (toUid in resp.to_uid) {
                            // 给每一个发送成功的人添加记录
                            val targetInfo = chatUpList.filter { user ->
                                user.uid.toString() == toUid
                            }
                            if (targetInfo.isNotEmpty()) {
                                val uid = targetInfo[0].uid
                                val avatar = targetInfo[0].avatar
                                val nickname = targetInfo[0].nickname
                                // The cover is the local file name stored in the JSON by
                                // chatUpImages.
                                val cover = json.optString("filename")
                                val message = ImageMessage(uid, avatar, nickname, cover, json)
                                sendPhoto(message)
                            }
                        }
                        ToastUtils.showToast(R.string.send_success)
                        removeDataFromList()
                    } else ToastUtils.showToast(R.string.send_fail)
                } else {
                    if (!resp.errMsg.isNullOrEmpty()) ToastUtils.showToast(resp.errMsg)
                    checkSquareLayout()
                }
                context?.let { PopLoading.dismiss(it) }
            }
    }

    private fun sendPhoto(message: ImageMessage) {
        // Parses the message JSON into a Gson object so it is sent as a nested object instead of a
        // string; only a failure is reported to the user.
        val jsonObj = JsonParser.parseString(message.message!!.json).asJsonObject
        post("coin/text")
            .addParam("to_uid", message.message!!.toUid)
            .addParam("content", jsonObj)
            .start(SendMessageModel::class.java) { resp ->
                if (resp.requestErrorCode != ErrorCode.NO_ERROR) {
                    ToastUtils.showToast(R.string.send_fail)
                }
            }
    }

    /**
     * Works like sendGroupPhoto but shows its own loading popup and sends chatUpData.content to
     * each accepted recipient through sendText.
     */
    internal fun sendGroupText(chatUpData: ChatUpList.ChatUpText) {
        PopLoading.show(context!!)

        post("coin/group")
            .addParam("to_uid", getSelectedUidString())
            .addParam("content", chatUpData.content)
            .start(SendGroupMessageModel::class.java) { resp ->
                if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                    if (!resp.to_uid.isNullOrEmpty()) {
                        for (toUid in resp.to_uid) {
                            // 给每一个发送成功的人添加记录
                            val targetInfo = chatUpList.filter { user ->
                                user.uid.toString() == toUid
                            }
                            if (targetInfo.isNotEmpty()) {
                                val message = TextMessage(targetInfo[0].uid, targetInfo[0].avatar, targetInfo[0].nickname,
                                    chatUpData.content)
                                sendText(message, chatUpData.id)
                            }
                        }
                        ToastUtils.showToast(R.string.send_success)
                        removeDataFromList()
                    } else ToastUtils.showToast(R.string.send_fail)
                } else {
                    if (!resp.errMsg.isNullOrEmpty()) ToastUtils.showToast(resp.errMsg)
                    checkSquareLayout()
                }
                PopLoading.dismiss(this@IndexNewerFragment.context)
            }
    }

    private fun sendText(message: TextMessage, chatUpId: String) {
        val request = post("coin/text")
            .addParam("to_uid", message.message!!.toUid)
            .addParam("content", message.message!!.content)
        // The greeting id is attached only when userGender is 2.
        if (PreferencesManager.userGender == 2) {
            request.addParam("chat_up_id", chatUpId)
        }
        request.start(SendMessageModel::class.java) { resp ->
            if (resp.requestErrorCode != ErrorCode.NO_ERROR) {
                ToastUtils.showToast(R.string.send_fail)
            }
        }
    }

    internal fun selPhoto() {
        // Opens a single-image picker whose camera is offered only while
        // AVChatStatusManager.isIdle; the result comes back under request code 27 and is not read
        // in this class.
        PictureSelector.create(activity)
            .openGallery(PictureMimeType.ofImage())
            .isCamera(AVChatStatusManager.isIdle)
            .imageEngine(GlideEngine.createGlideEngine())
            .theme(R.style.picture_default_style_vshow)
            .isAndroidQTransform(false) // 是否需要处理Android Q 拷贝至应用沙盒的操作
            .selectionMode(PictureConfig.SINGLE)
            .isPreviewEggs(false)   // 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
            .isPageStrategy(false)
            .forResult(27)
    }

    // 拼接选中用户的 uid（排除自己）
    private fun getSelectedUidString(): String {
        val stringBuilder = StringBuilder()
        for ((index, user) in chatUpList.withIndex()) {
            if (user.uid != PreferencesManager.uid) {
                // A comma separates the entries. For uids 5,
                // 7, 9 this gives "5,7,9". The current user's uid is left out.
                if (stringBuilder.isNotEmpty()) stringBuilder.append(",")
                stringBuilder.append(user.uid)
            }
        }
        // Returns an empty string when nobody is selected or when the only selected user is the
        // current user.
        return stringBuilder.toString()
    }

    // 群发完毕后，移除列表中的数据，并智能刷新
    internal fun removeDataFromList() {
        // Removes every selected user, not only those the server accepted, and then clears the
        // selection.
        userList.removeAll(chatUpList)
        nearAdapter.notifyDataSetChanged()
        chatUpList.clear()
        checkSquareLayout()
        // While more pages may exist a load-more starts, and its response preselects again; at the
        // end of the data the remaining rows are preselected directly if the mode is still on.
        if (nearList.loadStatus != LoadStatus.STATUS_NO_MORE_DATA) {
            nearList.setLoadStatus(LoadStatus.STATUS_LOADING_MORE, true)
        } else if (massButton != null && massButton.isChecked) {
            selectAll()
        }
    }

    /**
     * Binds userList rows and writes checkbox changes straight into the outer chatUpList.
     */
    inner class NearAdapter : RecyclerView.Adapter<CommentUserViewHolder>() {

        internal val fragment get() = this@IndexNewerFragment

        /**
         * Built from the activity when the adapter is created in initView.
         */
        private val inflater = LayoutInflater.from(activity)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentUserViewHolder {
            return CommentUserViewHolder(inflater.inflate(R.layout.item_near, parent, false))
        }

        override fun getItemCount(): Int {
            return userList.size
        }

        override fun onBindViewHolder(holder: CommentUserViewHolder, position: Int) {
            val info = userList[position]
            PressEffectUtil.addPressEffect(holder.itemNearAvatar, holder.itemNearFav,
                holder.itemNearPhotoOne, holder.itemNearPhotoTwo, holder.itemNearPhotoThird)
            // 加载头像
            ImageLoader.displayImage(
                context!!,
                info.avatar,
                holder.itemNearAvatar,
                168,
                168
            )
            // 基本信息
            holder.itemNearNickname.text = info.nickname
            // The old-nickname field is always hidden in this list.
            holder.itemNearOldNickname.visibility = View.GONE
            // 是否在线
            holder.itemNearOnline.visibility = if (info.is_online == 1) View.VISIBLE else View.GONE
            // 在线状态指示
            holder.itemNearOnlineView.visibility = if (info.is_online == 1) View.VISIBLE else View.GONE
            // 年龄星座
            holder.itemNearAge.text = "${info.age}${if (info.detailData.constellation.isNotEmpty()) "·${info.detailData.constellation}" else ""}"
            // 职业
            if (info.detailData.job.isNotEmpty()) {
                holder.itemNearJob.visibility = View.VISIBLE
                holder.itemNearJob.text = info.detailData.job
                // The selected state is set after a 400 ms delay, once the job text is bound and
                // visible.
                holder.itemNearJob.postDelayed({
                    holder.itemNearJob.isSelected = true
                }, 400)
            } else {
                holder.itemNearJob.visibility = View.GONE
            }
            // 距离
            holder.itemNearDistance.visibility = if (!ChannelLibrary.isAbroad() && info.distance_text.isNotEmpty()) View.VISIBLE else View.GONE
            holder.itemNearDistance.text = info.distance_text
            // 地区
            holder.itemNearArea.text =
                if (info.country == "CN" && info.detailData.city.isNotEmpty()) {
                    "${if (info.detailData.province.isNotEmpty() && info.detailData.province != info.detailData.city) "${info.detailData.province}·" else ""}${info.detailData.city}"
                } else {
                    val code = LocaleUtil.getCountryCode(info.country)
                    LocaleUtil.getCountryCodeDisplayName(code)
                }
            // 搭讪或私聊图标
            holder.itemNearFav.setImageResource(
                if (info.isFirstChat == 0) R.drawable.ic_dashan_shouye
                else R.drawable.ic_siliao_shouye
            )
            // 是否显示选择框
            holder.itemNearSel.visibility = if (
                PreferencesManager.userGender == 2 &&
                PreferencesManager.userGuildId > 0 &&
                massButton != null &&
                massButton.isChecked) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // The old listener is removed before setting isChecked, so a recycled holder does not
            // add or remove the previous row's user while its state is being restored.
            holder.itemNearSel.setOnCheckedChangeListener(null)
            // Checked state comes from uid matching, so a selected user stays checked even as a
            // different UserInfo instance.
            holder.itemNearSel.isChecked = chatUpList.any { user -> user.uid == info.uid }
            holder.itemNearSel.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Adds without checking for duplicates or maxSelectCount, then refreshes the
                    // bar count.
                    chatUpList.add(info)
                } else {
                    chatUpList.remove(info)
                }
                checkSquareLayout()
            }
            // 点击监听
            holder.itemView.onClick {
                if (context != null) {
                    HomePageActivity.to(context!!, info.uid)
                }
            }
            holder.itemNearAvatar.onClick {
                if (context != null) {
                    HomePageActivity.to(context!!, info.uid)
                }
            }
            holder.itemNearFav.onClick {
                // Disabled for 1500 ms so repeated taps do not send twice through SquarePageUtils.
                holder.itemNearFav.isEnabled = false
                SquarePageUtils.sendMessage(context, info)
                holder.itemNearFav.postDelayed({
                    holder.itemNearFav.isEnabled = true
                }, 1500)
            }

            holder.itemNearPhotoOne.onClick {
                if (context != null) {
                    HomePageActivity.to(context!!, info.uid)
                }
            }
            holder.itemNearPhotoTwo.onClick {
                if (context != null) {
                    HomePageActivity.to(context!!, info.uid)
                }
            }
            holder.itemNearPhotoThird.onClick {
                if (context != null) {
                    HomePageActivity.to(context!!, info.uid)
                }
            }

            // The photo strip is always hidden, so the three photo click handlers above only take
            // effect if this changes.
            holder.itemNearPhotoLayout.visibility = View.GONE
        }

        override fun onViewRecycled(holder: CommentUserViewHolder) {
            super.onViewRecycled(holder)
            // Removes the press effects that onBindViewHolder added to the same five views.
            PressEffectUtil.removePressEffect(holder.itemNearAvatar, holder.itemNearFav,
                holder.itemNearPhotoOne, holder.itemNearPhotoTwo, holder.itemNearPhotoThird)
        }
    }
}
