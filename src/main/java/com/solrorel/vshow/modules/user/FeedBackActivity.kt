/*
 * Collects a feedback message and at most one optional image, then posts them to
 * "feedback/create". onCreate inflates the layout and calls initView, which wires the back, submit
 * and image views and the character counter. Tapping the image checks photo permission and opens
 * the picker with request code 30; onActivityResult stores the picked media in mImageList and
 * previews the first item, and a long press can clear it. submit sends the text directly when
 * mImageList is empty; otherwise it first uploads through UploadTaskManager and then posts the
 * returned file name.
 */
package com.solrorel.vshow.modules.user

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

class FeedBackActivity : RootActivity() {

  companion object {
    fun to(context: Context) {
      val intent = Intent(context, FeedBackActivity::class.java)
      context.startActivity(intent)
    }
  }

  /**
   * Replaced as a whole on each picker result and cleared on delete; submit picks its path by
   * whether it is empty, and only index 0 is ever shown or uploaded.
   */
  private var mImageList: ArrayList<LocalMedia> = arrayListOf()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_feedback)
    val reportTopLine = findViewById<View>(R.id.reportTopLine)
    (reportTopLine.layoutParams as ConstraintLayout.LayoutParams).topMargin = ScreenUtil.statusBarHeight
    val reportTitle = findViewById<TextView>(R.id.reportTitle)
    reportTitle.text = getString(R.string.feedback)
    initView()
    val views = arrayOf<View>(findViewById<ImageView>(R.id.reportBack), findViewById<TextView>(R.id.reportSave))
    PressEffectUtil.addPressEffect(*views)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // 30 matches forResult(30) in selPhoto; any other request code, or a cancelled result, is
    // ignored.
    if (requestCode == 30 && resultCode == RESULT_OK) {
      // 图片选择结果回调
      data?.let {
        // Overwrites any earlier selection instead of appending to it.
        mImageList = PictureSelector.obtainMultipleResult(it) as ArrayList<LocalMedia>
        if (mImageList.isNotEmpty()) {
          val media = mImageList[0]
          // Uses the real path when it is non-empty and falls back to getPath when it is null or
          // empty.
          val imagePath = if (!media.getRealPath().isNullOrEmpty()) media.getRealPath() else media.getPath()
          val view: RoundImageView = findViewById(R.id.reportImage)
          ImageLoader.displayImage(this, imagePath, view)
        }
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Removes the press effects that onCreate added to the same two views.
    val views = arrayOf<View>(findViewById<ImageView>(R.id.reportBack), findViewById<TextView>(R.id.reportSave))
    PressEffectUtil.removePressEffect(*views)
  }

  private fun initView() {
    onClick(findViewById(R.id.reportBack)) { finish() }
    onClick(findViewById(R.id.reportSave)) { submit() }
    onClick(findViewById(R.id.reportImage)) {
      // If permission is already granted the picker opens at once; otherwise it opens only when
      // the request callback reports true.
      if (PermissionUtil.hasPermissions(*ActivityPermissionRequest.SELECT_PHOTO)) {
        selPhoto()
      } else {
        PermissionUtil.requestPermissions(R.string.select_photo_permission_denied_hint, ActivityPermissionRequest.SELECT_PHOTO) { result -> if (result) selPhoto() }
      }
    }
    findViewById<View>(R.id.reportImage).setOnLongClickListener {
      // Returns true either way, so the long press is consumed; with no image there is nothing to
      // delete and no sheet appears.
      if (mImageList.isEmpty()) return@setOnLongClickListener true
      BSheetDialog.Builder(this)
          .addItem(0, R.string.delete).setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
            override fun onItemClick(which: Int) {
              when (which) {
                0 -> { //删除图片
                  SelectDialog.Builder(this@FeedBackActivity)
                      .setMessage(R.string.delete_image_sure)
                      .setListener { index, select ->
                        if (index == 0) {
                          mImageList.clear()
                          findViewById<RoundImageView>(R.id.reportImage).setImageResource(R.drawable.xc_add)
                        }
                      }
                      .build().show()
                }
              }
            }
          })
          .build().show()
      true
    }
    findViewById<EditText>(R.id.reportContent).setHint(R.string.feedback_hint)
    findViewById<EditText>(R.id.reportContent).addTextChangedListener(object : TextWatcher {
      override fun afterTextChanged(s: Editable?) {
        val length = s.toString().length
        // The counter changes only up to 250 characters; past that it keeps its last value, e.g.
        // typing the 251st character leaves "250/250".
        if (length <= 250) findViewById<TextView>(R.id.reportCount).text = "$length/250"
      }

      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
  }

  /**
   * 打开图片选择器
   */
  fun selPhoto() {
    // Single selection mode, with the camera offered only while AVChatStatusManager.isIdle; the
    // result comes back to onActivityResult under code 30.
    PictureSelector.create(this)
        .openGallery(PictureMimeType.ofImage())
        .isCamera(AVChatStatusManager.isIdle)
        .imageEngine(GlideEngine.createGlideEngine())
        .theme(R.style.picture_default_style_vshow)
        .isAndroidQTransform(false)
        .selectionMode(1)
        .isPreviewEggs(false)
        .isPageStrategy(false)
        .forResult(30)
  }

  private fun submit() {
    // Trimmed, so whitespace-only input counts as empty and shows the hint as a toast.
    val content = findViewById<EditText>(R.id.reportContent).text.toString().trim()
    if (content.isEmpty()) {
      ToastUtils.showToast(R.string.feedback_hint)
      return
    }
    // Every branch below dismisses this loading view, whether the request succeeds or fails.
    PopLoading.show(this)
    if (mImageList.isEmpty()) {
      // images is sent as a JSON array string, here an empty "[]".
      post(this, "feedback/create").addParam("content", content).addParam("images", "[]").start {
        PopLoading.dismiss(this)
        if (it.requestErrorCode == ErrorCode.NO_ERROR) {
          ToastUtils.showToast(R.string.feedback_success)
          finish()
        }
      }
    } else {
      UploadTaskManager.getInstance().addTask(
          UploadTask2(mImageList),
          object : IUploadCallback {
            override fun onSuccess(code: Int, fileItems: java.util.ArrayList<UploadFile>) {
              // An empty result or a missing file name is handled like an upload failure: a toast
              // is shown and loading is dismissed through launchWithMainDispatcher, the same as in
              // onFailure.
              if (fileItems.isEmpty() || fileItems[0].file_name.isNullOrEmpty()) {
                launchWithMainDispatcher(this@FeedBackActivity) {
                  ToastUtils.showToast(R.string.upload_failure)
                  PopLoading.dismiss(this@FeedBackActivity)
                }
                return
              }
              post(this@FeedBackActivity, "feedback/create")
                  .addParam("content", content)
                  .addParam("images", "[\"" + fileItems[0].file_name + "\"]")
                  .start {
                    // Loading is dismissed before the error code is checked, so it closes on
                    // errors too; the screen finishes only on NO_ERROR.
                    PopLoading.dismiss(this@FeedBackActivity)
                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                      ToastUtils.showToast(R.string.feedback_success)
                      finish()
                    }
                  }
            }

            // code, subCode and retryCount are not used here; the user gets the same failure toast
            // whatever the cause.
            override fun onFailure(code: Int, subCode: Int, retryCount: Int) {
              launchWithMainDispatcher(this@FeedBackActivity) {
                ToastUtils.showToast(R.string.upload_failure)
                PopLoading.dismiss(this@FeedBackActivity)
              }
            }
          })
    }
  }
}
