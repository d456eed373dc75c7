/*
 * Runs a screen for composing a post with text plus either images, one video or one recorded voice
 * clip, and uploading it. Media comes from the picker library (full gallery, camera, or an
 * embedded album fragment) or from a request-code-20 result carrying a "video" extra. Each of
 * these paths ends in updateUIWithCallbackData or handleVideoSelect, which keep mSelectList,
 * photoList and imgUrlList index-aligned and switch between the image strip and the video card.
 * Voice recording runs between startVoice and endVoice, driven by a repeating Handler runnable.
 * The editor's height is recomputed whenever the keyboard, voice panel or album fragment changes.
 * addDynamic picks one upload branch from this shared state.
 */
package com.solrorel.vshow.modules.dynamic

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.PictureSelectorFragment
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.solrorel.vshow.R
import com.solrorel.vshow.base.RootActivity
import com.solrorel.vshow.base.launchWithDefaultDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.DynamicTopicList
import com.solrorel.vshow.model.DynamicTopicList.DynamicTopic
import com.solrorel.vshow.model.User.Photo
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.modules.user.AlbumViewHolder
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.FontsUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.MediaUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.RecorderUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.util.VideoUtils
import com.solrorel.vshow.widgets.BSelTagDialog
import com.solrorel.vshow.widgets.CircularProgressView
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelectDialog
import com.solrorel.vshow.widgets.itemtouchhelper.ItemTouchHelperAdapter
import com.solrorel.vshow.widgets.itemtouchhelper.ItemTouchHelperCallback

import java.io.File
import java.lang.ref.WeakReference
import java.util.ArrayList

import unnamed.SoftKeyBoardListener

class AddDynamicActivity : RootActivity() {

    internal lateinit var albumAdapter: AlbumAdapter
    /**
     * Set true only when a video arrives through the request-code-20 result, and reset to false by
     * delVideo.
     */
    private var currentIsBeautyVideo = false
    /**
     * Filled only by addDynamic when exactly one image is posted, with width and height swapped
     * for orientation 6 or 8.
     */
    internal var imageHeight = 0
    internal var imageWidth = 0
    internal var isSoftKeyBoardShow = false
    /**
     * Both photo drawables get explicit bounds in onCreate, because setCompoundDrawables draws
     * nothing for a drawable whose bounds were never set.
     */
    internal lateinit var photoImg: Drawable
    private lateinit var photoSelImg: Drawable
    /**
     * Created lazily by initFragment; every other use except one in onActivityResult first checks
     * isInitialized.
     */
    internal lateinit var psFragment: PictureSelectorFragment
    internal var recording = false
    internal var selectedTopic: DynamicTopic? = null
    private var startTime: Long = 0
    internal lateinit var topicDialog: BSelTagDialog
    /**
     * Always points at videoCover.png in the external cache dir, so each new video thumbnail
     * overwrites the previous cover file.
     */
    internal lateinit var videoCoverPath: String
    /**
     * Whole seconds read from the video's duration metadata; for example, 14800 ms becomes 14.
     */
    internal var videoLength = 0
    private lateinit var voiceImg: Drawable
    internal var voiceLength = 0
    private lateinit var voiceSelImg: Drawable

    /**
     * The picker's current selection. For images it is kept parallel with photoList and
     * imgUrlList, so index i in all three lists refers to the same image, and delPhoto and
     * movePhoto rely on that.
     */
    internal var mSelectList = ArrayList<LocalMedia>()
    private val photoList = ArrayList<Photo>()
    private val imgUrlList = ArrayList<String>()
    /**
     * videoWidth, videoHeight and videoRotation stay as the raw metadata strings, and
     * handleVideoSelect converts them to numbers only when it builds the thumbnail.
     */
    internal var videoPath = ""
    internal var videoWidth = ""
    internal var videoHeight = ""
    internal var videoRotation = ""
    /**
     * Set by endVoice only for clips of at least 5 seconds. It is cleared and its file deleted by
     * deleteVoice, the chip's delete button or a too-short recording.
     */
    internal var voicePath = ""
    internal var photoSel = true
    /**
     * Height reserved under the editor while the voice panel is open; it is subtracted from the
     * editor height in showVoiceLayout and keyBoardHide.
     */
    private val voiceLayoutHeight = ScreenUtil.dp2px(274)
    /**
     * Recording limit in seconds; the counter stops recording once elapsed time reaches it.
     */
    private val maxLength = 60
    private val handler = Handler()
    private val recorder = RecorderUtil()
    /**
     * Ticks every 100 ms while recording, updating the seconds label and the ring. Progress is l /
     * 60 / 10, so 30000 ms gives 50 and 60000 ms gives 100, a 0..100 scale over the 60-second
     * limit.
     */
    private val counter = object : Runnable {
        override fun run() {
            // The next tick is posted before endVoice may run, so endVoice's removeCallbacks
            // cancels exactly this pending tick and the loop stops.
            handler.postDelayed(this, 100L)
            val l = System.currentTimeMillis() - startTime
            val seconds = l / 1000
            if (seconds >= maxLength) {
                endVoice()
            }
            // These updates still run after endVoice on the final tick. endVoice's own voiceTime
            // text is posted 100 ms later so that it lands after this write.
            findViewById<TextView>(R.id.voiceTime).text = "${seconds}s"
            findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(l.toFloat() / maxLength / 10, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_dynamic)
        val topLine = findViewById<View>(R.id.addDynamicTopLine)
        val layoutParams = topLine.layoutParams as ConstraintLayout.LayoutParams
        // Pushes the top bar down by the status bar height so content starts below it.
        layoutParams.topMargin = ScreenUtil.statusBarHeight
        videoCoverPath = File(externalCacheDir, "videoCover.png").absolutePath
        photoImg = ContextCompat.getDrawable(this, R.drawable.icon_sel_pics)!!
        photoImg.setBounds(0, 0, photoImg.intrinsicWidth, photoImg.intrinsicHeight)
        photoSelImg = ContextCompat.getDrawable(this, R.drawable.icon_sel_pics_s)!!
        photoSelImg.setBounds(0, 0, photoSelImg.intrinsicWidth, photoSelImg.intrinsicHeight)
        voiceImg = ContextCompat.getDrawable(this, R.drawable.voice_icon)!!
        voiceImg.setBounds(0, 0, voiceImg.intrinsicWidth, voiceImg.intrinsicHeight)
        voiceSelImg = ContextCompat.getDrawable(this, R.drawable.voice_press_icon)!!
        voiceSelImg.setBounds(0, 0, voiceSelImg.intrinsicWidth, voiceSelImg.intrinsicHeight)
        initView()
        // The permission result callback receives this activity; album setup that depends on the
        // permission is left to that callback.
        PermissionUtil.requestPermissions(R.string.select_photo_permission_denied_hint, ActivityPermissionRequest.SELECT_PHOTO, AddDynamicOnCreateCallback(this))
        SoftKeyBoardListener.setListener(this, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            override fun keyBoardShow(height: Int) {
                isSoftKeyBoardShow = true
                // The editor shrinks by the keyboard height. The embedded album is hidden because
                // the keyboard and the album would compete for the same space.
                setEditTextHeight(getETMatchHeightWithoutPsFragment() - height)
                val albumContainer = findViewById<FrameLayout>(R.id.albumContainer)
                if (albumContainer.visibility == View.VISIBLE) {
                    hideAlbumFragment()
                    findViewById<FrameLayout>(R.id.albumContainer).visibility = View.GONE
                }
            }

            override fun keyBoardHide(height: Int) {
                isSoftKeyBoardShow = false
                val voiceLayout = findViewById<ConstraintLayout>(R.id.voiceLayout)
                if (voiceLayout.visibility == View.VISIBLE) {
                    // When the keyboard closes while the voice panel is open, the editor keeps
                    // room for the panel. When the topic dialog is showing, the height is left
                    // unchanged.
                    setEditTextHeight(getETMatchHeightWithoutPsFragment() - voiceLayoutHeight)
                } else if (!topicDialog.isShowing) {
                    setEditTextHeight(getETMatchHeightWithoutPsFragment())
                }
            }
        })
        PressEffectUtil.addPressEffect(findViewById<ImageView>(R.id.addDynamicBack),
                findViewById<TextView>(R.id.addDynamicSave),
                findViewById<TextView>(R.id.addDynamicPhoto),
                findViewById<TextView>(R.id.addDynamicTakePhoto),
                findViewById<TextView>(R.id.addDynamicVideo),
                findViewById<TextView>(R.id.addDynamicVoice),
                findViewById<TextView>(R.id.dynamicTopic))
    }

    override fun onResume() {
        super.onResume()
        // Brings the keyboard back only when the album fragment exists but is hidden and the voice
        // panel is closed, so returning from a viewer or picker resumes typing.
        if (::psFragment.isInitialized && psFragment.isHidden) {
            val voiceLayout = findViewById<ConstraintLayout>(R.id.voiceLayout)
            if (voiceLayout.visibility != View.VISIBLE) {
                showKeyboard()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(findViewById<ImageView>(R.id.addDynamicBack),
                findViewById<TextView>(R.id.addDynamicSave),
                findViewById<TextView>(R.id.addDynamicPhoto),
                findViewById<TextView>(R.id.addDynamicTakePhoto),
                findViewById<TextView>(R.id.addDynamicVideo),
                findViewById<TextView>(R.id.addDynamicVoice),
                findViewById<TextView>(R.id.dynamicTopic))
        // If recording was still running, it is stopped and the unfinished file deleted, so no
        // orphaned cache file remains.
        mSelectList.clear()
        if (recording) {
            recorder.stopRecording()
            recording = false
            handler.removeCallbacks(counter)
            if (recorder.filePath != null) {
                FileUtil.deleteCacheFile(recorder.filePath)
            }
        }
        // Calls the library's getCleanInstance on the shared selection config, whose static fields
        // initDefaultAlbumConfig sets.
        PictureSelectionConfig.getCleanInstance()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Result of the full gallery started by selAlbum with request code 188. The returned
            // list replaces the whole selection, so all three lists and the video path are cleared
            // before it is applied.
            if (requestCode == 188) {
                // 图片/视频选择结果回调
                val selectList = PictureSelector.obtainMultipleResult(data)
                clearListData(mSelectList, photoList, imgUrlList)
                clearVideoSelectData()
                updateUIWithCallbackData(selectList)
            }
            // A video delivered under request code 20 replaces any selected images and is shown
            // through the same handleVideoSelect path as a picked video.
            if (requestCode == 20 && data.hasExtra("video")) {
                //美颜视频回调
                clearListData(mSelectList, photoList, imgUrlList)
                currentIsBeautyVideo = true
                val path = data.getStringExtra("video")!!
                videoPath = path
                handleVideoSelect(path)
            }
        }
        // A cancelled result can still carry edits made in the picker's preview. When
        // isChangeSelectedData is set, the selection is rebuilt from the preview's list, and the
        // visible album fragment is then told the current selection.
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            if (data.getBooleanExtra("isChangeSelectedData", false)) {
                clearListData(mSelectList, photoList, imgUrlList)
                clearVideoSelectData()
                updateUIWithCallbackData(PictureSelector.obtainMultipleResultFromPreviewBack(data))
            }
            if (psFragment.isVisible) {
                psFragment.updateSelectData(mSelectList)
            }
        }
    }

    override fun onBackPressed() {
        // Back first closes an open album fragment and returns focus and the keyboard to the
        // editor, without leaving the screen.
        if (::psFragment.isInitialized && !psFragment.isHidden) {
            hideAlbumFragment()
            findViewById<EditText>(R.id.addDynamicContent).isFocusable = true
            findViewById<EditText>(R.id.addDynamicContent).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.addDynamicContent).requestFocus()
            val imm = findViewById<EditText>(R.id.addDynamicContent).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById(R.id.addDynamicContent), 0)
            return
        }
        // Leaves at once only when nothing was chosen and the text is blank. A recording in
        // progress first asks whether to stop it, and in every other case a discard confirmation
        // opens, where button 0 leaves.
        if (mSelectList.isEmpty() && videoPath.isEmpty() && voicePath.isEmpty()) {
            val dynamicContent = findViewById<EditText>(R.id.addDynamicContent)
            if (dynamicContent.text.toString().trim().isEmpty()) {
                if (recording) {
                    showStopDialog()
                    return
                }
                super.onBackPressed()
                return
            }
        }
        SelectDialog.Builder(this).setTitle(R.string.reminder).setMessage(R.string.dynamic_back_tips2)
                .setNegativeButtonText(R.string.edit_continue)
                .setPositiveButtonText(R.string.edit_giveup).setListener({ button, _ -> if (button == 0) super.onBackPressed() }).build().show()
    }

    private fun initView() {

        topicDialog = BSelTagDialog(this)
        onClick(findViewById<ImageView>(R.id.addDynamicBack), { onBackPressed() })
        onClick(findViewById<TextView>(R.id.addDynamicSave), { addDynamic() })
        // The image strip scrolls horizontally. The touch helper permits drags and disables
        // swipes, so items can only be reordered, which ends in movePhoto through onMove.
        findViewById<RecyclerView>(R.id.addDynamicAlbumList).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        albumAdapter = AlbumAdapter(this, photoList)
        findViewById<RecyclerView>(R.id.addDynamicAlbumList).adapter = albumAdapter
        val callback = ItemTouchHelperCallback(albumAdapter)
        callback.setSwipeEnable(false)
        callback.setDragEnable(true)
        ItemTouchHelper(callback).attachToRecyclerView(findViewById(R.id.addDynamicAlbumList))
        albumAdapter.setOnItemClickListener({ position, imageView ->
            val sources = ArrayList<String>()
            photoList.forEach {
                sources.add(it.filename)
            }
            imageView.transitionName = "messagePhotoViewer"
            // The viewer is opened with the tapped image's file name and on-screen size, and the
            // shared transition name links the thumbnail to it.
            PhotoViewerActivity.to(this, imageView, photoList[position].filename, imageView.width, imageView.height)
        })
        // Losing focus hides the keyboard, which in turn fires keyBoardHide and restores the
        // editor height.
        findViewById<EditText>(R.id.addDynamicContent).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // 隐藏软键盘
                imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        findViewById<EditText>(R.id.addDynamicContent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(text: Editable?) {
                val length = text.toString().length
                // The counter updates only up to 250 characters; beyond that it keeps showing the
                // last value, for example "250/250".
                if (length <= 250) {
                    findViewById<TextView>(R.id.addDynamicCount).text = "$length/250"
                }
            }
        })
        findViewById<TextView>(R.id.voiceTime).typeface = FontsUtil.centuryGothicBold
        findViewById<TextView>(R.id.voiceSelectLength).typeface = FontsUtil.centuryGothicBold
        onClick(findViewById<ConstraintLayout>(R.id.addDynamicVideoLayout), VideoPreviewClick(this))
        onClick(findViewById<TextView>(R.id.addDynamicPhoto), PhotoSelectClick(this))
        onClick(findViewById<TextView>(R.id.addDynamicTakePhoto), CameraClick(this))
        onClick(findViewById<TextView>(R.id.addDynamicVideo), AddPhotoWithAlbumClickListener(this))
        onClick(findViewById<TextView>(R.id.addDynamicVoice), PermissionVoiceClick(this))
        onClick(findViewById<ConstraintLayout>(R.id.voicePanelLayout), VoicePlayClick(this))
        onClick(findViewById<ImageView>(R.id.voiceCancel), { deleteVoice() })
        onClick(findViewById<ImageView>(R.id.voiceSave), { useVoice() })
        onClick(findViewById<ConstraintLayout>(R.id.voiceSelectInfo), VoiceSelectPlayClick(this))
        // Removes the saved voice clip chip: playback stops, the file is deleted and the path and
        // length are reset, so addDynamic no longer finds a voice clip.
        onClick(findViewById<ImageView>(R.id.voiceSelectDel), {
            findViewById<LinearLayout>(R.id.voiceSelectLayout).visibility = View.GONE
            findViewById<TextView>(R.id.voiceSelectLength).text = ""
            if (MediaUtil.getInstance().getPlayer().isPlaying) {
                MediaUtil.getInstance().stop()
            }
            FileUtil.deleteCacheFile(voicePath)
            voicePath = ""
            voiceLength = 0
        })
        onClick(findViewById<ImageView>(R.id.addDynamicVideoDel), {
            if (videoPath.isNotEmpty()) {
                delVideo()
            }
        })
        onClick(findViewById<TextView>(R.id.dynamicTopic), {
            getTagListFromServer()
        })
        // Resets only the topic label and its padding; the 16 dp right padding matches the layout
        // used when no close icon is shown.
        onClick(findViewById<ImageView>(R.id.ivCloseTopic), {
            findViewById<TextView>(R.id.dynamicTopic).text = getString(R.string.choose_topic)
            findViewById<ImageView>(R.id.ivCloseTopic).visibility = View.GONE
            findViewById<TextView>(R.id.dynamicTopic).setPadding(ScreenUtil.dp2px(16), ScreenUtil.dp2px(3), ScreenUtil.dp2px(16), ScreenUtil.dp2px(3))
        })
    }

    /**
     * Accepts the recorded clip: the review controls are hidden, the chip shows the length (7
     * becomes "00:07", 42 becomes "00:42"), and the panel closes in favour of the keyboard.
     * voicePath is kept, and addDynamic's voice branch requires this chip to be visible.
     */
    private fun useVoice() {
        findViewById<ImageView>(R.id.voicePlayStatus).visibility = View.GONE
        findViewById<ImageView>(R.id.voiceCancel).visibility = View.GONE
        findViewById<ImageView>(R.id.voiceSave).visibility = View.GONE
        if (MediaUtil.getInstance().getPlayer().isPlaying) {
            MediaUtil.getInstance().stop()
        }
        // The status text is reset after a 100 ms delay rather than at once; deleteVoice does the
        // same.
        findViewById<TextView>(R.id.voiceStatusText).postDelayed({ findViewById<TextView>(R.id.voiceStatusText).text = getString(R.string.click_start_record) }, 100)
        findViewById<TextView>(R.id.voiceTime).text = ""
        findViewById<LinearLayout>(R.id.voiceSelectLayout).visibility = View.VISIBLE
        findViewById<TextView>(R.id.voiceSelectLength).text = (if (voiceLength < 10) "00:0" else "00:") + voiceLength
        showVoiceLayout(false)
        showKeyboard()
    }

    /**
     * Discards the clip but leaves the voice panel open, so the user can record again right away.
     */
    private fun deleteVoice() {
        findViewById<ImageView>(R.id.voicePlayStatus).visibility = View.GONE
        findViewById<ImageView>(R.id.voiceCancel).visibility = View.GONE
        findViewById<ImageView>(R.id.voiceSave).visibility = View.GONE
        if (MediaUtil.getInstance().getPlayer().isPlaying) {
            MediaUtil.getInstance().stop()
        }
        FileUtil.deleteCacheFile(voicePath)
        voicePath = ""
        voiceLength = 0
        findViewById<TextView>(R.id.voiceStatusText).postDelayed({ findViewById<TextView>(R.id.voiceStatusText).text = getString(R.string.click_start_record) }, 100)
        findViewById<TextView>(R.id.voiceTime).text = ""
    }

    internal fun showStopDialog() {
        SelectDialog.Builder(this).setMessage(R.string.stop_record_hint)
                .setListener { button, _ ->
                    if (button == 0) {
                        endVoice()
                    }
                }
                .build()
                .show()
    }

    /**
     * Shown after a recording; button 0 keeps the clip through useVoice and button 1 discards it
     * through deleteVoice.
     */
    internal fun showSaveDialog() {
        SelectDialog.Builder(this).setMessage(R.string.save_record_hint)
                .setListener { button, _ ->
                    if (button == 0) {
                        useVoice()
                    }
                    if (button == 1) {
                        deleteVoice()
                    }
                }
                .build()
                .show()
    }

    internal fun showKeyboard() {
        findViewById<EditText>(R.id.addDynamicContent).isFocusable = true
        findViewById<EditText>(R.id.addDynamicContent).isFocusableInTouchMode = true
        findViewById<EditText>(R.id.addDynamicContent).requestFocus()
        val imm = findViewById<EditText>(R.id.addDynamicContent).context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(findViewById(R.id.addDynamicContent), 0)
    }

    /**
     * Hiding rather than removing the fragment keeps its state. The photo button icon reverts to
     * the unselected drawable.
     */
    internal fun hideAlbumFragment() {
        if (::psFragment.isInitialized) {
            supportFragmentManager.beginTransaction().hide(psFragment).commit()
        }
        findViewById<TextView>(R.id.addDynamicPhoto).setCompoundDrawables(photoImg, null, null, null)
    }

    internal fun showVoiceLayout(show: Boolean) {
        if (show) {
            // Opening the panel shrinks the editor by the panel height and dismisses the keyboard,
            // and the voice button switches to its pressed icon.
            setEditTextHeight(getETMatchHeightWithoutPsFragment() - voiceLayoutHeight)
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // 隐藏软键盘
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.addDynamicContent).windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            findViewById<TextView>(R.id.addDynamicVoice).setCompoundDrawables(voiceSelImg, null, null, null)
            findViewById<ConstraintLayout>(R.id.voiceLayout).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.addDynamicVoice).setCompoundDrawables(voiceImg, null, null, null)
            findViewById<ConstraintLayout>(R.id.voiceLayout).visibility = View.GONE
        }
    }

    internal fun openCamera() {
        PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .forResult(TakePhotoResultCallback())
    }

    /**
     * Sets up the library's static config before creating the fragment, so the fragment's results
     * reach PickPhotoFromFragmentAlbumResultCallback. Until this runs, psFragment is
     * uninitialized.
     */
    internal fun initFragment() {
        initDefaultAlbumConfig()
        // 自定义Selector Fragment加载
        psFragment = PictureSelectorFragment()
        supportFragmentManager.beginTransaction()
                .replace(R.id.albumContainer, psFragment)
                .commit()
        findViewById<TextView>(R.id.addDynamicPhoto).setCompoundDrawables(photoSelImg, null, null, null)
    }

    private fun initDefaultAlbumConfig() {
        PictureSelectionConfig.imageEngine = GlideEngine.createGlideEngine()
        PictureSelectionConfig.shouldCallbackImmediately = true
        // get() is called right away, so the listener field receives the new callback object
        // itself.
        PictureSelectionConfig.listener = WeakReference(PickPhotoFromFragmentAlbumResultCallback()).get()
    }

    /**
     * The full gallery allows up to 9 items and 1 video, 5 to 15 seconds long, with the current
     * selection pre-checked. The result comes back in onActivityResult under request code 188.
     */
    internal fun selAlbum() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofAll())
                .imageEngine(GlideEngine.createGlideEngine())
                .theme(R.style.picture_default_style_vshow)
                .isAndroidQTransform(false)
                .selectionData(mSelectList)
                .maxSelectNum(9)
                .maxVideoSelectNum(1)
                .isMaxSelectEnabledMask(true)
                .queryMaxFileSize(50f)
                .videoMaxSecond(15)
                .videoMinSecond(5)
                .isPreviewEggs(false)
                .isPageStrategy(false)
                .forResult(188)
    }

    /**
     * position must be a valid index in all three parallel lists; the adapter passes the bound row
     * position, which for image rows is below photoList.size.
     */
    internal fun delPhoto(position: Int) {
        mSelectList.removeAt(position)
        photoList.removeAt(position)
        imgUrlList.removeAt(position)
        albumAdapter.notifyDataSetChanged()
        if (::psFragment.isInitialized && psFragment.isVisible) {
            psFragment.updateSelectData(mSelectList)
        }
    }

    private fun movePhoto(fromPosition: Int, toPosition: Int) {
        // Positions at or past photoList.size, such as the trailing add tile, are ignored, so the
        // add tile cannot take part in a move.
        if (fromPosition < photoList.size && toPosition < photoList.size) {
            // Each list removes then reinserts at toPosition; for example, moving 0 to 2 in
            // [a,b,c] gives [b,c,a] in all three lists.
            mSelectList.add(toPosition, mSelectList.removeAt(fromPosition))
            photoList.add(toPosition, photoList.removeAt(fromPosition))
            imgUrlList.add(toPosition, imgUrlList.removeAt(fromPosition))
            if (::psFragment.isInitialized && psFragment.isVisible) {
                psFragment.updateSelectData(mSelectList)
            }
        }
    }

    /**
     * Clears every video field and the whole selection, since a video is never combined with
     * images, and switches back to the (now empty) image strip.
     */
    private fun delVideo() {
        videoPath = ""
        videoLength = 0
        videoWidth = ""
        videoHeight = ""
        videoRotation = ""
        showAlbumListLayout()
        mSelectList.clear()
        currentIsBeautyVideo = false
        if (::psFragment.isInitialized && psFragment.isVisible) {
            psFragment.updateSelectData(mSelectList)
        }
    }

    private fun clearVideoSelectData() {
        videoPath = ""
        videoCoverPath = File(externalCacheDir, "videoCover.png").absolutePath
    }

    private fun addDynamic() {
        // Posting needs at least one of: selected media, a video path, or a visible voice chip.
        // Text alone is rejected.
        if (mSelectList.isEmpty() && videoPath.isEmpty() && findViewById<LinearLayout>(R.id.voiceSelectLayout).visibility != View.VISIBLE) {
            ToastUtils.showToast(R.string.dynamic_release_not_empty)
            return
        }
        val content = findViewById<EditText>(R.id.addDynamicContent).text.toString().trim()
        // Type 1 is the branch's image case. Only a single image has its dimensions measured, and
        // inJustDecodeBounds reads the size without loading pixels.
        if (mSelectList.isNotEmpty() && 1 == PictureMimeType.getMimeType(mSelectList[0].mimeType)) {
            //图片
            if (mSelectList.size == 1) {
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(if (mSelectList[0].realPath != null) mSelectList[0].realPath else mSelectList[0].path, options)
                val ori = FileUtil.getImageOrientation(if (mSelectList[0].realPath != null) mSelectList[0].realPath else mSelectList[0].path)
                // With orientation 6 or 8, outWidth and outHeight are swapped; for example, a
                // stored 4000x3000 file is recorded as 3000 wide and 4000 tall.
                if (ori == 6 || ori == 8) {
                    imageWidth = options.outHeight
                    imageHeight = options.outWidth
                } else {
                    imageWidth = options.outWidth
                    imageHeight = options.outHeight
                }
            }
            PopLoading.show(this, R.string.uploading)
            UploadTaskManager.getInstance()
                    .addTask(UploadTask2(mSelectList), AddDynamicUploadCallback(this, content))
        } else if (videoPath.isNotEmpty()) {
            //视频
            PopLoading.show(this, R.string.uploading)
            // The video branch uploads only the video path; the cover file and metadata fields are
            // left for the callback, which gets this activity.
            UploadTaskManager.getInstance().addTask(UploadTask2(videoPath), AddDynamicVideoUploadCallback(this, content))
        } else if (voicePath.isNotEmpty() && findViewById<LinearLayout>(R.id.voiceSelectLayout).visibility == View.VISIBLE) {
            //语音
            if (content.isEmpty()) {
                ToastUtils.showToast(R.string.release_voice_error_hint)
                return
            }
            PopLoading.show(this, R.string.uploading)
            val voiceName = File(voicePath).name
            val filename = "temp/chat/audio/" + PreferencesManager.uid + "/" + voiceName
            launchWithDefaultDispatcher(this) { uploadVoiceFile(this@AddDynamicActivity, filename, content) }
        }
    }

    internal fun setEditTextHeight(height: Int) {
        val layoutParams = findViewById<EditText>(R.id.addDynamicContent).layoutParams
        layoutParams.height = height
        findViewById<EditText>(R.id.addDynamicContent).layoutParams = layoutParams
    }

    /**
     * An empty result means everything was deselected: an open video card is cleared, or the image
     * strip is refreshed. Otherwise only items not already present are appended, and then every
     * entry is reprocessed.
     */
    private fun updateUIWithCallbackData(selectList: List<LocalMedia>?) {
        if (selectList.isNullOrEmpty()) {
            if (findViewById<ConstraintLayout>(R.id.addDynamicVideoLayout).visibility == View.VISIBLE) {
                delVideo()
            } else if (findViewById<RecyclerView>(R.id.addDynamicAlbumList).visibility == View.VISIBLE) {
                albumAdapter.notifyDataSetChanged()
            }
        } else {
            val collection = ArrayList<LocalMedia>()
            selectList.forEach {
                if (!mSelectList.contains(it)) {
                    collection.add(it)
                }
            }
            mSelectList.addAll(collection)
            // Because every entry in mSelectList is processed again, callers clear photoList and
            // imgUrlList first; that keeps one photoList entry per selected image.
            mSelectList.forEach {
                if (2 == PictureMimeType.getMimeType(it.mimeType)) { //视频
                    // realPath is preferred when present, falling back to path; the same choice is
                    // made in addDynamic.
                    videoPath = if (it.realPath != null) it.realPath else it.path
                    handleVideoSelect(videoPath)
                } else {//正常图片
                    handleImageSelect(it)
                }
            }
            albumAdapter.notifyDataSetChanged()
        }
    }

    private fun clearListData(list: ArrayList<LocalMedia>, photoList: ArrayList<Photo>, imgList: ArrayList<String>) {
        list.clear()
        photoList.clear()
        imgList.clear()
    }

    private fun handleImageSelect(media: LocalMedia) {
        showAlbumListLayout()
        photoList.add(Photo(media.path))
        imgUrlList.add(media.path)
    }

    /**
     * Reads duration and size metadata, then builds the cover thumbnail. If extraction throws
     * partway, fields not yet reached keep their previous values, and the method returns early if
     * width or height is still empty.
     */
    private fun handleVideoSelect(videoPath: String) {
        showVideoLayout()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(videoPath)
            videoLength = (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toInt() / 1000)
            // Formats seconds as 00:ss; 9 becomes "00:09" and 15 becomes "00:15".
            findViewById<TextView>(R.id.addDynamicVideoLength).text = (if (videoLength < 10) "00:0$videoLength" else "00:$videoLength")
            videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
            videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
            videoRotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)!!
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            retriever.release()
        }
        if (videoWidth.isEmpty() || videoHeight.isEmpty()) return
        // Rotation 90 or 270 swaps the axes; for example, 1920x1080 with rotation "90" gives a
        // 1080x1920 thumbnail request.
        val width = if (videoRotation == "0" || videoRotation == "180") videoWidth else videoHeight
        val height = if (videoRotation == "0" || videoRotation == "180") videoHeight else videoWidth
        val bitmap = VideoUtils.getInstance()!!.getVideoThumbnail(videoPath, width.toInt(), height.toInt())
        if (bitmap != null) {
            findViewById<RoundImageView>(R.id.addDynamicVideoCover).setImageBitmap(bitmap)
            FileUtil.saveBitmap(bitmap, videoCoverPath)
        }
    }

    private fun showAlbumListLayout() {
        findViewById<ConstraintLayout>(R.id.addDynamicVideoLayout).visibility = View.GONE
        findViewById<RecyclerView>(R.id.addDynamicAlbumList).visibility = View.VISIBLE
    }

    private fun showVideoLayout() {
        findViewById<RecyclerView>(R.id.addDynamicAlbumList).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.addDynamicVideoLayout).visibility = View.VISIBLE
    }

    private fun getTagListFromServer() {
        post(this, "user/info")
                .addParam("infos", Apis.getApiUserInfo("dynamic_topic"))
                .start(DynamicTopicList::class.java, TagListResponseHandler(this))
    }

    /**
     * Only the first topic in the list is used. An empty list clears the choice, and the wider 28
     * dp right padding comes with the visible close icon.
     */
    fun setSelectTopic(selDynamicTopicList: ArrayList<DynamicTopic>) {
        if (selDynamicTopicList.size == 0) {
            selectedTopic = null
            findViewById<ImageView>(R.id.ivCloseTopic).visibility = View.GONE
            findViewById<TextView>(R.id.dynamicTopic).text = getString(R.string.choose_topic)
            findViewById<TextView>(R.id.dynamicTopic).setPadding(ScreenUtil.dp2px(16), ScreenUtil.dp2px(3), ScreenUtil.dp2px(16), ScreenUtil.dp2px(3))
        } else {
            selectedTopic = selDynamicTopicList[0]
            findViewById<ImageView>(R.id.ivCloseTopic).visibility = View.VISIBLE
            findViewById<TextView>(R.id.dynamicTopic).text = selDynamicTopicList[0].topicName
            findViewById<TextView>(R.id.dynamicTopic).setPadding(ScreenUtil.dp2px(16), ScreenUtil.dp2px(3), ScreenUtil.dp2px(28), ScreenUtil.dp2px(3))
        }
    }

    /**
     * Editor height when no album fragment is shown: screen height minus 80 px if the topic button
     * is visible, minus the navigation bar only when it is under 110 px, minus 216 dp. For
     * example, 2000 - 80 - 96 - 648 (216 dp at density 3) gives 1176.
     */
    private fun getETMatchHeightWithoutPsFragment(): Int {
        val topicHeight = if (findViewById<TextView>(R.id.dynamicTopic).visibility == View.VISIBLE) 80 else 0
        val navigationBarHeight = if (ScreenUtil.navigationBarHeight < 110) ScreenUtil.navigationBarHeight else 0
        return ScreenUtil.screenHeight - topicHeight - navigationBarHeight - ScreenUtil.dp2px(216)
    }

    /**
     * Like the previous height but also minus 270 dp of bottom space. For example, 2000 - 96 - 648
     * - 810 gives 446 at density 3.
     */
    internal fun getETMatchHeight(): Int {
        //变量为导航栏的高度
        val bottomFillHeight = if (ScreenUtil.navigationBarHeight < 110) ScreenUtil.navigationBarHeight else 0
        val bottomHeight = ScreenUtil.dp2px(270)
        var mHeightPixels = ScreenUtil.screenHeight
        mHeightPixels -= bottomFillHeight
        return mHeightPixels - ScreenUtil.dp2px(216) - bottomHeight
    }

    internal fun startVoice() {
        // Recording is refused while a call is not idle, since the call would contend for audio.
        if (!AVChatStatusManager.isIdle) {
            ToastUtils.showToast(R.string.call_err_hint2)
            return
        }
        recording = true
        recorder.startRecording()
        findViewById<TextView>(R.id.voiceStatusText).text = getString(R.string.click_stop_record)
        // startTime is the counter's reference point, so it is set before the first tick is
        // posted.
        startTime = System.currentTimeMillis()
        findViewById<View>(R.id.voiceStartView).visibility = View.VISIBLE
        findViewById<CircularProgressView>(R.id.voiceProgress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.voiceTime).text = "0s"
        findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(0f, 0)
        ImageLoader.displayAnimatedWebp(this, R.drawable.sy_left_1_2s, findViewById<ImageView>(R.id.voiceAnimationLeft))
        ImageLoader.displayAnimatedWebp(this, R.drawable.sy_left_1_2s, findViewById<ImageView>(R.id.voiceAnimationRight))
        handler.post(counter)
    }

    internal fun endVoice() {
        if (recording) {
            recorder.stopRecording()
            recording = false
            handler.removeCallbacks(counter)
            findViewById<View>(R.id.voiceStartView).visibility = View.GONE
            findViewById<CircularProgressView>(R.id.voiceProgress).visibility = View.GONE
            findViewById<CircularProgressView>(R.id.voiceProgress).setProgress(0f, 0)
            ImageLoader.displayImage(this, R.drawable.grey_left, findViewById<ImageView>(R.id.voiceAnimationLeft))
            ImageLoader.displayImage(this, R.drawable.grey_left, findViewById<ImageView>(R.id.voiceAnimationRight))
            // Clips under 5 seconds are discarded: the file is deleted and the path and length are
            // cleared. Longer clips are kept and the play, cancel and save controls appear.
            if (recorder.timeInterval < 5) {
                findViewById<TextView>(R.id.voiceTime).postDelayed({ findViewById<TextView>(R.id.voiceTime).text = "" }, 100)
                findViewById<TextView>(R.id.voiceStatusText).text = getString(R.string.click_start_record)
                ToastUtils.showToast(R.string.less_5_seconds)
                FileUtil.deleteCacheFile(recorder.filePath)
                voicePath = ""
                voiceLength = 0
            } else {
                voicePath = recorder.filePath
                voiceLength = recorder.timeInterval.toInt()
                findViewById<TextView>(R.id.voiceTime).postDelayed({ findViewById<TextView>(R.id.voiceTime).text = (recorder.timeInterval.toString() + "s") }, 100)
                findViewById<TextView>(R.id.voiceStatusText).text = getString(R.string.click_start_play)
                findViewById<ImageView>(R.id.voicePlayStatus).setImageResource(R.drawable.ic_ly_play)
                findViewById<ImageView>(R.id.voicePlayStatus).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.voiceCancel).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.voiceSave).visibility = View.VISIBLE
            }
        }
    }

    /**
     * A camera shot is added to the existing selection: only the display lists are cleared, and
     * updateUIWithCallbackData appends the photo to mSelectList and rebuilds both lists from it.
     */
    inner class TakePhotoResultCallback : OnResultCallbackListener<LocalMedia> {
        override fun onResult(result: MutableList<LocalMedia>) {
            if (result.isNotEmpty()) {
                photoList.clear()
                imgUrlList.clear()
                updateUIWithCallbackData(result)
            }
        }

        override fun onCancel() {

        }
    }

    inner class PickPhotoFromFragmentAlbumResultCallback : OnResultCallbackListener<LocalMedia> {
        override fun onCancel() {

        }

        /**
         * The embedded fragment reports its whole current selection, so the three lists are
         * cleared and rebuilt from it.
         */
        override fun onResult(result: MutableList<LocalMedia>) {
            clearListData(mSelectList, photoList, imgUrlList)
            updateUIWithCallbackData(result)
        }
    }

    inner class AlbumAdapter(private val context: Context, private var photoList: List<Photo>) : RecyclerView.Adapter<AlbumViewHolder>(), ItemTouchHelperAdapter {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        var listener: ((Int, RoundImageView) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
            val itemView = inflater.inflate(R.layout.item_album, parent, false)
            return AlbumViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            // One extra slot for the add tile is shown when there are 1 to 8 photos; for example,
            // 3 photos give 4 items, while 0 or 9 photos give no add tile.
            return if (photoList.isNotEmpty() && photoList.size < 9) {
                photoList.size + 1
            } else {
                photoList.size
            }
        }

        override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
            PressEffectUtil.addPressEffect(holder.itemAlbumDel)
            holder.itemAlbumLabel.visibility = View.GONE
            val lp = holder.itemAlbumImage.layoutParams
            lp.width = ScreenUtil.dp2px(80)
            lp.height = ScreenUtil.dp2px(80)
            holder.itemAlbumImage.layoutParams = lp
            // The last position becomes the add tile. Every other row binds an image, and its
            // click and delete handlers capture the position at bind time.
            if (photoList.isNotEmpty() && photoList.size < 9 && position == photoList.size) {
                holder.itemAlbumDel.visibility = View.GONE
                holder.itemAlbumImage.setImageResource(R.drawable.xc_add)
                onClick(holder.itemAlbumImage, AddPhotoClickListener(this@AddDynamicActivity))
            } else {
                holder.itemAlbumDel.visibility = View.VISIBLE
                ImageLoader.displayImage(context, photoList[position].filename, holder.itemAlbumImage)
                onClick(holder.itemAlbumImage, AlbumItemClick(this, position, holder))
                onClick(holder.itemAlbumDel, DeletePhotoClick(this@AddDynamicActivity, position))
            }
        }

        override fun onViewRecycled(holder: AlbumViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(holder.itemAlbumDel)
        }


        /**
         * The lists are reordered before the adapter is notified; if movePhoto ignored the move,
         * the row still moves visually until clearView rebinds it.
         */
        override fun onMove(fromPosition: Int, toPosition: Int) {
            movePhoto(fromPosition, toPosition)
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onSwipe(position: Int) {

        }

        @SuppressLint("NotifyDataSetChanged")
        override fun clearView() {
            notifyDataSetChanged()
        }

        fun setOnItemClickListener(listener: (Int, RoundImageView) -> Unit) {
            this.listener = listener
        }
    }
}
