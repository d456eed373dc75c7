/*
 * Builds and publishes a party post from a theme, a location, a date and time, expected tags, a
 * head count, text and up to nine images. Each of those inputs calls checkRelease, which enables
 * the publish button only once all are filled. Publishing runs uploadImages first. Its success
 * handler passes the uploaded file names to addParty, which posts to "date/store", registers the
 * new id with DateManager and DynamicManager, and closes the screen. mImageList holds the picked
 * media and photoList mirrors it index for index for display in AlbumAdapter. The time is chosen
 * in two pickers, selectDate then selectTime.
 */
package com.solrorel.vshow.modules.party

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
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
import com.solrorel.vshow.model.AddDate
import com.solrorel.vshow.model.EditUserInfoList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.dynamic.DynamicManager
import com.solrorel.vshow.modules.pub.PhotoViewerActivity
import com.solrorel.vshow.modules.user.AlbumViewHolder
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.DateFormatUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.LngLonUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.BSelInfoDialog
import com.solrorel.vshow.widgets.BSheetDialog
import com.solrorel.vshow.widgets.BottomDialog
import com.solrorel.vshow.widgets.DateTypeDialog
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.RoundImageView
import kotlinx.android.synthetic.main.activity_add_party.*
import java.util.Calendar
import java.util.Date

class AddPartyActivity : AppBarActivity() {

    /**
     * Key of the entry chosen in DateTypeDialog, sent as "type"; empty means no theme and keeps
     * publishing disabled.
     */
    private var theme = ""
    /**
     * Full address returned by SelectLocalActivity and sent as "address"; addressName is the
     * shorter label shown on screen and sent as "addr_name".
     */
    private var local = ""
    private var addressName = ""
    private var province = ""
    private var city = ""
    /**
     * Coordinates exactly as SelectLocalActivity returns them, 0.0 until a location is picked;
     * addParty converts them with LngLonUtil before sending.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    private var content = ""
    /**
     * Tag string returned by BSelInfoDialog, sent as "expect_tags".
     */
    private var except = ""
    /**
     * Text of the chosen entry from the add_party_personal_number array, sent as "expect_num" and
     * also used to preselect that entry when the dialog reopens.
     */
    private var number = ""
    /**
     * True while comments are allowed; the switch stores the inverse of its checked state, and
     * addParty sends 0 for allowed and 1 for blocked.
     */
    private var isComment = true
    /**
     * Full date and time, set only by the selectTime callback; checkRelease requires it, which is
     * what keeps the date!! in addParty from failing.
     */
    private var date: Date? = null
    /**
     * Day from the first picker, held until selectTime combines it with an hour and minute.
     */
    private var pickedDay: Date? = null
    /**
     * Loaded by getDatas from "user/info"; selectExpect takes its choices from the expectation
     * list here.
     */
    private var editUserInfoData: EditUserInfoList.InfoData? = null
    /**
     * Picked media sent to the upload; photoList keeps the same order with display paths, so one
     * index names the same image in both lists.
     */
    private val mImageList = ArrayList<LocalMedia>()
    private lateinit var albumAdapter: AlbumAdapter
    private val photoList = ArrayList<User.Photo>()
    val maxImageSize = 9

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_party)
        setTitle(getString(R.string.add_party_title))
        initView()
        // Preloads the expectation data with isInit true, so the response only stores it and does
        // not open the dialog by itself.
        getDatas(true)
        // Paired with removePressEffect in onDestroy.
        PressEffectUtil.addPressEffect(findViewById(R.id.addPartyButton))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                // images picked from the gallery
                35 -> {
                    // Request code 35 is the one selAlbum passes to forResult.
                    val selectList = PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>
                    if (selectList.isNotEmpty()) {
                        // Skips media already held, so picking the same image twice does not add a
                        // second copy.
                        mImageList.addAll(selectList.filter { !mImageList.contains(it) })
                        // photoList is rebuilt from mImageList rather than appended to, which
                        // keeps both lists aligned for delPhoto's shared index.
                        photoList.clear()
                        mImageList.forEach {
                            // Prefers realPath and falls back to path when realPath is null or
                            // empty.
                            var path = it.realPath
                            if (path.isNullOrEmpty()){
                                path = it.path
                            }
                            photoList.add(User.Photo(path))
                        }
                        albumAdapter.notifyDataSetChanged()
                    }
                    // The count is refreshed even when nothing was picked; for example, 4 held
                    // plus 3 new gives "7/9".
                    addPartyImageHint.text =
                        getString(R.string.add_party_image, "${photoList.size}/${maxImageSize}")

                    checkRelease()
                }
                // location picked in SelectLocalActivity
                36 -> {
                    // A missing extra becomes an empty string, and an empty address keeps the
                    // publish button disabled.
                    addressName = data.getStringExtra("name") ?: ""
                    local = data.getStringExtra("address") ?: ""
                    city = data.getStringExtra("city") ?: ""
                    province = data.getStringExtra("province") ?: ""
                    latitude = data.getDoubleExtra("latitude", 0.0)
                    longitude = data.getDoubleExtra("longitude", 0.0)
                    addPartyLocale.text = addressName
                    checkRelease()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(findViewById(R.id.addPartyButton))
    }

    private fun initView() {
        addPartyImageHint.text =
            getString(R.string.add_party_image, "${photoList.size}/${maxImageSize}")

        addPartyTheme.onClick {
            DateTypeDialog(this).show {
                // A null result clears a theme that was already chosen, which disables publishing
                // again.
                if (it != null) {
                    theme = it.key
                    addPartyTheme.text = it.name
                } else {
                    if (theme.isNotEmpty()) {
                        theme = ""
                        addPartyTheme.text = ""
                    }
                }
                checkRelease()
            }
        }

        addPartyLocale.onClick {
            startActivityForResult(Intent(this, SelectLocalActivity::class.java), 36)
        }

        addPartyExpect.onClick {
            // On the first tap the data may not have arrived yet; getDatas(false) fetches it and
            // opens the dialog once the response succeeds.
            if (editUserInfoData != null) {
                selectExpect()
            } else {
                getDatas(false)
            }
        }

        addPartyTime.onClick {
            selectDate()
        }

        addPartyNumber.onClick {
            selectPersonalNo()
        }

        addPartyContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Trimmed, so text made only of spaces still counts as empty.
                content = s.toString().trim()
                checkRelease()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        addPartyImage.layoutManager = GridLayoutManager(this, 3)
        albumAdapter = AlbumAdapter(this, photoList)
        addPartyImage.adapter = albumAdapter
        albumAdapter.setOnItemClickListener { position, imageView ->
            imageView.transitionName = "messagePhotoViewer"
            var photoList = ArrayList<String>()
            this.photoList.forEach {
                photoList.add(it.filename)
            }
            // Opens the viewer on the tapped image's path and passes the view's size, with the
            // transition name set just above.
            PhotoViewerActivity.to(this, imageView, this.photoList[position].filename, imageView.width, imageView.height)
        }

        // The switch is not among checkRelease's conditions, so changing it never enables or
        // disables publishing.
        addPartyNoCommentSwitch.setOnCheckedChangeListener { _, isChecked ->
            isComment = !isChecked
        }

        addPartyButton.onClick {
            // Only starts the upload; addParty runs from the upload's success handler.
            uploadImages()
        }
    }

    /**
     * Every required field must be set: theme, address, text, date, head count, tags and at least
     * one image.
     */
    fun checkRelease() {
        addPartyButton.isEnabled = theme.isNotEmpty()
                && local.isNotEmpty()
                && content.isNotEmpty()
                && date != null
                && number.isNotEmpty()
                && except.isNotEmpty()
                && mImageList.isNotEmpty()
    }

    fun addParty(photos: String) {
        // The converted pair is read as index 0 for latitude and index 1 for longitude in the
        // params below.
        val location = LngLonUtil.bd09_To_gps84(latitude, longitude)
        post(this, "date/store")
            .addParam("type", theme)
            .addParam("province", province)
            .addParam("city", city)
            .addParam("address", local)
            .addParam("addr_name", addressName)
            .addParam("longitude", location[1])
            .addParam("latitude", location[0])
            .addParam("text", content)
            .addParam("photos", photos)
            .addParam("expect_tags", except)
            .addParam("expect_num", number)
            .addParam("date_at", date!!.time / 1000)
            .addParam("comment_permission", (if (isComment) 0 else 1))
            .start(AddDate::class.java) {
                // The new id is registered and the screen closes only on success. The loading
                // popup is dismissed in both cases, so after an error the form stays filled for
                // another try.
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    DateManager.addDynamic(this, it.data.id)
                    DynamicManager.addDynamic(this, it.data.id)
                    ToastUtils.showToast(R.string.release_success)
                    finish()
                }
                PopLoading.dismiss(this)
            }
    }

    /**
     * Shows the loading popup for the whole upload-and-post sequence; each exit path either
     * dismisses it here or leaves that to addParty.
     */
    private fun uploadImages() {
        PopLoading.show(this)
        UploadTaskManager.getInstance().addTask(UploadTask2(mImageList), object : IUploadCallback {
            override fun onSuccess(taskId: Int, fileItems: ArrayList<UploadFile>) {
                // Callbacks from the upload manager are handled through launchWithMainDispatcher
                // before they touch views or toasts.
                this@AddPartyActivity.launchWithMainDispatcher {
                    // A success report with no files is treated as a failed upload.
                    if (fileItems.isEmpty()) {
                        ToastUtils.showToast(R.string.upload_failure)
                        PopLoading.dismiss(this@AddPartyActivity)
                        return@launchWithMainDispatcher
                    }
                    // joinToString separates with ", ", and the spaces are then removed; files
                    // "a.jpg" and "b.jpg" become "a.jpg,b.jpg". Any space inside a file name is
                    // removed too.
                    val photos = fileItems.joinToString { it.file_name }.replace(" ", "")
                    addParty(photos)
                }
            }

            override fun onFailure(taskId: Int, errorCode: Int, index: Int) {
                this@AddPartyActivity.launchWithMainDispatcher {
                    ToastUtils.showToast(R.string.release_failure)
                    PopLoading.dismiss(this@AddPartyActivity)
                }
            }
        })
    }

    /**
     * After an error editUserInfoData stays null, so the next tap on the expectation field asks
     * again.
     */
    private fun getDatas(isInit: Boolean) {
        post(this, "user/info")
            .addParam("infos", Apis.getApiUserInfo("info_list"))
            .start(EditUserInfoList::class.java) {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    editUserInfoData = it.infoList
                    if (!isInit && editUserInfoData != null) {
                        selectExpect()
                    }
                }
            }
    }

    /**
     * The range runs from January 1 of the current year Y to December 31 of Y+10, with Calendar
     * months counted from 0, and the picker opens on today.
     */
    private fun selectDate() {
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance()
        val year = selectedDate.get(Calendar.YEAR)
        startDate.set(year, 0, 1)
        endDate.set(year + 10, 11, 31)
        // Only year, month and day are picked here. The day is held until a time is confirmed, and
        // selectTime then asks for hour and minute.
        TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            this.pickedDay = date
            selectTime()
        })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setCancelText(getString(R.string.cancel))
            .setCancelColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            .setSubmitText(getString(R.string.ok))
            .setSubmitColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            .setTitleText(getString(R.string.add_party_time))
            .setTitleColor(0xFFFFFFFF.toInt())
            .setTitleSize(16)
            .setContentTextSize(16)
            .isAlphaGradient(true)
            .setLineSpacingMultiplier(3.0f)
            .setTextXOffset(5, 0, -5, 0, 0, 0)
            .setTextColorCenter(ContextCompat.getColor(this, R.color.purple_text_color))
            .setTextColorOut(0xFFCCCCCC.toInt())
            .setBgColor(0xFF222222.toInt())
            .setTitleBgColor(0xFF222222.toInt())
            .setItemVisibleCount(5)
            .setDividerColor(Color.TRANSPARENT)
            .setOutSideCancelable(true)
            .isCyclic(true)
            .setDate(selectedDate)
            .setRangDate(startDate, endDate)
            .setLabel(
                getString(R.string.year),
                getString(R.string.month),
                getString(R.string.day),
                getString(R.string.hour),
                getString(R.string.minute),
                getString(R.string.second)
            )
            .isCenterLabel(false)
            .isDialog(false)
            .build().show()
    }

    private fun selectTime() {
        // The picker is seeded with pickedDay, so its hidden year, month and day wheels keep that
        // day. The returned date combines it with the chosen hour and minute, and it falls back to
        // now when no day is held.
        val selectedDate = Calendar.getInstance()
        if (pickedDay != null) {
            selectedDate.time = pickedDay!!
        }
        TimePickerBuilder(this, OnTimeSelectListener { date, v ->
            this.date = date
            // Shows the combined value and re-checks the button, since date is one of its
            // conditions.
            addPartyTime.text = DateFormatUtil.formatyyyyMMddHHmm(date)
            checkRelease()
        })
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setCancelText(getString(R.string.cancel))
            .setCancelColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            .setSubmitText(getString(R.string.ok))
            .setSubmitColor(ContextCompat.getColor(this, R.color.mediumTextColor))
            .setTitleText(getString(R.string.add_party_time))
            .setTitleColor(0xFFFFFFFF.toInt())
            .setTitleSize(16)
            .setContentTextSize(16)
            .isAlphaGradient(true)
            .setLineSpacingMultiplier(3.0f)
            .setTextXOffset(0, 0, 0, 5, -5, 0)
            .setTextColorCenter(ContextCompat.getColor(this, R.color.purple_text_color))
            .setTextColorOut(0xFFCCCCCC.toInt())
            .setBgColor(0xFF222222.toInt())
            .setTitleBgColor(0xFF222222.toInt())
            .setItemVisibleCount(5)
            .setDividerColor(Color.TRANSPARENT)
            .setOutSideCancelable(true)
            .isCyclic(true)
            .setDate(selectedDate)
            .setLabel(
                getString(R.string.year),
                getString(R.string.month),
                getString(R.string.day),
                getString(R.string.hour),
                getString(R.string.minute),
                getString(R.string.second)
            )
            .isCenterLabel(false)
            .isDialog(false)
            .build().show()
    }

    private fun selectPersonalNo() {
        // id is the index of the current number when that index is above 0, otherwise -1.
        val listStrings = resources.getStringArray(R.array.add_party_personal_number).toList()
        var id = -1
        if (listStrings.indexOf(number) > 0) {
            id = listStrings.indexOf(number)
        }
        var dialog = BottomDialog(this, R.style.BottomDialog, listStrings, number, id, "")
        dialog.setOnDialogClickListener(object : BottomDialog.IOnDialogClickListener {
            override fun onSaveListener(string: String?) {
                number = string!!
                addPartyNumber.text = getString(R.string.person_count, number)
                checkRelease()
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    private fun selectExpect() {
        // The dialog is filled only when the data has loaded; otherwise it opens without choices.
        val dialog = BSelInfoDialog(this)
        val title = getString(R.string.expect_it)
        dialog.setTitle(title)
        if (editUserInfoData != null) {
            dialog.setData(editUserInfoData!!.expectation)
        }
        // At most five tags can be selected; the joined result string is stored as is.
        dialog.setSelCount(5)
        dialog.show {
            except = it
            addPartyExpect.text = except
            checkRelease()
        }
    }

    /**
     * The gallery opens only when the permission callback reports true. The camera entry is
     * offered only while AVChatStatusManager.isIdle, and at most maxNum images can be picked.
     */
    fun selAlbum(maxNum: Int) {
        PermissionUtil.requestPermissions(
            R.string.select_photo_permission_denied_hint,
            ActivityPermissionRequest.SELECT_PHOTO) {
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
                    .forResult(35)
            }
        }
    }

    /**
     * Removes the same index from both lists so they stay aligned. The full notify rebinds every
     * row, refreshing the positions captured by their click listeners.
     */
    fun delPhoto(position: Int) {
        mImageList.removeAt(position)
        photoList.removeAt(position)
        albumAdapter.notifyDataSetChanged()
        addPartyImageHint.text =
            getString(R.string.add_party_image, "${photoList.size}/${maxImageSize}")
        checkRelease()
    }
    /**
     * Shows one tile per photo plus a trailing add tile while fewer than nine are held.
     */
    inner class AlbumAdapter(val context: Context, var photoList: List<User.Photo>) : RecyclerView.Adapter<AlbumViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        var listener: ((position: Int, imageView: RoundImageView) -> Unit)? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumViewHolder {
            val view = inflater.inflate(R.layout.item_album, parent,  false)
            return AlbumViewHolder(view)
        }

        override fun getItemCount(): Int {
            // For example, 4 photos give 5 items with the add tile at position 4, and 9 photos
            // give 9 items with no add tile.
            return if (photoList.size < maxImageSize) {
                photoList.size + 1
            } else {
                photoList.size
            }
        }

        override fun onBindViewHolder(holder: AlbumViewHolder, position: Int) {
            holder.itemAlbumLabel.visibility = View.GONE
            // The add tile asks the picker only for the free slots; with 6 held it allows 3 more.
            if (photoList.size < maxImageSize && position == photoList.size) {
                holder.itemAlbumImage.setImageResource(R.drawable.xc_add)
                holder.itemAlbumImage.onClick {
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    // Hides the soft keyboard of the text field before the gallery opens.
                    imm.hideSoftInputFromWindow(addPartyContent.windowToken, 2)
                    selAlbum(maxImageSize - photoList.size)
                }
            } else {
                ImageLoader.displayImage(context, photoList[position].filename, holder.itemAlbumImage)
                holder.itemAlbumImage.onClick {
                    // Listener is set by initView through setOnItemClickListener; while it is null
                    // a tap does nothing.
                    listener?.invoke(position, holder.itemAlbumImage)
                }
                holder.itemAlbumImage.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(view: View): Boolean {
                        val dialog = BSheetDialog.Builder(context)
                        // Item id 2 is the only entry, and onItemClick checks for that id before
                        // deleting.
                        dialog.addItem(2, context.getString(R.string.delete))
                        dialog.setOnItemClickListener(object : BSheetDialog.OnItemClickListener{
                            override fun onItemClick(id: Int) {
                                if (id == 2) {
                                    delPhoto(position)
                                }
                            }
                        })
                        dialog.build().show()
                        // Returning true marks the long press as handled.
                        return true
                    }
                })
            }
        }

        fun setOnItemClickListener(listener: (position: Int, imageView: RoundImageView) -> Unit) {
            this.listener = listener
        }
    }
}
