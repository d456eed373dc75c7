/*
 * Lets a logged-in user report a target with some text and one picked image. The image is uploaded
 * first, and the report is then posted with the uploaded file name. The companion `to` passes
 * type, typeID and toUid as intent extras, and onCreate copies them into fields before building
 * the view. Tapping the image opens a single-image picker whose result comes back in
 * onActivityResult under code 18 and replaces mImageList. A long press can clear the image. submit
 * needs both text and an image, and a loading popup stays up until the post returns or the upload
 * fails.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog

class ReportActivity : RootActivity() {

    /**
     * These defaults, an empty string and -1, stay when the intent lacks the extra, and submit
     * sends them unchanged as type, type_id and to_uid.
     */
    var type = ""
    var typeID = ""
    var toUid = -1

    companion object {
        /**
         * The screen starts only when UserHelper.checkIdentity calls back with true. Otherwise the
         * call does nothing.
         */
        fun to(context: Context, type: String, typeID: String, toUid: Int) {
            UserHelper.checkIdentity(context) { isLogin ->
                if (isLogin) {
                    val start = Intent(context, ReportActivity::class.java)
                        .putExtra("type", type)
                        .putExtra("typeID", typeID)
                        .putExtra("toUid", toUid)
                    context.startActivity(start)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type")!!
        }
        if (intent.hasExtra("typeID")) {
            typeID = intent.getStringExtra("typeID")!!
        }
        if (intent.hasExtra("toUid")) {
            toUid = intent.getIntExtra("toUid", -1)
        }

        setContentView(R.layout.activity_report)

        val topLine = findViewById<View>(R.id.reportTopLine)
        // The cast requires reportTopLine's parent to be a ConstraintLayout. Setting topMargin to
        // the status bar height pushes the header below the status bar.
        val layoutParams = topLine.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.topMargin = ScreenUtil.statusBarHeight

        initView()
        PressEffectUtil.addPressEffect(
            findViewById(R.id.reportBack),
            findViewById(R.id.reportSave)
        )
    }

    /**
     * Holds the picked image. Only a picker result replaces it, and only the delete confirmation
     * clears it. submit uploads whatever it holds.
     */
    var mImageList = arrayListOf<LocalMedia>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // 18 must match the forResult(18) request in selPhoto. Cancelled or unrelated results
            // leave mImageList unchanged.
            18 -> if (resultCode == Activity.RESULT_OK) {
                data?.let {
                    // Replaces the previous selection rather than adding to it. An empty result
                    // still replaces the list but leaves the old preview image on screen.
                    mImageList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                    if (mImageList.isNotEmpty()) {
                        val media = mImageList[0]
                        // Prefers realPath and falls back to path when realPath is null or empty.
                        // For example, media with an empty realPath is shown from path.
                        val uri = if (media.realPath.isNullOrEmpty()) {
                            media.path
                        } else {
                            media.realPath
                        }
                        ImageLoader.displayImage(
                            this,
                            uri,
                            findViewById(R.id.reportImage)
                        )
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Undoes the press effect added in onCreate on the same two views.
        PressEffectUtil.removePressEffect(
            findViewById(R.id.reportBack),
            findViewById(R.id.reportSave)
        )
    }

    private fun initView() {
        findViewById<ImageView>(R.id.reportBack).onClick {
            finish()
        }

        findViewById<TextView>(R.id.reportSave).onClick {
            submit()
        }

        findViewById<RoundImageView>(R.id.reportImage).onClick {
            if (PermissionUtil.hasPermissions(*ActivityPermissionRequest.SELECT_PHOTO)) {
                selPhoto()
            } else {
                // selPhoto runs only when the permission is granted. On denial nothing more
                // happens here beyond whatever PermissionUtil does with the hint resource.
                PermissionUtil.requestPermissions(R.string.select_photo_permission_denied_hint, ActivityPermissionRequest.SELECT_PHOTO) { success ->
                    if (success) {
                        selPhoto()
                    }
                }
            }
        }

        findViewById<RoundImageView>(R.id.reportImage).setOnLongClickListener {

            // With no image there is nothing to delete. Returning true still consumes the long
            // press.
            if (mImageList.isEmpty()) return@setOnLongClickListener true

            BSheetDialog.Builder(this)
                .addItem(0, R.string.delete)
                .setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
                    override fun onItemClick(position: Int) {
                        // Position 0 is the only item added to the sheet, the delete entry.
                        if (position == 0) {
                            SelectDialog.Builder(this@ReportActivity)
                                .setMessage(R.string.delete_image_sure)
                                .setListener { position, tag ->
                                    if (position == 0) {
                                        mImageList.clear()
                                        findViewById<RoundImageView>(R.id.reportImage).setImageResource(R.drawable.xc_add)
                                    }
                                }.build().show()
                        }
                    }
                }).build().show()
            return@setOnLongClickListener true
        }

        findViewById<EditText>(R.id.reportContent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                val count = s.toString().length
                // The counter updates only while the length is at most 250. A longer text leaves
                // the counter showing its previous value. For example, typing past 250 one
                // character at a time leaves it at "250/250".
                if (count <= 250) {
                    findViewById<TextView>(R.id.reportCount).text = "$count/250"
                }
            }
        })
    }

    fun selPhoto() {

        // 启动图片选择器
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .isCamera(AVChatStatusManager.isIdle)
            .imageEngine(GlideEngine.createGlideEngine())
            .theme(R.style.picture_default_style_vshow)
            .isAndroidQTransform(false) // android Q版本下是否需要拷贝文件至应用沙盒内
            .selectionMode(PictureConfig.SINGLE)
            .isPreviewEggs(false)
            .isPageStrategy(false)
            .forResult(18)
    }

    private fun submit() {
        val reportContent = findViewById<EditText>(R.id.reportContent).text.toString().trim()

        // Content is trimmed, so whitespace-only text counts as empty. The checks run in this
        // order: both missing shows report_no_all, then missing text shows report_tips, then a
        // missing image shows report_no_image.
        if ((reportContent.isEmpty() && mImageList.isEmpty())) {
            ToastUtils.showToast(R.string.report_no_all)
            return
        }
        if (reportContent.isEmpty()) {
            ToastUtils.showToast(R.string.report_tips)
            return
        }

        if (mImageList.isEmpty()) {
            ToastUtils.showToast(R.string.report_no_image)
            return
        }

        // 显示加载圈
        PopLoading.show(this)

        //上传举报图片
        UploadTaskManager.getInstance().addTask(UploadTask2(mImageList), object : IUploadCallback {
            override fun onSuccess(code: Int, fileItems: ArrayList<UploadFile?>) {
                // Only the first uploaded item is used. An upload with an empty list or an empty
                // file name takes the failure branch instead of posting.
                if (fileItems.isNotEmpty() && !fileItems[0]!!.file_name.isNullOrEmpty()) {

                    //提交举报
                    post(this@ReportActivity, "user-report/create")
                        .addParam("type_id", typeID)
                        .addParam("type", type)
                        .addParam("to_uid", toUid)
                        .addParam("content", reportContent)
                        .addParam("pics", fileItems[0]!!.file_name)
                        .start {
                            // finish runs only on NO_ERROR, so any other result keeps the screen
                            // open with its inputs for another try. The popup is dismissed in both
                            // cases.
                            if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                ToastUtils.showToast(R.string.report_success)
                                finish()
                            }
                            PopLoading.dismiss(this@ReportActivity)
                        }
                } else {
                    // Here and in onFailure, the toast and the dismiss are run through
                    // launchWithMainDispatcher.
                    launchWithMainDispatcher(this@ReportActivity) {
                        ToastUtils.showToast(R.string.upload_failure)
                        PopLoading.dismiss(this@ReportActivity)
                    }
                }
            }

            override fun onFailure(code: Int, errorCode: Int, errorType: Int) {
                launchWithMainDispatcher(this@ReportActivity) {
                    ToastUtils.showToast(R.string.upload_failure)
                    PopLoading.dismiss(this@ReportActivity)
                }
            }
        })
    }
}
