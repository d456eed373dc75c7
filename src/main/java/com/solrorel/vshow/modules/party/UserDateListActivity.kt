/*
 * Shows one user's dates in a paged, pull-to-refresh list and lets the viewer sign up for a date,
 * optionally attaching a photo. onCreate reads the uid, sets up the list and a local broadcast
 * receiver, then loads page 1 through getDataFromServer, which shares the page counter with the
 * refresh and load-more listeners. Broadcasts keep the list in step with changes made elsewhere,
 * fetching single dates through getDate. A sign-up with a photo runs permission, gallery picker,
 * onActivityResult, upload and finally the date/apply request, with signUpDateId and
 * signUpCallback carrying the pending date across those steps.
 */
package com.solrorel.vshow.modules.party

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Gravity

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.DateDetail
import com.solrorel.vshow.model.DynamicList
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.recyclerview2.LoadStatus
import com.solrorel.vshow.widgets.recyclerview2.RecyclerView2
import kotlinx.android.synthetic.main.activity_user_date_list.*

class UserDateListActivity : AppBarActivity() {

    private var uid: Int = 0
    // 1-based page of the list last requested; reset to 1 on refresh and stepped back when a later
    // page fails.
    private var page = 1
    private lateinit var dateAdapter: DateAdapter
    // Date id and callback of the sign-up in progress; only one is held at a time, so a new signUp
    // call replaces the previous one, and both are cleared only after a successful apply.
    private var signUpDateId = ""
    private var signUpCallback: ((dateId: String) -> Unit)? = null
    private var broadcastManager: LocalBroadcastManager? = null

    // Follows, adds, updates or removes dates in the list; without an id it scrolls to the top
    private val mAdDownLoadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("id")) {
                // For the follow action this id is the creator's uid; for every other action it is
                // a date id.
                val dateId = intent.getStringExtra("id")!!
                val isFollow = intent.getStringExtra("action") == "followUser"
                if (isFollow) {
                    val follow = intent.getIntExtra("isFollow", 0)
                    // Every item by that creator is updated, since one user may have several dates
                    // in the list.
                    dateAdapter.getAll().forEachIndexed { index, dynamic ->
                        if (dynamic.created_by_user.uid.toString() == dateId) {
                            dynamic.created_by_user.isFav = follow
                            dateAdapter.updateDynamic(index, dynamic)
                        }
                    }
                } else if (intent.getStringExtra("action") == "addDate") {
                    // pos is ignored when adding, so -1 is passed.
                    getDate(dateId, true, -1)
                } else {
                    // forEachIndexed has no early exit, so if the id appears more than once the
                    // last index wins; -1 means the date is not listed and the broadcast is
                    // dropped.
                    var position = -1
                    dateAdapter.getAll().forEachIndexed { index, dynamic ->
                        if (dynamic.id == dateId) {
                            position = index
                        }
                    }
                    if (position > -1) {
                        if (intent.getStringExtra("action") == "delete") {
                            dateAdapter.removeData(position)
                        } else {
                            // Any action other than delete refetches the date and replaces it at
                            // the same index.
                            getDate(dateId, false, position)
                        }
                    }
                }
            } else {
                // Reaching the top then reloads page 1 through the listener set in initView.
                dateList.fastScrollToTop()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_date_list)
        title = getString(R.string.date_list_title)

        uid = intent.getIntExtra("uid", 0)
        if (uid == 0) {
            finish()
        }
        initView()
        receiveAdDownload()
        getDataFromServer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                // photo picker result
                39 -> {
                    // Single selection was requested, but the result is handled as a list; nothing
                    // happens if it is empty.
                    val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                    if (selectList.isNotEmpty()) {
                        PopLoading.show(this)
                        UploadTaskManager.getInstance()
                            .addTask(UploadTask2(selectList), object : IUploadCallback {
                                override fun onSuccess(
                                    taskId: Int,
                                    fileItems: ArrayList<UploadFile>
                                ) {
                                    // Upload callbacks switch to the main dispatcher before
                                    // touching toasts and the loading popup.
                                    launchWithMainDispatcher {
                                        if (fileItems.isEmpty()) {
                                            ToastUtils.showToast(R.string.upload_failure)
                                            PopLoading.dismiss(this@UserDateListActivity)
                                        } else {
                                            PopLoading.dismiss(this@UserDateListActivity)
                                            // joinToString separates with ", ", so spaces are then
                                            // stripped: names a.jpg and b.jpg become
                                            // "a.jpg,b.jpg". Spaces inside a name are removed too.
                                            val photo = fileItems.joinToString { it.file_name }
                                                .replace(" ", "")
                                            signUp(photo)
                                        }
                                    }
                                }

                                override fun onFailure(taskId: Int, errorCode: Int, status: Int) {
                                    launchWithMainDispatcher {
                                        ToastUtils.showToast(R.string.release_failure)
                                        PopLoading.dismiss(this@UserDateListActivity)
                                    }
                                }
                            })
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in receiveAdDownload, so broadcasts stop reaching the
        // adapter once the activity is destroyed.
        broadcastManager?.unregisterReceiver(mAdDownLoadReceiver)
    }

    // The id and callback are stored because the photo path returns through onActivityResult, not
    // through this call. With selectPhoto false the apply is sent at once with an empty photo
    // string. If permission is denied nothing is sent, and the stored values stay until the next
    // call.
    fun signUp(dateId: String, selectPhoto: Boolean, callback: (dateId: String) -> Unit) {
        signUpDateId = dateId
        signUpCallback = callback
        if (selectPhoto) {
            PermissionUtil.requestPermissions(
                R.string.select_photo_permission_denied_hint,
                ActivityPermissionRequest.SELECT_PHOTO
            ) { allGranted ->
                if (allGranted) {
                    // The request code given to forResult must match the branch in
                    // onActivityResult; the camera is offered only while AVChatStatusManager
                    // reports idle.
                    PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .isCamera(AVChatStatusManager.isIdle)
                        .imageEngine(GlideEngine.createGlideEngine())
                        .theme(R.style.picture_default_style_vshow)
                        .isAndroidQTransform(false).selectionMode(PictureConfig.SINGLE)
                        .isPreviewEggs(false).isPageStrategy(false).forResult(39)
                }
            }
        } else {
            // Resolves to the one-argument overload below, which posts the apply.
            signUp("")
        }
    }

    private fun initView() {
        dateList.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        (dateList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        dateList.setOnLoadStatusChangedListener { newLoadStatus ->
            if (newLoadStatus == LoadStatus.STATUS_REFRESHING) {
                page = 1
                getDataFromServer()
            } else if (newLoadStatus == LoadStatus.STATUS_LOADING_MORE) {
                // Incremented before the request; getDataFromServer steps it back if the request
                // fails.
                page++
                getDataFromServer()
            }
        }
        dateList.setFastScrollToTopCompleteListener {
            // Putting the list in refreshing state shows the indicator while page 1 is fetched.
            page = 1
            dateList.setLoadStatus(LoadStatus.STATUS_REFRESHING)
            getDataFromServer()
        }
        dateAdapter = DateAdapter(this)
        dateList.adapter = dateAdapter
    }

    // Posts date/apply for signUpDateId with the comma-joined photo names, or an empty string when
    // there are none. On success it shows a dialog, hands the id to the stored callback and clears
    // the pending state; on failure that state is kept. The loading popup is dismissed in both
    // cases.
    internal fun signUp(photo: String) {
        PopLoading.show(this)
        post("date/apply")
            .addParam("id", signUpDateId)
            .addParam("photos", photo)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    AlertDialog.Builder(this).setTitle(R.string.sign_up_success)
                        .setMessage(R.string.sign_up_success_hint)
                        .setMessageGravity(Gravity.CENTER).build().show()
                    signUpCallback?.invoke(signUpDateId)
                    signUpDateId = ""
                    signUpCallback = null
                }
                PopLoading.dismiss(this@UserDateListActivity)
            }
    }

    private fun receiveAdDownload() {
        broadcastManager = LocalBroadcastManager.getInstance(this)
        val intentFilter = IntentFilter()
        // Only this action is received; senders supply the id and action extras read in
        // mAdDownLoadReceiver.
        intentFilter.addAction("com.solrorel.vshow.action.updateDate")
        broadcastManager!!.registerReceiver(mAdDownLoadReceiver, intentFilter)
    }

    private fun getDataFromServer() {
        post("user/info")
            .addParam("infos", Apis.getApiUserInfo("dynamic_list"))
            .addParam("data_type", 2)
            .addParam("page", page)
            .addParam("uid", uid)
            .start(DynamicList::class.java) {
                var loadStatus = LoadStatus.STATUS_NORMAL
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    // The list is cleared only after a successful page-1 response, so a failed
                    // refresh keeps the old rows.
                    if (page == 1) {
                        dateAdapter.clear()
                    }
                    // An empty or missing list marks the end of the data; on page 1 this leaves
                    // the list empty after clearing.
                    if (it.dynamic_list.isNullOrEmpty()) {
                        loadStatus = LoadStatus.STATUS_NO_MORE_DATA
                    } else {
                        dateAdapter.addAll(it.dynamic_list)
                    }
                } else {
                    // Undoes the increment made before load-more: page 3 fails, page drops to 2,
                    // and the next load-more asks for 3 again. Page 1 is never lowered.
                    if (page > 1) {
                        page--
                    }
                    loadStatus = LoadStatus.STATUS_LOAD_FAILED
                }
                // The status is set on success and failure alike, ending the refreshing or
                // loading-more state.
                dateList.setLoadStatus(loadStatus)
            }
    }

    private fun getDate(dateId: String, isAdd: Boolean, pos:Int) {
        // Failed requests are ignored, leaving the list unchanged.
        post("dynamic/view").addParam("id", dateId).start(DateDetail::class.java) {
            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                if (isAdd) {
                    dateAdapter.addNewDynamic(it.data)
                } else {
                    dateAdapter.updateDynamic(pos, it.data)
                }
            }
        }
    }
}
