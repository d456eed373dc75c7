/*
 * Shows a user's photo album by hosting the HomePageAlbumFragment declared as albumFrag and
 * passing it the uid, gender and photo-privacy extras from the intent. Viewing your own album
 * shows an add button. If the stored gender is also 2, a title-bar button appears whose label
 * comes from the user/info user_setting, and its bottom sheet posts photo/set-private. Adding
 * photos goes through a permission check and a gallery picker opened with request code 10. The
 * picked images are uploaded through UploadTaskManager, then the stored file names are posted to
 * photo/create, and the fragment receives the new list.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.AlbumList
import com.solrorel.vshow.model.AlbumUserSetting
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
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.PopLoading
import kotlinx.android.synthetic.main.activity_album.*
import java.util.ArrayList

/**
 * 相册界面
 */
class AlbumActivity : RootActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_album)


        // Pushes the header down by the status bar height so it does not sit under the status bar.
        val params = personalAlbumHeader.layoutParams as RelativeLayout.LayoutParams
        params.topMargin = ScreenUtil.statusBarHeight

        // This defaults to the current user, like the fragment's uid below. So with no "uid"
        // extra, the fragment shows the own album with the add and privacy buttons.
        val argUid = intent.getIntExtra("uid", PreferencesManager.uid)
        // With no extras, gender falls back to 2 and photoPrivate to 0.
        val gender = intent.getIntExtra("gender", 2)
        val privatePhoto = intent.getIntExtra("photoPrivate", 0)

        val args = Bundle()
        // Reads the uid again with the same default, so the fragment always gets the same value as
        // argUid.
        args.putInt("uid", intent.getIntExtra("uid", PreferencesManager.uid))
        args.putInt("photoPrivate", privatePhoto)
        args.putInt("gender", gender)
        // The !! throws if the layout has no fragment with id albumFrag. The arguments are
        // replaced after setContentView has already inflated that fragment.
        supportFragmentManager.findFragmentById(R.id.albumFrag)!!.arguments = args

        // The privacy toggle needs both your own album and a stored gender of 2. In every other
        // case it stays hidden and no setting request is sent.
        if (argUid == PreferencesManager.uid && PreferencesManager.userGender == 2) {
            titleBarRightText.visibility = View.VISIBLE
            getPhotoPrivateStatus()
        } else {
            titleBarRightText.visibility = View.GONE
        }

        AlbumAdd.visibility = if (argUid == PreferencesManager.uid) View.VISIBLE else View.GONE

        AlbumAdd onClick {
            addPhoto()
        }

        titleBarRightText onClick {
            publicPhotoSelection()
        }

        // Calls the superclass back handling directly, bypassing any onBackPressed override in
        // this class.
        personalAlbumBack onClick {
            super.onBackPressed()
        }

        PressEffectUtil.addPressEffect(AlbumAdd, titleBarRightText)
    }

    /**
     * A photo_private of "1" means the album is private, so the button offers show_public. Any
     * other value offers show_private, and a failed request leaves the current label as it is.
     */
    private fun getPhotoPrivateStatus() {

        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("user_setting"))
                .start(AlbumUserSetting::class.java) {
                    if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                        if ("1" == it.data.photo_private) {
                            titleBarRightText.text = resources.getString(R.string.show_public)
                        } else {
                            titleBarRightText.text = resources.getString(R.string.show_private)
                        }
                    }
                }
    }

    /**
     * clickId 1 sends private=1 and any other id sends 0. On success the label changes the same
     * way as in getPhotoPrivateStatus, and on failure only a toast appears.
     */
    private fun setAlbumPermission(clickId: Int) {
        post(this, "photo/set-private")
                .addParam("private", if (clickId == 1) 1 else 0)
                .start {
                    if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                        ToastUtils.showToast(R.string.set_success)
                        if (clickId == 1) {
                            titleBarRightText.text = resources.getString(R.string.show_public)

                        } else {
                            titleBarRightText.text = resources.getString(R.string.show_private)
                        }
                    } else {
                        ToastUtils.showToast(R.string.set_failed)
                    }
                }
    }

    /**
     * Press effects are removed after super.onDestroy, while the synthetic views are still
     * reachable.
     */
    override fun onDestroy() {

        super.onDestroy()
        PressEffectUtil.removePressEffect(AlbumAdd, titleBarRightText)
    }

    /**
     * The sheet item ids 1 and 2 are passed straight to setAlbumPermission as clickId.
     */
    private fun publicPhotoSelection() {
        val mBuilder = BSheetDialog.Builder(this)
        mBuilder.addItem(1, R.string.make_recommend_public)
        mBuilder.addItem(2, R.string.pay_to_unlock)
        mBuilder.setOnItemClickListener(object : BSheetDialog.OnItemClickListener {
            override fun onItemClick(which: Int) {
                setAlbumPermission(which)
            }
        }).build().show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Request code 29 is forwarded to the fragment whatever the resultCode, because the
            // fragment handles that result itself.
            requestCode == 29 -> {
                val mRecyclerViewFragment = supportFragmentManager.findFragmentById(R.id.albumFrag)
                (mRecyclerViewFragment as HomePageAlbumFragment).onActivityResult(requestCode, resultCode, data)
            }
            resultCode == Activity.RESULT_OK && requestCode == 10 -> {
                // The cast assumes the library returns an ArrayList, which is the type UploadTask2
                // takes.
                val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                if (selectList.isNotEmpty()) {
                    // The loading popup is dismissed on every later path: an empty upload result,
                    // an upload failure, and the end of photo/create whether it succeeded or not.
                    PopLoading.show(this)
                    UploadTaskManager.getInstance().addTask(UploadTask2(selectList), object : IUploadCallback {
                        override fun onSuccess(taskId: Int, fileItems: ArrayList<UploadFile>?) {
                            // Upload callbacks may arrive off the main thread, so toasts and popup
                            // changes are moved to the main dispatcher.
                            launchWithMainDispatcher(this@AlbumActivity) {
                                if (fileItems.isNullOrEmpty()) {
                                    ToastUtils.showToast(R.string.upload_failure)
                                    PopLoading.dismiss(this@AlbumActivity)
                                } else {
                                    // Each file name gets a trailing "|", so a.jpg and b.jpg
                                    // become "a.jpg|b.jpg|".
                                    val photos = StringBuilder()
                                    for (item in fileItems) {
                                        photos.append(item.file_name).append("|")
                                    }

                                    post(this@AlbumActivity, "photo/create")
                                            .addParam("photos", photos.toString())
                                            .addParam("created_in", "photo_list")
                                            .start(AlbumList::class.java) {
                                                // On an error code the fragment is not updated and
                                                // no toast is shown; only the popup is dismissed.
                                                if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                                                    val mRecyclerViewFragment = supportFragmentManager.findFragmentById(R.id.albumFrag)
                                                    (mRecyclerViewFragment as HomePageAlbumFragment).onAlbumAdded(it.albumList)
                                                    ToastUtils.showToast(R.string.upload_success)
                                                }
                                                PopLoading.dismiss(this@AlbumActivity)
                                            }
                                }
                            }
                        }

                        override fun onFailure(taskId: Int, errorCode: Int, errorType: Int) {
                            launchWithMainDispatcher(this@AlbumActivity) {
                                ToastUtils.showToast(R.string.upload_failure)
                                PopLoading.dismiss(this@AlbumActivity)
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Fills the album count into the _album format string, for example 3 gives that string with 3.
     */
    fun setActTitle(albumCount: Int) {
        personalAlbumTitle.text = getString(R.string._album, albumCount)
    }

    /**
     * The picker opens only after every permission is granted. The camera is offered only while
     * AVChatStatusManager.isIdle, at most 9 images can be picked, and forResult(10) matches the
     * branch in onActivityResult.
     */
    private fun addPhoto() {
        PermissionUtil.requestPermissions(R.string.select_photo_permission_denied_hint, ActivityPermissionRequest.SELECT_PHOTO) { allGranted ->
            if (allGranted) {
                PictureSelector.create(this@AlbumActivity)
                        .openGallery(PictureMimeType.ofImage())
                        .isCamera(AVChatStatusManager.isIdle)
                        .imageEngine(GlideEngine.createGlideEngine())
                        .theme(R.style.picture_default_style_vshow)
                        .isAndroidQTransform(false)
                        .selectionMode(2)
                        .maxSelectNum(9)
                        .isPreviewEggs(false)
                        .isPageStrategy(false)
                        .forResult(10)
            }
        }
    }
}
