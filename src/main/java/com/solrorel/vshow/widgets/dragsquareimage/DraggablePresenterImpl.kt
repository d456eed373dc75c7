/*
 * Connects the avatar grid to photo picking and the server. Creating the presenter sets the grid's
 * add callback, so a tap on an empty cell asks for the photo permission and opens a single-image
 * picker. The picker's result must then come back through onActivityResult from the hosting
 * activity. A picked image is uploaded, its returned file name is registered as an avatar, and the
 * avatar list is fetched again and shown. The first photo whose id wasn't shown before is then
 * reported to the grid's listener as added, and a loading overlay covers the work from upload
 * start to the last response.
 */
package com.solrorel.vshow.widgets.dragsquareimage

import android.app.Activity
import android.content.Intent
import android.util.SparseArray
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.constants.ActivityRequestCode
import com.solrorel.vshow.model.AvatarList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading

/**
 * Presenter of the avatar grid on the edit-profile page. An empty cell opens the picker (one
 * square-cropped image); the picked image is uploaded, added with avatar/create, and the grid is
 * reloaded from the server's avatar list, reporting the new photo as added.
 */
class DraggablePresenterImpl(
    private val activity: Activity,
    private val view: DraggableSquareView
) : DraggablePresenter {

    /**
     * The cell index handed to this callback is ignored; where the new photo lands is decided by
     * the order of the reloaded list.
     */
    init {
        view.onAddClickListener = { pickImage() }
    }

    /**
     * Builds a new SparseArray on every read from the grid's current photos, so key 0 is the first
     * filled cell; changes to the returned array don't reach the grid.
     */
    override val photos: SparseArray<User.Photo>
        get() = SparseArray<User.Photo>().apply {
            view.photos().forEachIndexed { index, photo -> put(index, photo) }
        }

    /**
     * A null list empties every cell.
     */
    override fun setImages(images: List<User.Photo>?) {
        view.setPhotos(images ?: emptyList())
    }

    private fun pickImage() {
        // The picker opens only when the permission helper reports the permission as granted;
        // otherwise nothing more happens here.
        PermissionUtil.requestPermissions(R.string.select_photo_permission_denied_hint, ActivityPermissionRequest.SELECT_PHOTO) { granted ->
            if (granted) {
                // Offers one image, cropped to a 1:1 square at 1080 by 1080, with rotation off;
                // the camera entry is offered only while AVChatStatusManager.isIdle is true. The
                // result comes back under EDIT_AVATAR_SELECT_IMAGES_CODE.
                PictureSelector.create(activity)
                    .openGallery(PictureMimeType.ofImage())
                    .isCamera(AVChatStatusManager.isIdle)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .theme(R.style.picture_default_style_vshow)
                    .isAndroidQTransform(false)
                    .selectionMode(PictureConfig.SINGLE)
                    .isEnableCrop(true)
                    .cropImageWideHigh(1080, 1080)
                    .withAspectRatio(1, 1)
                    .rotateEnabled(false)
                    .isPreviewEggs(false)
                    .isPageStrategy(false)
                    .forResult(ActivityRequestCode.EDIT_AVATAR_SELECT_IMAGES_CODE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results of other requests, cancelled picks and missing data are ignored, so the activity
        // can forward every result here.
        if (requestCode != ActivityRequestCode.EDIT_AVATAR_SELECT_IMAGES_CODE || resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        // The picked media is copied into an ArrayList for the upload task; an empty pick returns
        // before the overlay is shown, so there is nothing to dismiss.
        val selectList = ArrayList<LocalMedia>(PictureSelector.obtainMultipleResult(data))
        if (selectList.isEmpty()) return
        PopLoading.show(activity, R.string.uploading)
        // The loading overlay is dismissed on every path below.
        UploadTaskManager.getInstance().addTask(UploadTask2(selectList), object : IUploadCallback {
            override fun onSuccess(netType: Int, list: ArrayList<UploadFile>?) {
                launchWithMainDispatcher(activity) {
                    // Only the first uploaded file's name is used, matching the single-image
                    // picker; a null list, no first file or a null or empty name counts as a
                    // failed upload.
                    val fileName = list?.firstOrNull()?.file_name
                    if (fileName.isNullOrEmpty()) {
                        ToastUtils.showToast(R.string.upload_failure)
                        PopLoading.dismiss(activity)
                    } else {
                        createAvatar(fileName)
                    }
                }
            }

            // Any upload failure ends the flow with the same toast; the error code and position
            // aren't looked at.
            override fun onFailure(netType: Int, errorCode: Int, nextPosition: Int) {
                launchWithMainDispatcher(activity) {
                    ToastUtils.showToast(R.string.upload_failure)
                    PopLoading.dismiss(activity)
                }
            }
        })
    }

    private fun createAvatar(fileName: String) {
        // Registers the uploaded file name as a new avatar; on success the overlay stays up until
        // the reload below finishes.
        post(activity, "avatar/create")
            .addParam("avatars", fileName)
            .start { response ->
                if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                    reloadAndReportAdded()
                } else {
                    ToastUtils.showToast(R.string.upload_failure)
                    PopLoading.dismiss(activity)
                }
            }
    }

    private fun reloadAndReportAdded() {
        // The ids shown before the reload are captured first, so the new photo can be told apart
        // from those already in the grid.
        val before = view.photos().map { it.id }.toSet()
        post(activity, "user/info")
            .addParam("infos", Apis.getApiUserInfo("avatar_list"))
            .addParam("uid", PreferencesManager.uid)
            .addParam("is_edit", 1)
            .start(AvatarList::class.java) { response ->
                PopLoading.dismiss(activity)
                // A failed reload leaves the grid as it was, with the overlay already dismissed.
                if (response.requestErrorCode != ErrorCode.NO_ERROR) return@start
                val list = response.avatarList
                // indexOfFirst gives -1 when every id was already shown, for example when the list
                // comes back unchanged.
                val added = list.indexOfFirst { it.id !in before }
                view.setPhotos(list)
                // The index must lie among the six cells, since setPhotos drops any photo past
                // them: -1 and indexes of 6 or more are shown nowhere and are not reported.
                if (added in 0 until DraggableSquareView.MAX_PHOTOS) {
                    view.reportAdded(list[added], added)
                }
            }
    }
}
