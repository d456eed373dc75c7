/*
 * Shows one dynamic post with its comment thread in a paginated list, and lets the user comment,
 * reply, delete or report it. The post id comes from the intent. An optional serialized Dynamic
 * lets the adapter draw at once while the postponed shared-element enter transition waits for the
 * list. initData fetches page pageIndex of "dynamic/view", replacing adapter content on page 1 and
 * appending after that; the list's load-status callback drives refresh and load-more. Reply state
 * is set by reply and read by the send handler, and it is cleared after a successful send or when
 * the keyboard hides with an empty input. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, closes or refreshes the screen when the post changes elsewhere.
 */
package com.solrorel.vshow.modules.dynamic

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.SharedElementCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.model.AddComment
import com.solrorel.vshow.model.Dynamic
import com.solrorel.vshow.model.DynamicDetail
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.chat.observer.IndexMsgEvent
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.user.ReportActivity
import com.solrorel.vshow.modules.user.UserHelper
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.util.JSONUtil
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.CommentInputView
import com.solrorel.vshow.widgets.SelectDialog
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import kotlinx.android.synthetic.main.activity_dynamic_detail.*

class DynamicDetailActivity : AppBarActivity() {

    // Key for every request and for matching broadcasts; if no "id" extra arrives it stays empty
    // and onCreate calls finish.
    var dynamicId: String = ""
    // Sent only by markRead as the id of the interaction to mark read.
    private var interactId: String = ""
    // Starts as the intent's copy and is replaced by each successful initData response; while null
    // the more button does nothing and the comment bar is hidden.
    private var dynamic: Dynamic? = null
    private lateinit var moreButton : ImageView

    // One-based page of comments, reset to 1 on refresh, raised on load-more and lowered again
    // when that load fails.
    private var pageIndex = 1

    lateinit var commentAdapter: DynamicCommentAdapter

    // Empty means a top-level comment; otherwise it is sent as parent_id.
    var replyCommentId: String = ""
    var replyToUser : User? = null
    // -1 means no reply target; a value above -1 makes the adapter insert the new comment relative
    // to that adapter position.
    var replyCommentPosition = -1

    // Cleared on back press because the shared-element callback also runs during the return
    // transition, where the comment keyboard must not open.
    var isEnter : Boolean = true

    var action : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("id")) {
            dynamicId = intent.getStringExtra("id") ?: ""
        }

        if (intent.hasExtra("interactId")) {
            interactId = intent.getStringExtra("interactId") ?: ""
        }

        if (intent.hasExtra("dynamic")) {
            // Used only for the first draw and the enter transition; the server response later
            // replaces it.
            dynamic = JSONUtil.fromJSON<Dynamic>(intent.getStringExtra("dynamic"), Dynamic :: class.java)
        }

        action = intent.getStringExtra("action") ?: ""

        // The enter transition stays paused until initView resumes it once the list has been
        // posted to.
        postponeEnterTransition()
        setContentView(R.layout.activity_dynamic_detail)

        moreButton = ImageView(this)
        val parentParams = ConstraintLayout.LayoutParams(ScreenUtil.dp2px(40), ScreenUtil.dp2px(44))
        moreButton.layoutParams = parentParams
        moreButton.setPadding(ScreenUtil.dp2px(12), ScreenUtil.dp2px(12), ScreenUtil.dp2px(8), ScreenUtil.dp2px(12))
        moreButton.setImageResource(R.drawable.my_back_more)
        moreButton.onClick {
            dynamic?.let {
                more(it.created_by_user.uid)
            }
        }
        setExtraButtonLayout(moreButton)
        setTitle(R.string.dynamic_detail)

        // There is no post to load without an id, so the screen closes.
        if (dynamicId.isEmpty()) {
            finish()
        }

        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onSharedElementEnd(
                sharedElementNames: MutableList<String>?,
                sharedElements: MutableList<View>?,
                sharedElementSnapshots: MutableList<View>?
            ) {
                super.onSharedElementEnd(
                    sharedElementNames,
                    sharedElements,
                    sharedElementSnapshots
                )
                // A 300 ms delay after the shared element settles opens the input, and only when
                // the screen was started with action "comment".
                if (action == "comment" && isEnter) {
                    dynamicDetailList.postDelayed({
                        comment()
                    }, 300)
                }
            }
        })

        initView()
        initData()

        receiveAdDownload()

        PressEffectUtil.addPressEffect(moreButton)
    }

    override fun onPause() {
        super.onPause()
        // Stops shared media playback so audio or video does not continue after leaving the
        // screen.
        if (MediaUtil.getInstance().player.isPlaying) {
            MediaUtil.getInstance().stop()
        }
    }

    override fun onBackPressed() {
        // Scrolling to the top brings the first item back on screen for the return transition.
        // Posting the finish lets that scroll lay out first, and the isFinishing check stops
        // repeated back presses from finishing twice.
        dynamicDetailList.scrollToPosition(0)

        isEnter = false
        dynamicDetailList.post {
            if (!this.isFinishing) {
                setResult(-2)
                finishAfterTransition()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null-safe because broadcastManager is only assigned in receiveAdDownload.
        broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)
        PressEffectUtil.removePressEffect(moreButton)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // For request code 26 the result is relayed as a local broadcast, whatever resultCode or
        // data hold.
        if (requestCode == 26 ) {
            val localBroadcastManager = LocalBroadcastManager.getInstance(this)
            localBroadcastManager.sendBroadcast(Intent("com.solrorel.vshow.action.dynamicListToHomepageResult"))
        }
    }

    private var downEv: MotionEvent? = null
    // A tap above the comment input hides the keyboard
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (dynamicDetailComment != null && ev != null) {
            if (ev.action == MotionEvent.ACTION_DOWN) {
                // A copy is kept because the framework may recycle the original event after
                // dispatch, and the previous copy is recycled first so it is not leaked.
                downEv?.recycle()
                downEv = MotionEvent.obtain(ev)
            } else if (ev.action == MotionEvent.ACTION_UP) {
                downEv?.let {
                    val dx = Math.abs(ev.x - it.x)
                    val dy = Math.abs(ev.y - it.y)
                    // Movement under 5 px on both axes counts as a tap, so scrolls and drags leave
                    // the keyboard alone; for example, a down at (100, 200) and an up at (103,
                    // 204) is a tap.
                    if (dx < 5 && dy < 5) {
                        val location = IntArray(2)
                        dynamicDetailComment.getLocationOnScreen(location)
                        // rawY and getLocationOnScreen both use screen coordinates, so this tests
                        // whether the tap lies above the top of the input bar.
                        if (ev.rawY < location[1]) {
                            dynamicDetailComment.hideKeyboard()
                        }
                    }
                }
            }
        }

        // The event is always passed on, so a tap that hides the keyboard still reaches the view
        // under it.
        return super.dispatchTouchEvent(ev)
    }

    // Leaves the reply fields as they are; they are reset after a send or when the keyboard hides
    // with empty text.
    fun comment() {
        dynamicDetailComment.inputEdit.requestFocus()
        dynamicDetailComment.inputEdit.hint = getString(R.string.dynamic_detail_comment_hint)
        dynamicDetailComment.showSoftInputKeyboard()
    }

    fun reply(toUser: User, commentId: String, commentPos : Int) {
        // The target is stored before focusing so the next send carries parent_id and to_uid.
        replyToUser = toUser
        replyCommentId = commentId
        replyCommentPosition = commentPos

        dynamicDetailComment.inputEdit.requestFocus()
        dynamicDetailComment.inputEdit.hint = getString(R.string.reply) + toUser.nickname + ":"
        dynamicDetailComment.showSoftInputKeyboard()
    }

    private fun initView() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.setRecycleChildrenOnDetach(true)
        dynamicDetailList.layoutManager = layoutManager
        dynamicDetailList.isFocusableInTouchMode = false
        (dynamicDetailList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        dynamicDetailList.setPreloadOffset(1)
        // Refresh restarts at page 1; load-more requests the next page.
        dynamicDetailList.setOnLoadStatusChangedListener {
            if (it == LoadStatus.STATUS_REFRESHING) {
                pageIndex = 1
                initData()
            } else if (it == LoadStatus.STATUS_LOADING_MORE) {
                pageIndex++
                initData()
            }
        }

        commentAdapter = DynamicCommentAdapter(this)
        dynamicDetailList.adapter = commentAdapter
        dynamic?.let {
            commentAdapter.setDynamic(it)
            // Posts with video wait 64 ms before the transition resumes, and other posts wait one
            // message-queue pass.
            if (it.video_list.isNullOrEmpty()) {
                dynamicDetailList.post {
                    startPostponedEnterTransition()
                }
            } else {
                dynamicDetailList.postDelayed({
                    startPostponedEnterTransition()
                }, 64)
            }
        }

        // The 256-character limit is put in front of any filters the input already has, keeping
        // them.
        dynamicDetailComment.inputEdit.filters = arrayOf(InputFilter.LengthFilter(256), *dynamicDetailComment.inputEdit.filters)
        dynamicDetailComment.inputEdit.inputType = InputType.TYPE_CLASS_TEXT
        dynamicDetailComment.setOnActionListener(object: CommentInputView.OnActionListener {
            override fun onMessageSend(message: String) {
                // Blank or whitespace-only messages are dropped without a request.
                if (message.trim().isEmpty()) {
                    return
                }

                // The request is sent only when the identity check reports true.
                UserHelper.checkIdentity(this@DynamicDetailActivity) {
                    if (it) {
                        post(this@DynamicDetailActivity, "comment/create")
                            .addParam("created_in", "dynamic")
                            .addParam("created_in_id", dynamicId)
                            .addParam("content", message).apply {
                                if (replyCommentId.isNotEmpty()) {
                                    addParam("parent_id", replyCommentId)
                                }
                                replyToUser?.let {
                                    addParam("to_uid", it.uid)
                                }
                            }.start(AddComment :: class.java) {
                                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                    DynamicManager.updateDynamic(this@DynamicDetailActivity, dynamicId)
                                    // The second argument tells the adapter whether this is a
                                    // reply placed at replyCommentPosition.
                                    commentAdapter.addComment(it.data, replyCommentPosition > -1, replyCommentPosition)

                                    // Resetting the reply state makes the next send a top-level
                                    // comment again.
                                    if (replyCommentId.isNotEmpty() || replyToUser != null) {
                                        replyToUser = null
                                        replyCommentId = ""
                                        replyCommentPosition = -1
                                    }

                                    dynamicDetailComment.inputEdit.hint = getString(R.string.dynamic_detail_comment_hint)

                                    dynamicDetailComment.inputEdit.clearFocus()
                                    dynamicDetailComment.hideKeyboard()
                                }
                            }
                    }
                }
            }

            override fun onKeyboardHeightChanged(keyboardHeight: Int) {
            }

            override fun onKeyboardShow(keyboardHeight: Int) {

            }

            // Hiding the keyboard with empty text drops the reply target; if a draft remains, the
            // target is kept with it.
            override fun onKeyboardHide(keyboardHeight: Int) {
                if (dynamicDetailComment.inputEdit.text.toString().trim().isEmpty()) {
                    replyCommentId = ""
                    replyToUser = null
                    replyCommentPosition = -1
                    dynamicDetailComment.inputEdit.clearFocus()
                    dynamicDetailComment.inputEdit.hint = getString(R.string.dynamic_detail_comment_hint)
                }
            }
        })
    }

    private fun initData() {
        post(this, "dynamic/view").addParam("id", dynamicId).addParam("page", pageIndex)
            .start(DynamicDetail :: class.java) {
                var loadStatus = LoadStatus.STATUS_NORMAL

                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    dynamic = it.data
                    // An empty comment list marks the end of paging, including on page 1.
                    if (dynamic!!.comment_list.isNullOrEmpty()) {
                        loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                    }

                    // Page 1 replaces everything shown, and later pages append the comments
                    // carried in the response.
                    if (pageIndex == 1) {
                        commentAdapter.setDynamic(dynamic!!)
                    } else {
                        commentAdapter.addAll(dynamic!!)
                    }
                } else {
                    // The failed page is remembered before rollback; for example, if page 3 fails,
                    // pageIndex goes back to 2 so the next load-more asks for 3 again. A failure
                    // on page 1 closes the screen.
                    val failedPage = pageIndex
                    if (pageIndex > 1) {
                        pageIndex--
                    }
                    loadStatus = LoadStatus.STATUS_LOAD_FAILED

                    if (failedPage == 1) {
                        finishAfterTransition()
                    }
                }

                dynamicDetailList.setLoadStatus(loadStatus)
                // The comment bar is shown only once a post exists, either from the intent or from
                // a response.
                dynamicDetailComment.visibility = if (dynamic == null) View.GONE else View.VISIBLE
            }
    }

    private fun markRead() {
        post(this, "user/interactive-read").addParam("id", interactId)
            .start {
                // On success IndexMsgEvent is told to update its message state.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    IndexMsgEvent.getInstance().onUpdateMessage(-2)
                }
            }
    }

    private fun more(createUserId: Int) {
        val builder = BSheetDialog.Builder(this)
        // The author sees only delete (item id 0), and anyone else sees only report (item id 1).
        if (createUserId == PreferencesManager.uid) {
            builder.addItem(0, R.string.delete)
        } else {
            builder.addItem(1, getString(R.string.report))
        }
        builder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
            override fun onItemClick(id: Int) {
                when (id) {
                    0 -> {
                        SelectDialog.Builder(this@DynamicDetailActivity)
                            .setMessage(R.string.delete_dynamic_sure)
                            .setListener { position, isFinish ->
                                when(position) {
                                    // Position 0 of the confirmation dialog is the confirming
                                    // choice, and only that sends the delete request.
                                    0 -> {
                                        post(this@DynamicDetailActivity, "dynamic/delete")
                                            .addParam("id", dynamicId)
                                            .start {
                                                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                                    // DynamicManager is told about the deletion before
                                                    // the screen closes.
                                                    DynamicManager.deleteDynamic(this@DynamicDetailActivity, dynamicId)
                                                    ToastUtils.showToast(R.string.delete_success)
                                                    finish()
                                                }
                                            }
                                    }
                                }
                            }.build().show()
                    }

                    1 -> {
                        // Opens the report screen with type "dynamic", this post's id and the
                        // author's uid.
                        ReportActivity.to(this@DynamicDetailActivity, "dynamic", dynamicId, createUserId)
                    }
                }
            }
        }).build().show()
    }

    private var broadcastManager: LocalBroadcastManager? = null

    private fun receiveAdDownload() {
        broadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.solrorel.vshow.action.updateDynamic")
        broadcastManager!!.registerReceiver(mAdDownLoadReceiver, intentFilter)
    }

    // Handles "updateDynamic" broadcasts. A matching post id closes the screen for action "delete"
    // and reloads the post for anything else. A "followUser" broadcast whose id equals the
    // author's uid as text, for example "42" for uid 42, also reloads the post.
    private val mAdDownLoadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            if (intent.hasExtra("id")) {
                val id = intent.getStringExtra("id")!!

                if (id == dynamicId) {
                    if (intent.getStringExtra("action") == "delete") {
                        finish()
                    } else {
                        getDynamic(id)
                    }
                } else if (intent.getStringExtra("action") == "followUser" && id == dynamic?.created_by_user?.uid?.toString()) {
                    // dynamic cannot be null here, because the uid comparison above only matches
                    // when it is set.
                    getDynamic(dynamic!!.id)
                }
            }
        }
    }


    // Fetches page 1 only to update the shown post through updateDynamic, leaving pageIndex and
    // the load status unchanged; a failed request is ignored.
    private fun getDynamic(id: String) {
        post(this, "dynamic/view").addParam("id", id).addParam("page", 1)
            .start(DynamicDetail :: class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    commentAdapter.updateDynamic(it.data)
                }
            }
    }
}
