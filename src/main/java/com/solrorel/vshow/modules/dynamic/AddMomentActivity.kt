/*
 * Lets the user compose a moment from a topic choice, 3 to 9 gallery images and text, then publish
 * it in two stages: upload the images, then create the moment with the returned file names.
 * mImageList holds the picked media and photoList holds display entries built from them. Both stay
 * in the same order and length, so the thumbnail grid, drag reordering and deletion can use one
 * position for both. The topic grid is filled from a server request, with the entry at the
 * "position" extra preselected. Submitting checks the inputs, shows a loading popup, uploads, and
 * finishes the activity once creation succeeds.
 */
package com.solrorel.vshow.modules.dynamic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.AddDynamic
import com.solrorel.vshow.model.DynamicTopicList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.modules.user.AlbumViewHolder
import com.solrorel.vshow.net.http.Apis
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
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.RoundImageView
import com.solrorel.vshow.widgets.SelInfoAdapter
import com.solrorel.vshow.widgets.SelectDialog
import com.solrorel.vshow.widgets.WrapContentGridLayoutManager
import com.solrorel.vshow.widgets.itemtouchhelper.ItemTouchHelperAdapter
import com.solrorel.vshow.widgets.itemtouchhelper.ItemTouchHelperCallback

import kotlinx.android.synthetic.main.activity_moment_add.*

import unnamed.SoftKeyBoardListener

class AddMomentActivity : AppBarActivity() {

    /**
     * Topic names shown in the topic grid, index-aligned with rateTagList so a selected index can
     * be mapped back to its topic.
     */
    private val rateList = ArrayList<String>()
    /**
     * Topics from the last successful topic request, in server order.
     */
    private val rateTagList = ArrayList<DynamicTopicList.DynamicTopic>()
    /**
     * Index preselected in the topic grid, read from the "position" extra; it is not
     * bounds-checked against the loaded topics.
     */
    private var themePosition = 0
    private val maxImageSize = 9
    /**
     * Picked media in display order, which is also the upload order.
     */
    private val mImageList = java.util.ArrayList<LocalMedia>()
    /**
     * Display entries rebuilt from mImageList, each holding the media's real path if non-empty,
     * else its path.
     */
    val photoList = ArrayList<User.Photo>()
    private lateinit var albumAdapter: AlbumAdapter
    private lateinit var submitButton: TextView
    private lateinit var momentRateAdapter: SelInfoAdapter

    /**
     * Topic id sent on creation; it starts from the "id" extra and afterwards follows the user's
     * last selected topic, becoming empty when nothing is selected.
     */
    private var themeId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        themePosition = intent.getIntExtra("position", 0)
        themeId = intent.getStringExtra("id") ?: ""
        setContentView(R.layout.activity_moment_add)
        // The submit button is built in code and placed in the app bar, and stays hidden until the
        // soft keyboard opens; the layout's saveButton triggers the same submit.
        submitButton = TextView(this)
        submitButton.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ScreenUtil.dp2px(44))
        submitButton.gravity = Gravity.CENTER
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.purple_text_color))
        submitButton.typeface = Typeface.DEFAULT_BOLD
        submitButton.text = getString(R.string.moment_submit)
        submitButton.setPadding(
            ScreenUtil.dp2px(12),
            ScreenUtil.dp2px(12),
            ScreenUtil.dp2px(8),
            ScreenUtil.dp2px(12)
        )
        setExtraButtonLayout(submitButton)
        submitButton.visibility = View.GONE
        title = getString(R.string.moment_title)
        initView()
        getTagListFromServer()
        SoftKeyBoardListener.setListener(this, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            // While the keyboard is up, the bottom spacer takes the keyboard's height so the
            // content can scroll above it.
            override fun keyBoardShow(height: Int) {
                submitButton.visibility = View.VISIBLE
                addMomentBottomView.let {
                    val layoutParams = it.layoutParams
                    layoutParams.height = height
                    it.layoutParams = layoutParams
                }
                // The scroll is delayed 100 ms so it runs after the new spacer height has been
                // laid out; scrolling at once would use the old height.
                addMomentScrollView.postDelayed({
                    addMomentScrollView.fullScroll(View.FOCUS_DOWN)
                }, 100)
            }

            override fun keyBoardHide(height: Int) {
                submitButton.visibility = View.GONE
                addMomentBottomView.let {
                    val layoutParams = it.layoutParams
                    // Restores the fixed 100 dp spacer once the keyboard hides.
                    layoutParams.height = ScreenUtil.dp2px(100)
                    it.layoutParams = layoutParams
                }
            }
        })
        PressEffectUtil.addPressEffect(submitButton, saveButton)
    }

    override fun onBackPressed() {
        // Leaving only asks for confirmation when there is unsaved input: at least one image, or
        // text that is not blank after trimming.
        if (mImageList.isNotEmpty() || addMomentContent.text.toString().trim().isNotEmpty()) {
            SelectDialog.Builder(this)
                .setTitle(R.string.reminder)
                .setMessage(R.string.exit_edit_moment_hint)
                .setNegativeButtonText(R.string.edit_continue)
                .setPositiveButtonText(R.string.edit_giveup)
                .setListener { index: Int, _: Boolean ->
                    if (index == 0) {
                        // The activity closes only when the dialog listener reports index 0; any
                        // other index keeps the user editing.
                        super@AddMomentActivity.onBackPressed()
                    }
                }.build().show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the press effects added to both submit buttons in onCreate.
        PressEffectUtil.removePressEffect(submitButton)
        PressEffectUtil.removePressEffect(saveButton)
    }

    private fun initView() {
        momentRateAdapter = SelInfoAdapter(this, rateList, 1) {
            // The callback receives the selected indices; only the last one is used, so if several
            // are reported the most recent sets the topic.
            themeId = if (it.isEmpty()) {
                ""
            } else {
                rateTagList[it.last()].topicId ?: ""
            }
        }
        val paint = Paint()
        paint.textSize = ScreenUtil.dp2px(14).toFloat()
        val padding = ScreenUtil.dp2px(32)
        // Named as a span count but worked out as the usable width in pixels, so span sizes below
        // are pixel widths. For example, at 1080 px width and 3 px per dp this gives 1080 - 24 -
        // 60 = 996 spans. A name 100 px wide then takes 100 * 1.2 + 96 = 216 spans, and about four
        // such topics fit on a row.
        val spanCount = ScreenUtil.screenWidth - ScreenUtil.dp2px(8) - ScreenUtil.dp2px(20)
        val manager = WrapContentGridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false)
        // Each topic takes a span width close to its text width, capped at the full row
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                val width = (paint.measureText(rateList[position]) * 1.2).toInt() + padding
                return if (width > spanCount) spanCount else width
            }
        }
        addMomentThemeList.layoutManager = manager
        addMomentThemeList.adapter = momentRateAdapter
        // Images use a fixed 4-column grid; drag moves are reported to AlbumAdapter.onMove, and
        // swiping is turned off.
        addMomentImage.layoutManager = GridLayoutManager(this,4)
        albumAdapter = AlbumAdapter(this)
        addMomentImage.adapter = albumAdapter
        val callback = ItemTouchHelperCallback(albumAdapter)
        callback.setSwipeEnable(false)
        callback.setDragEnable(true)
        ItemTouchHelper(callback).attachToRecyclerView(addMomentImage)
        albumAdapter.setOnItemClickListener { position, albumImage ->
            val list = mutableListOf<String>()
            for (photo in photoList) {
                list.add(photo.filename)
            }
            // The transition name lets PhotoViewerActivity animate from the tapped thumbnail; only
            // the tapped photo's file name is passed.
            albumImage.transitionName = "messagePhotoViewer"

            PhotoViewerActivity.to(
                this,
                albumImage,
                photoList[position].filename,
                albumImage.width,
                albumImage.height
            )

        }
        addMomentPhotoCount.text = "(${mImageList.size}/$maxImageSize)"
        // The counter shows the text length against 1000 and is refreshed after every edit.
        addMomentContentCount.text = "(${addMomentContent.text.toString().length}/1000)"
        addMomentContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                addMomentContentCount.text = "(${addMomentContent.text.toString().length}/1000)"
                // Once the editor has grown past 120 dp, each edit scrolls to the bottom and puts
                // the cursor at the end, so the line being typed stays visible.
                if (addMomentContent.height > ScreenUtil.dp2px(120)) {
                    addMomentScrollView.fullScroll(View.FOCUS_DOWN)
                    addMomentContent.requestFocus()
                    addMomentContent.setSelection(addMomentContent.text.toString().length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        submitButton.onClick { submit() }
        saveButton.onClick { submit() }
    }

    private fun getTagListFromServer() {
        // Loads the topic list. On success it replaces both topic lists and resets the grid
        // selection to themePosition; on any error code nothing changes, and the grid stays empty
        // if nothing was loaded.
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("dynamic_topic"))
            .addParam("topic_type","2")
            .start(DynamicTopicList::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    rateTagList.clear()
                    rateTagList.addAll(it.dynamicTopicList)
                    rateList.clear()
                    for (topic in it.dynamicTopicList) {
                        rateList.add(topic.topicName ?: "")
                    }
                    momentRateAdapter.selList.clear()
                    momentRateAdapter.selList.add(themePosition)
                    momentRateAdapter.notifyDataSetChanged()
                }
            }
    }

    private fun submit() {
        // Checks run in order and stop at the first failure: a topic id must be set, at least 3
        // images must be picked, and the trimmed text must not be empty. Only then does the upload
        // start.
        if (themeId.isEmpty()) {
            ToastUtils.showToast(R.string.photo_error_hint)
        } else if (mImageList.size < 3) {
            ToastUtils.showToast(R.string.photo_error_hint)
        } else if (addMomentContent.text.toString().trim().isEmpty()) {
            ToastUtils.showToast(R.string.content_empty_hint)
        } else {
            uploadImages()
        }
    }

    private fun uploadImages() {
        // The loading popup stays up through both the upload and the create request. It is
        // dismissed on upload failure, on an empty upload result, or after the create response.
        PopLoading.show(this)
        UploadTaskManager.getInstance().addTask(UploadTask2(mImageList), object : IUploadCallback {
            override fun onSuccess(code: Int, fileItems: ArrayList<UploadFile>) {
                // Both upload callbacks switch to the main dispatcher first, since they touch
                // views and show toasts.
                launchWithMainDispatcher {
                    if (fileItems.isEmpty()) {
                        ToastUtils.showToast(R.string.upload_failure)
                        PopLoading.dismiss(this@AddMomentActivity)
                    } else {
                        val photos =
                            fileItems.joinToString(transform = { it.file_name }).replace(" ", "")
                        addMoment(photos)
                    }
                }
            }

            override fun onFailure(code: Int, errorCode: Int, status: Int) {
                launchWithMainDispatcher {
                    ToastUtils.showToast(R.string.release_failure)
                    PopLoading.dismiss(this@AddMomentActivity)
                }
            }
        })
    }

    /**
     * Sends the text, joined photo names and topic id with data_type 3. On success it passes the
     * new id to MomentManager, shows a toast and closes; in every case it then dismisses the
     * loading popup.
     */
    fun addMoment(photos: String) {
        post(this, "dynamic/create")
            .addParam("photos", photos)
            .addParam("content", addMomentContent.text.toString().trim())
            .addParam("topic_id", themeId)
            .addParam("data_type",3)
            .start(AddDynamic::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    MomentManager.addMoment(this@AddMomentActivity,it.data.id)
                    ToastUtils.showToast(R.string.release_success)
                    finish()
                }
                PopLoading.dismiss(this@AddMomentActivity)
            }
    }

    /**
     * Opens the multi-select gallery only after the photo permission is granted. The camera entry
     * appears only while AVChatStatusManager reports idle, and maxNum is the number of free slots.
     * The result comes back to onActivityResult under the same request code.
     */
    fun selAlbum(maxNum: Int) {
        PermissionUtil.requestPermissions(
            R.string.select_photo_permission_denied_hint,
            ActivityPermissionRequest.SELECT_PHOTO
        ) {
            if (it) {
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
                    .forResult(43)

            }
        }
    }

    /**
     * Removes the entry from both lists at the same index so they stay aligned, then redraws the
     * whole grid and refreshes the counter.
     */
    fun delPhoto(position: Int) {
        mImageList.removeAt(position)
        photoList.removeAt(position)
        albumAdapter.notifyDataSetChanged()
        addMomentPhotoCount.text = "(${mImageList.size}/$maxImageSize)"
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }
            when (requestCode) {
                43 -> {
                    // Only media not already in mImageList are appended, using LocalMedia
                    // equality, so picking the same image again does not duplicate it. photoList
                    // is then rebuilt in full from mImageList.
                    val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                    if (selectList.isNotEmpty()) {
                        val appendList = mutableListOf<LocalMedia>()
                        for (media in selectList) {
                            if (!this.mImageList.contains(media)) {
                                appendList.add(media)
                            }
                        }
                        this.mImageList.addAll(appendList)
                        photoList.clear()
                        for (media in this.mImageList) {
                            val imageFile = User.Photo(
                                (if (!android.text.TextUtils.isEmpty(media.realPath))
                                    media.realPath
                                else
                                    media.path)
                            )
                            this.photoList.add(imageFile)
                        }
                        albumAdapter.notifyDataSetChanged()
                    }
                    // The counter is refreshed even when the picker returns an empty selection.
                    addMomentPhotoCount.text = "(${mImageList.size}/$maxImageSize)"
                }
            }
        }
    }

    /**
     * Grid adapter over the outer photoList. It also acts as the drag target for
     * ItemTouchHelperCallback, and it keeps mImageList in step with photoList when items are
     * moved.
     */
    inner class AlbumAdapter(private val context: Context) :
        RecyclerView.Adapter<AlbumViewHolder>(), ItemTouchHelperAdapter {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        private var listener: ((Int, RoundImageView) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
            return AlbumViewHolder(inflater.inflate(R.layout.item_album,parent,false))
        }

        override fun getItemCount(): Int {
            // An extra "add" tile follows the photos while there is room: 4 photos give 5 items,
            // and 9 photos give 9 items with no add tile.
            return if (photoList.size < maxImageSize)
                photoList.size + 1
            else
                photoList.size
        }

        override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
            // The press effect added here is removed again in onViewRecycled.
            PressEffectUtil.addPressEffect(holder.itemAlbumDel)
            holder.itemAlbumLabel.visibility = View.GONE
            holder.itemAlbumImage.layoutParams.let {
                it.width = ScreenUtil.dp2px(80)
                it.height = ScreenUtil.dp2px(80)
                holder.itemAlbumImage.layoutParams = it
            }
            // The add tile is the position just past the last photo. It hides the keyboard and
            // opens the picker with the remaining capacity, so 6 photos allow 3 more.
            if (photoList.size < maxImageSize && position == photoList.size) {
                holder.itemAlbumDel.visibility = View.GONE
                holder.itemAlbumImage.setImageResource(R.drawable.xc_add)
                holder.itemAlbumImage.onClick {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        addMomentContent.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
                    )
                    selAlbum(maxImageSize - photoList.size)
                }
            } else {
                holder.itemAlbumDel.visibility = View.VISIBLE
                ImageLoader.displayImage(
                    context,
                    photoList[position].filename,
                    holder.itemAlbumImage
                )
                // The click handlers capture the position at bind time; clearView rebinds
                // everything after a drag so these positions match the new order.
                holder.itemAlbumImage.onClick { listener?.invoke(position, holder.itemAlbumImage) }
                holder.itemAlbumDel.onClick { delPhoto(position) }
            }
        }

        override fun onViewRecycled(holder: AlbumViewHolder) {
            super.onViewRecycled(holder)
            PressEffectUtil.removePressEffect(holder.itemAlbumDel)
        }

        fun setOnItemClickListener(listener: (Int, RoundImageView) -> Unit) {
            this.listener = listener
        }

        override fun onMove(fromPosition: Int, toPosition: Int) {
            // Moves that involve the add tile, which sits at index photoList.size, are ignored.
            // Both lists are reordered the same way so the upload order matches what is shown.
            if (fromPosition < photoList.size && toPosition < photoList.size) {
                val item = photoList.removeAt(fromPosition)
                photoList.add(toPosition, item)
                val image = mImageList.removeAt(fromPosition)
                mImageList.add(toPosition, image)
                notifyItemMoved(fromPosition, toPosition)
            }
        }

        override fun onSwipe(position: Int) {
        }

        override fun clearView() {
            // Runs when a drag ends and rebinds every item so the click handlers capture the
            // updated positions.
            notifyDataSetChanged()
        }
    }
}
