/*
 * Runs one screen that either creates a guild or edits an existing one, chosen by whether a
 * "unionId" extra was passed in. When creating, the user sets an avatar, name, introduction,
 * notice and proof photos. The proofs are uploaded first, and their returned file names are joined
 * and sent to "trade-union/save-union-info". When editing, the current values are loaded from
 * "trade-union/union-info" into both the old* fields and the current fields, so that later
 * comparisons can tell whether anything changed. Every edit, pick or delete calls checkGuildInfo,
 * which refreshes the cached name and introduction and enables the complete button.
 */
package com.solrorel.vshow.modules.guild

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.GridLayoutManager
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
import com.solrorel.vshow.model.GuildBaseInfo
import com.solrorel.vshow.model.GuildInfo
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.AlertDialog
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.SelectDialog
import kotlinx.android.synthetic.main.activity_create_guild.*
import java.nio.charset.Charset

class CreateGuildActivity : RootActivity() {

    /**
     * Built only in create mode, in initView, and it shares the photoList instance, so changes to
     * photoList show up after notifyDataSetChanged.
     */
    private lateinit var guildProofAdapter: GuildProofAdapter
    private lateinit var imm: InputMethodManager
    /**
     * Collects every media item picked with request code 16 and is never pruned, so upLoadProof
     * matches it against photoList to find what is still shown.
     */
    private var mImageList: ArrayList<LocalMedia>? = null

    /**
     * Empty means create mode; non-empty means edit mode for this guild. Almost every branch in
     * the class switches on this value.
     */
    internal var unionId = ""
    /**
     * The old* values and notice hold what getGuildInfo loaded, and leaving or saving compares the
     * fields against them to detect edits.
     */
    internal var oldAvatar = ""
    /**
     * Holds the uploaded file_name after an avatar pick, or the server avatar value in edit mode;
     * it stays empty until one of these sets it.
     */
    internal var avatar = ""
    internal var oldName = ""
    private var name = ""
    internal var oldIntroduction = ""
    private var introduction = ""
    internal var notice = ""
    /**
     * Proof photos shown in the grid, with the newest first; each entry's filename is the local
     * path taken from realPath or path.
     */
    private var photoList = arrayListOf<User.Photo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // unionId is read before setContentView and initView, because both the layout setup and
        // the initial data load branch on it.
        if (intent.hasExtra("unionId")) {
            unionId = intent.getStringExtra("unionId")!!
        }

        setContentView(R.layout.activity_create_guild)

        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        onClick(createGuildBack) { onBackPressed() }
        // Shows the guild note on demand; in create mode it is also shown once on open.
        onClick(createGuildNote) { initData() }
        onClick(createGuildComplete) {
            // Create mode always asks for confirmation. Edit mode asks only if some field differs
            // from the loaded values and otherwise does nothing.
            if (unionId.isEmpty()) {
                SelectDialog.Builder(this@CreateGuildActivity)
                        .setMessage(R.string.create_guild_tips)
                        .setListener { selIndex, _ ->
                            if (selIndex == 0) {
                                // On option index 0, create mode uploads the proofs first and
                                // createGuild runs from the upload callback; edit mode saves at
                                // once with no material.
                                if (unionId.isEmpty()) {
                                    upLoadProof()
                                } else {
                                    createGuild("")
                                }
                            }
                        }.build().show()
            } else {
                if (oldName == createGuildName.text.toString().trim() && oldIntroduction == editGuildIntroduction.text.toString().trim() &&
                    notice == editGuildNotice.text.toString().trim() && oldAvatar == avatar) {
                    return@onClick
                } else {
                    SelectDialog.Builder(this@CreateGuildActivity)
                        .setMessage(R.string.create_guild_tips)
                        .setListener { selIndex, _ ->
                            if (selIndex == 0) {
                                if (unionId.isEmpty()) {
                                    upLoadProof()
                                } else {
                                    createGuild("")
                                }
                            }
                        }.build().show()
                }
            }
        }

        initView()
        if (unionId.isEmpty()) {
            initData()
        }
        // Paired with the removal in onDestroy on the same three views.
        PressEffectUtil.addPressEffect(createGuildBack, createGuildNote, createGuildCamera)
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(createGuildBack, createGuildNote, createGuildCamera)
    }

    override fun onBackPressed() {
        // Create mode leaves silently only when avatar, name, proofs and introduction are all
        // empty, and otherwise asks before discarding the input.
        if (unionId.isEmpty()) {
            // These assignments refresh the cached fields from the inputs before the emptiness
            // check, just as checkGuildInfo does.
            name = createGuildName.text.toString().trim()
            introduction = editGuildIntroduction.text.toString().trim()
            if (avatar.isEmpty() && name.isEmpty() && photoList.isEmpty() && introduction.isEmpty()) {
                super.onBackPressed()
            } else {
                SelectDialog.Builder(this)
                        .setMessage(R.string.create_guild_back_tips)
                        .setListener { selIndex, _ ->
                            if (selIndex == 0) {
                                super.onBackPressed()
                            }
                        }.build().show()
            }
        } else {
            // Edit mode leaves at once when the name, introduction, notice and avatar all still
            // equal the loaded values; the notice is compared against the loaded notice field.
            if (oldName == createGuildName.text.toString().trim() && oldIntroduction == editGuildIntroduction.text.toString().trim()
                && notice == editGuildNotice.text.toString().trim() && oldAvatar == avatar) {
                super.onBackPressed()
                hideKeyboard()
                return
            } else {
                SelectDialog.Builder(this)
                    .setMessage(R.string.create_guild_back_tips)
                    .setListener { selIndex, _ ->
                        if (selIndex == 0) {
                            super.onBackPressed()
                        }
                    }.build().show()
            }
        }
        hideKeyboard()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            // Request code 15 is the single cropped avatar from selAvatar. It is uploaded right
            // away, and only the first returned file item is used.
            if (requestCode == 15) {
                val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                if (selectList.isNotEmpty()) {
                    PopLoading.show(this, R.string.uploading)
                    UploadTaskManager.getInstance().addTask(UploadTask2(selectList),
                        object : IUploadCallback {
                            override fun onSuccess(type: Int, fileItems: ArrayList<UploadFile>) {
                                // A success callback with no items, or with an empty first
                                // file_name, is treated as a failure: a toast is shown and the
                                // loader is dismissed.
                                if (fileItems.isNotEmpty() && !fileItems[0].file_name.isNullOrEmpty()) {
                                    launchWithMainDispatcher {
                                        Log.d("upload success", "path=" + fileItems[0].file_name)
                                        ImageLoader.displayImage(
                                            this@CreateGuildActivity,
                                            FileUtil.getFileUrl(
                                                fileItems[0].file_name
                                            ),
                                            createGuildPhoto
                                        )
                                        avatar = fileItems[0].file_name
                                        // Runs after avatar is set, so the button state sees the
                                        // new avatar.
                                        createGuildComplete.isEnabled = checkGuildInfo()
                                        PopLoading.dismiss(this@CreateGuildActivity)
                                    }
                                }else{
                                    launchWithMainDispatcher {
                                        ToastUtils.showToast(R.string.upload_failure)
                                        PopLoading.dismiss(this@CreateGuildActivity)
                                    }
                                }
                            }

                            override fun onFailure(type: Int, code: Int, extra: Int) {
                                launchWithMainDispatcher {
                                    ToastUtils.showToast(R.string.upload_failure)
                                    PopLoading.dismiss(this@CreateGuildActivity)
                                }
                            }
                        })
                }
            }
            // Request code 16 holds the proof images from selProof. They are only kept locally
            // here and are uploaded later by upLoadProof.
            if (requestCode == 16) {
                val picked = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                if (picked.isNotEmpty()) {
                    // orEmpty covers the first pick, when mImageList is still null.
                    mImageList = ArrayList(mImageList.orEmpty() + picked)
                    for (image in picked) {
                        // This is the same path rule as proofPath, and upLoadProof depends on the
                        // two matching. Each pick is inserted at index 0, so picking [a, b] yields
                        // photoList [b, a, ...older].
                        val path: String = if (image.realPath == null || image.realPath.isEmpty()) {
                            image.path
                        } else {
                            image.realPath
                        }
                        photoList.add(0, User.Photo(path))
                    }
                    createGuildComplete.isEnabled = checkGuildInfo()
                    guildProofAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Opens the gallery for up to maxNum images once the photo permission is granted. The camera
     * option appears only when AVChatStatusManager.isIdle is true, and the result comes back with
     * request code 16.
     */
    fun selProof(maxNum: Int) {
        PermissionUtil.requestPermissions(
            R.string.select_photo_permission_denied_hint,
            ActivityPermissionRequest.SELECT_PHOTO
        ) { granted ->
            granted.takeIf { it }?.let {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .isCamera(AVChatStatusManager.isIdle)
                    .imageEngine(GlideEngine.createGlideEngine())
                    .theme(R.style.picture_default_style_vshow)
                    .isAndroidQTransform(false)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .maxSelectNum(maxNum)
                    .isPreviewEggs(false)
                    .isPageStrategy(false)
                    .forResult(16)
            }
        }
    }

    /**
     * Removes the proof from the grid only; its LocalMedia stays in mImageList but is skipped by
     * upLoadProof because nothing in photoList matches it.
     */
    fun delPhoto(photo: User.Photo) {
        photoList.remove(photo)
        createGuildComplete.isEnabled = checkGuildInfo()
        guildProofAdapter.notifyDataSetChanged()
    }

    private fun initView() {
        onClick(createGuildCamera) {
            PermissionUtil.requestPermissions(
                R.string.select_photo_permission_denied_hint,
                ActivityPermissionRequest.SELECT_PHOTO
            ) { granted ->
                granted.takeIf { it }?.let {
                    selAvatar()
                }
            }
        }
        // Create mode shows the note and proof widgets and wires up the grid adapter; edit mode
        // hides them and loads the existing guild instead.
        if (unionId.isEmpty()) {
            createGuildTitle.setText(R.string.trade_create)
            createGuildNote.visibility = View.VISIBLE
            createGuildProof.visibility = View.VISIBLE
            createGuildProofList.visibility = View.VISIBLE
            createGuildProofRule.visibility = View.VISIBLE

            createGuildProofList.layoutManager = GridLayoutManager(this@CreateGuildActivity, 3)
            guildProofAdapter = GuildProofAdapter(this@CreateGuildActivity, photoList, true)
            createGuildProofList.adapter = guildProofAdapter
            // Tapping a proof opens PhotoViewerActivity with that photo's local filename and the
            // tapped view's size.
            guildProofAdapter.setOnItemClickListener { position, view ->
                view.transitionName = "messagePhotoViewer"
                val images = ArrayList<String>()
                for (photo in photoList) {
                    images.add(photo.filename)
                }

                PhotoViewerActivity.to(this@CreateGuildActivity, view,
                    photoList[position].filename, view.width, view.height
                )
            }
        } else {
            createGuildTitle.setText(R.string.edit_trade)
            createGuildNote.visibility = View.GONE
            createGuildProof.visibility = View.GONE
            createGuildProofList.visibility = View.GONE
            createGuildProofRule.visibility = View.GONE
            getGuildInfo()
        }

        // Caps the name by GBK byte length. ASCII characters take 1 byte and Chinese characters
        // take 2, so 8 Chinese characters (16 bytes) are accepted, while a 9th (18 bytes) is
        // rejected.
        createGuildName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // The name may take at most 16 bytes in GBK encoding
                if (editable.toString().toByteArray(Charset.forName("GBK")).size <= 16) {
                    name = editable.toString()
                } else {
                    // Resets the field using the last accepted name passed through
                    // OtherUtil.bSubstring with 16. setText calls this watcher again with the new
                    // text.
                    createGuildName.setText(
                        OtherUtil.bSubstring(
                            name,
                            16
                        )
                    )
                }

                createGuildComplete.isEnabled = checkGuildInfo()
            }

            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        editGuildIntroduction.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val size = s.toString().length
                // The counter is updated only while the length is at most 250, so at 251
                // characters it keeps showing its last value.
                if (size <= 250) {
                    guildIntroductionCount.text = "$size/250"
                }

                createGuildComplete.isEnabled = checkGuildInfo()
            }

            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // The notice counter works like the introduction counter, but the notice does not affect
        // the complete button.
        editGuildNotice.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val size = s.toString().length
                if (size <= 250) {
                    guildNoticeCount.text = "$size/250"
                }
            }

            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })
    }

    /**
     * Fetches the guild base info and shows its attention_text in an alert only when the request
     * reports ErrorCode.NO_ERROR.
     */
    private fun initData() {
        post(this@CreateGuildActivity, "trade-union/base-info")
            .start(GuildBaseInfo::class.java) {
                if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                    AlertDialog.Builder(this@CreateGuildActivity).setTitle(R.string.note)
                        .setMessage(it.data.attention_text).build().show()
                }
            }
    }

    /**
     * Seeds the old* fields and the current fields with the same server values, so the unchanged
     * comparisons hold until the user edits something. The setText calls fire the text watchers,
     * which rerun checkGuildInfo.
     */
    private fun getGuildInfo() {
        post(this@CreateGuildActivity, "trade-union/union-info")
            .addParam("union_id", unionId)
            .start(GuildInfo::class.java) {
                if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                    oldAvatar = it.data!!.avatar
                    avatar = it.data.avatar
                    ImageLoader.displayImage(this@CreateGuildActivity, avatar, createGuildPhoto)

                    oldName = it.data.name
                    name = it.data.name
                    createGuildName.setText(it.data.name)

                    oldIntroduction = it.data.intro
                    introduction = it.data.intro
                    editGuildIntroduction.setText(it.data.intro)

                    notice = it.data.notice
                    editGuildNotice.setText(it.data.notice)
                }
            }
    }

    /**
     * Shows the loader, which createGuild dismisses after a successful upload, or which the
     * failure paths here dismiss.
     */
    internal fun upLoadProof() {
        PopLoading.show(this, R.string.uploading)
        // Uploads the picked media that match the proofs currently shown in `photoList`.
        val proofs = ArrayList(photoList.mapNotNull { photo -> mImageList?.firstOrNull { proofPath(it) == photo.filename } })
        UploadTaskManager.getInstance().addTask(UploadTask2(proofs),
            object : IUploadCallback {
                override fun onSuccess(type: Int, fileItems: ArrayList<UploadFile>) {
                    if (fileItems.isNotEmpty() && !fileItems[0].file_name.isNullOrEmpty()) {
                        launchWithMainDispatcher {
                            Log.d("upload success", "path=" + fileItems[0].file_name)
                            // The file names are joined with a trailing separator; for example,
                            // uploads "x" and "y" give the material "x|y|".
                            val images = StringBuilder()
                            for (fileItem in fileItems) {
                                images.append(fileItem.file_name).append("|")
                            }
                            createGuild(images.toString())
                        }
                    }else{
                        launchWithMainDispatcher {
                            ToastUtils.showToast(R.string.upload_failure)
                            PopLoading.dismiss(this@CreateGuildActivity)
                        }
                    }
                }

                override fun onFailure(type: Int, code: Int, extra: Int) {
                    launchWithMainDispatcher {
                        ToastUtils.showToast(R.string.upload_failure)
                        PopLoading.dismiss(this@CreateGuildActivity)
                    }
                }
            })
    }

    /**
     * Sends the cached name and introduction, which checkGuildInfo or onBackPressed refreshed,
     * while the notice is read fresh from its field. The material goes only with a create request,
     * and union_id only with an edit request.
     */
    internal fun createGuild(images: String) {
        val materiales = StringBuilder()
        for (photo in photoList) {
            materiales.append(photo.filename)
        }
        val request = post(this@CreateGuildActivity, "trade-union/save-union-info")
            .addParam("name", name)
            .addParam("avatar", avatar)
            .addParam("intro", introduction)
            .addParam("notice", editGuildNotice.text.toString().trim())
        if (unionId.isEmpty()) {
            request.addParam("material", images)
        } else {
            request.addParam("union_id", unionId)
        }

        // The activity finishes only on ErrorCode.NO_ERROR, but the loader is dismissed in every
        // case, so after a failure the user stays on the screen.
        request.start {
            if (it.requestErrorCode === ErrorCode.NO_ERROR) {
                finish()
            }
            PopLoading.dismiss(this@CreateGuildActivity)
        }
    }

    /**
     * Picks one image, cropped to a fixed 1:1 ratio at 800 by 800 with rotation disabled. The
     * result comes back with request code 15, and the camera option depends on
     * AVChatStatusManager.isIdle.
     */
    internal fun selAvatar() {
        hideKeyboard()

        PictureSelector.create(this@CreateGuildActivity)
            .openGallery(PictureMimeType.ofImage())
            .isCamera(AVChatStatusManager.isIdle)
            .imageEngine(GlideEngine.createGlideEngine())
            .theme(R.style.picture_default_style_vshow)
            .isAndroidQTransform(false)
            .selectionMode(PictureConfig.SINGLE)
            .isEnableCrop(true)
            .cropImageWideHigh(800, 800)
            .withAspectRatio(1, 1)
            .rotateEnabled(false)
            .isPreviewEggs(false)
            .isPageStrategy(false)
            .forResult(15)
    }

    /**
     * Has side effects: it overwrites name and introduction with the trimmed inputs, which
     * createGuild later sends.
     */
    internal fun checkGuildInfo(): Boolean {
        name = createGuildName.text.toString().trim()
        introduction = editGuildIntroduction.text.toString().trim()

        // && binds tighter than ||, so proofs are required only in create mode. For example, in
        // edit mode with an avatar, a name and an introduction, this returns true even when
        // photoList is empty.
        return !(avatar.isEmpty() || name.isEmpty() || introduction.isEmpty() || unionId.isEmpty() && photoList.isEmpty())
    }

    private fun hideKeyboard() {
        // Uses the name field's window token, which any view in this window can supply.
        imm.hideSoftInputFromWindow(createGuildName.windowToken, 0)
    }

    /**
     * Prefers realPath and falls back to path when it is null or empty. This must match the rule
     * used to build photoList entries in onActivityResult.
     */
    private fun proofPath(image: LocalMedia): String =
        if (image.realPath == null || image.realPath.isEmpty()) image.path else image.realPath
}
