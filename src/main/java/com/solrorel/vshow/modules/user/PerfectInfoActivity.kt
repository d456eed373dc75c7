/*
 * Collects a new user's gender, nickname, avatar and optional birthday, submits them to
 * "user/perfect-info", and then opens MainActivity. onCreate works out the gender from the intent
 * or from "user/info", and initView wires the views and prefills them from PreferencesManager. The
 * listeners update the fields sex, nickname, avatar and birthday, and checkComplete reads them to
 * enable the complete button. For a male user with no uploaded avatar, setAvatar draws the
 * nickname's first character on the shared bitmap, and complete uploads that bitmap before
 * submitting. In every other case complete submits the avatar file name that was picked and
 * uploaded through onActivityResult.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.google.gson.JsonParser
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.ActivityList
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.onClick
import com.solrorel.vshow.base.post
import com.solrorel.vshow.channellibrary.ChannelLibrary
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.LoginModel
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.beforelogin.SelectGenderActivity
import com.solrorel.vshow.modules.main.MainActivity
import com.solrorel.vshow.modules.persistence.PreferencesManager
import com.solrorel.vshow.net.http.Apis
import com.solrorel.vshow.net.http.ErrorCode
import com.solrorel.vshow.uploadfile.IUploadCallback
import com.solrorel.vshow.uploadfile.UploadFile
import com.solrorel.vshow.uploadfile.UploadTask2
import com.solrorel.vshow.uploadfile.UploadTaskManager
import com.solrorel.vshow.util.DateFormatUtil
import com.solrorel.vshow.util.FileUtil
import com.solrorel.vshow.util.GlideEngine
import com.solrorel.vshow.util.ImageLoader
import com.solrorel.vshow.util.Log
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.RoundImageView

import java.io.File
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Date

class PerfectInfoActivity : AppBarActivity() {

    /**
     * Gender code: 0 while unknown, and 1 or 2 to match the male and female radio buttons in
     * initView. checkComplete counts any value above 0 as chosen.
     */
    var sex = 0
    /**
     * Stays null until a date is picked in selBirthDay. checkComplete does not require it.
     */
    private var birthday: Date? = null
    /**
     * Media returned by the picker for request 17. Only its first upload result becomes the
     * avatar.
     */
    private var mImageList: ArrayList<LocalMedia> = ArrayList()
    /**
     * Uploaded avatar file name, empty while none exists. For a male user, an empty value means
     * complete uploads the drawn bitmap instead.
     */
    var avatar: String = ""
    /**
     * Last accepted nickname text. The watcher restores it when an edit goes over the 16-byte GBK
     * limit.
     */
    private var nickname: String = ""

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val imgWidth = ScreenUtil.dp2px(320)
    private val textWidth = ScreenUtil.dp2px(100).toFloat()
    /**
     * One square bitmap, imgWidth pixels per side. Every setAvatar call redraws it and complete
     * saves it to disk, so the upload sends whatever was drawn last.
     */
    val bitmap: Bitmap = Bitmap.createBitmap(imgWidth, imgWidth, Bitmap.Config.ARGB_8888)
    /**
     * Eleven background colors; setAvatar picks one at random on every redraw.
     */
    private val colors = arrayOf(
        "#C9393F",
        "#019A76",
        "#CF3BAB",
        "#F0A617",
        "#E64E65",
        "#38A1DB",
        "#4942B5",
        "#A53EBF",
        "#17B978",
        "#12BEC9",
        "#A74D4D"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfect_info)
        // The "gender" extra defaults to 0, meaning unknown, which triggers a lookup on the server
        // below.
        sex = intent.getIntExtra("gender", 0)
        if (sex == 0) {
            // The reply arrives after initView has already run, so the visibility of the
            // random-nickname button is set again here from the server's gender.
            post(this@PerfectInfoActivity, "user/info")
                .addParam("infos", Apis.getApiUserInfo("gender"))
                .start(User::class.java) { resp ->
                    if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                        sex = resp.gender
                        if (sex == 1) {
                            getNickname()
                            findViewById<ImageView>(R.id.perfectInfoNickNameRandom).visibility =
                                View.VISIBLE
                        } else {
                            findViewById<ImageView>(R.id.perfectInfoNickNameRandom).visibility =
                                View.GONE
                        }
                    }
                }
        } else if (sex == 1) {
            // A known male gender fetches a random nickname at once. That fetch also draws a
            // generated avatar when none exists.
            getNickname()
        }
        // Runs before any server reply, and may override sex again from the saved user gender.
        initView()
    }

    /**
     * Opens the gender screen. super is not called, so the back press itself does not finish this
     * activity.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, SelectGenderActivity::class.java))
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // 17 is the request code passed to forResult in selPhoto.
        if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                mImageList =
                    (PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>?)!!
                if (mImageList.isNotEmpty()) {
                    // The loading popup stays up during the upload, and both callbacks dismiss it
                    // on the main dispatcher.
                    PopLoading.show(this)
                    UploadTaskManager.getInstance().addTask(
                        UploadTask2(mImageList),
                        object : IUploadCallback {
                            override fun onSuccess(
                                code: Int,
                                fileItems: ArrayList<UploadFile>
                            ) {
                                launchWithMainDispatcher {
                                    PopLoading.dismiss(this@PerfectInfoActivity)
                                }
                                if (fileItems.isNotEmpty()) {
                                    // Only the first uploaded item is used, and an empty file name
                                    // counts as a failed upload.
                                    if (fileItems[0].file_name.isNullOrEmpty()) {
                                        ToastUtils.showToast(R.string.upload_failure)
                                    } else {
                                        avatar = fileItems[0].file_name!!
                                        // Displaying the image and rechecking the button touch
                                        // views, so both run on the main dispatcher.
                                        launchWithMainDispatcher {
                                            ImageLoader.displayImage(
                                                this@PerfectInfoActivity,
                                                FileUtil.getFileUrl(avatar),
                                                findViewById<RoundImageView>(R.id.perfectInfoPhoto)
                                            )
                                            checkComplete()
                                        }
                                    }
                                } else {
                                    ToastUtils.showToast(R.string.upload_failure)
                                }
                            }

                            override fun onFailure(
                                code: Int,
                                errorCode: Int,
                                retryCount: Int
                            ) {
                                launchWithMainDispatcher {
                                    PopLoading.dismiss(this@PerfectInfoActivity)
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the press effects that initView added to the same three views.
        PressEffectUtil.removePressEffect(
            findViewById(R.id.perfectInfoCamera),
            findViewById(R.id.completeButton),
            findViewById(R.id.perfectInfoNickNameRandom)
        )
    }

    private fun initView() {
        // Only male users get the random-nickname button.
        if (sex == 1) {
            findViewById<ImageView>(R.id.perfectInfoNickNameRandom).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.perfectInfoNickNameRandom).visibility = View.GONE
        }
        // Spins the button with a linear interpolator while a new random nickname is fetched.
        findViewById<ImageView>(R.id.perfectInfoNickNameRandom).onClick {
            val rotate = AnimationUtils.loadAnimation(
                this@PerfectInfoActivity, R.anim.rotate_anim
            )
            val lin = LinearInterpolator()
            rotate.interpolator = lin
            findViewById<ImageView>(R.id.perfectInfoNickNameRandom).startAnimation(rotate)
            getNickname()
        }
        findViewById<EditText>(R.id.perfectInfoNickName).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The generated avatar applies only to male users with no uploaded avatar and
                    // a non-blank entry.
                    if (sex == 1 && avatar.isEmpty() && s.toString().trim().isNotEmpty()) {
                        // Redraw the generated avatar only when the first character changes
                        if (nickname.trim().isEmpty() || (nickname.trim().isNotEmpty() &&
                                    nickname.trim().substring(0, 1) != s.toString().trim().substring(0, 1))
                        ) {
                            // With nickname "Sam", typing "Sammy" keeps the first letter and skips
                            // the redraw, while changing it to "Tom" redraws with a new random
                            // color.
                            nickname = s.toString().trim()
                            setAvatar()
                        }
                    }
                    // GBK stores ASCII in one byte and common Chinese characters in two, so up to
                    // 16 letters or 8 Chinese characters pass. Longer text is replaced with the
                    // last accepted nickname cut by OtherUtil.bSubstring at 16, and that setText
                    // fires this watcher again.
                    if (s.toString().toByteArray(Charset.forName("GBK")).size <= 16) {
                        nickname = s.toString()
                    } else {
                        findViewById<EditText>(R.id.perfectInfoNickName).setText(
                            OtherUtil.bSubstring(
                                nickname, 16
                            )
                        )
                    }
                    // Runs after every edit so the button follows the current nickname.
                    checkComplete()
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }
            }
        )
        // Completing from the keyboard needs the same fields as the complete button. Returning
        // false lets the IME still do its default NEXT handling.
        findViewById<EditText>(R.id.perfectInfoNickName).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (findViewById<TextView>(R.id.completeButton).isEnabled) {
                    complete()
                }
            }
            false
        }
        findViewById<RadioGroup>(R.id.perfectInfoSexGroup).setOnCheckedChangeListener { _, checkedId ->
            sex = when (checkedId) {
                // The two checked ids map to 1 and 2; anything else resets sex to 0, which
                // disables complete.
                R.id.perfectInfoSexMale -> 1
                R.id.perfectInfoSexFemale -> 2
                else -> 0
            }
            checkComplete()
        }

        // Prefills from saved user info. A saved avatar makes avatar non-empty, which stops the
        // generated avatar from being drawn or uploaded.
        if (PreferencesManager.userAvatar.isNotEmpty()) {
            ImageLoader.displayImage(
                this,
                FileUtil.getFileUrl(PreferencesManager.userAvatar),
                findViewById<RoundImageView>(R.id.perfectInfoPhoto)
            )
            avatar = PreferencesManager.userAvatar
        }
        if (PreferencesManager.userNickname.isNotEmpty()) {
            findViewById<EditText>(R.id.perfectInfoNickName).setText(PreferencesManager.userNickname)
            nickname = PreferencesManager.userNickname
            // With a saved nickname, the keyboard stays hidden on entry.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        } else if (sex != 1) {
            // A non-male user without a saved nickname gets no random one, so the field is focused
            // and the keyboard shown.
            findViewById<EditText>(R.id.perfectInfoNickName).setText(PreferencesManager.userNickname)
            findViewById<EditText>(R.id.perfectInfoNickName).isFocusable = true
            findViewById<EditText>(R.id.perfectInfoNickName).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.perfectInfoNickName).requestFocus()
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }
        // The saved gender overrides sex. Checking a radio button also fires the group listener
        // above, which sets sex again and calls checkComplete.
        if (PreferencesManager.userGender == 1) {
            sex = 1
            findViewById<AppCompatRadioButton>(R.id.perfectInfoSexMale).isChecked = true
        } else if (PreferencesManager.userGender == 2) {
            sex = 2
            findViewById<AppCompatRadioButton>(R.id.perfectInfoSexFemale).isChecked = true
        }

        // The camera icon, the birthday text, its placeholder layout and the complete button all
        // share onClickListener.
        findViewById<ImageView>(R.id.perfectInfoCamera).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.perfectInfoBirthday).setOnClickListener(onClickListener)
        findViewById<ConstraintLayout>(R.id.perfectInfoBirthdayLayout).setOnClickListener(
            onClickListener
        )
        findViewById<TextView>(R.id.completeButton).setOnClickListener(onClickListener)

        PressEffectUtil.addPressEffect(
            findViewById(R.id.perfectInfoCamera),
            findViewById(R.id.completeButton),
            findViewById(R.id.perfectInfoNickNameRandom)
        )
    }

    /**
     * Routes clicks by view id; the birthday text and its layout both open the date picker.
     */
    private val onClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v?.id) {
                R.id.perfectInfoBirthday, R.id.perfectInfoBirthdayLayout -> {
                    selBirthDay()
                }
                R.id.perfectInfoCamera -> {
                    // Opens the picker at once when the SELECT_PHOTO permissions are held.
                    // Otherwise it asks for them and opens the picker only if every one was
                    // granted.
                    if (PermissionUtil.hasPermissions(*ActivityPermissionRequest.SELECT_PHOTO)) {
                        selPhoto()
                    } else {
                        PermissionUtil.requestPermissions(
                            R.string.select_photo_permission_denied_hint,
                            ActivityPermissionRequest.SELECT_PHOTO
                        ) { allGranted ->
                            if (allGranted)
                                selPhoto()
                        }
                    }
                }
                R.id.completeButton -> {
                    complete()
                }
            }
        }
    }

    /**
     * Posts "user/random-data" with type nickname and reads data.nickname from the raw JSON reply.
     * A missing "data" or "nickname" key leaves the field unchanged.
     */
    private fun getNickname() {
        post(this@PerfectInfoActivity, "user/random-data")
            .addParam("type", "nickname")
            .start() { resp ->
                if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                    val json = JsonParser.parseString(resp.value).asJsonObject
                    if (json.has("data")) {
                        if (json.get("data").asJsonObject.has("nickname")) {
                            nickname = json.get("data").asJsonObject.get("nickname").asString
                            // Setting the text fires the watcher; the cursor then moves to the end
                            // of the trimmed text.
                            findViewById<EditText>(R.id.perfectInfoNickName).setText(
                                OtherUtil.bSubstring(nickname, 16)
                            )
                            findViewById<EditText>(R.id.perfectInfoNickName).setSelection(
                                findViewById<EditText>(R.id.perfectInfoNickName).text.toString()
                                    .trim().length
                            )
                            // Draws an avatar only when no uploaded one exists, so a picked photo
                            // is never replaced.
                            if (avatar.isEmpty()) {
                                setAvatar()
                            }
                        }
                    }
                }
            }
    }

    /**
     * Fills the shared bitmap with a random color and draws the first character of the trimmed
     * nickname in white. nickname.trim() must be non-empty or substring throws; the watcher checks
     * this before calling.
     */
    private fun setAvatar() {
        bitmap.eraseColor(Color.parseColor(colors[colors.indices.random()]))
        val canvas = Canvas(bitmap)
        textPaint.color = Color.WHITE
        textPaint.textSize = textWidth
        val text = nickname.trim().substring(0, 1)
        // The text size equals textWidth, so x = (imgWidth - textWidth) / 2 centers a box that
        // wide. If dp2px gave 960 and 300, x is 330 and the baseline y is (960 + 300 - 80) / 2 =
        // 590.
        canvas.drawText(
            text,
            (imgWidth - textWidth) / 2,
            (imgWidth + textWidth - 80) / 2,
            textPaint
        )
        // The drawn image only shows in the photo view here; it is uploaded later by complete.
        findViewById<RoundImageView>(R.id.perfectInfoPhoto).setImageBitmap(bitmap)
    }

    /**
     * Needs a non-blank nickname and a chosen gender. A non-male user also needs an uploaded
     * avatar, but a male one does not, since complete uploads the drawn bitmap. Example: sex 2
     * with empty avatar gives false; sex 1, empty avatar and nickname "Sam" gives true.
     */
    internal fun checkComplete() {
        findViewById<TextView>(R.id.completeButton).isEnabled =
            nickname.trim().isNotEmpty() && (sex == 1 || (sex != 1 && avatar.isNotEmpty())) && sex > 0
    }

    /**
     * Opens a single-image gallery with a 1:1 crop to 1080 by 1080 and returns to onActivityResult
     * with code 17. The camera is offered only while AVChatStatusManager.isIdle.
     */
    internal fun selPhoto() {
        PictureSelector.create(this)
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
            .forResult(17)
    }

    internal fun selBirthDay() {
        // Hides the keyboard so it does not cover the date picker.
        hideKeyboard(findViewById<EditText>(R.id.perfectInfoNickName))
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance()
        // Calendar months are zero-based. With current year Y, the picker spans January 1 of Y-60
        // to December 31 of Y, and it preselects February 20 of Y-18 until a birthday has been
        // picked.
        val year = endDate.get(Calendar.YEAR)
        startDate.set(year - 60, 0, 1)
        endDate.set(year, 11, 31)
        if (birthday == null) {
            selectedDate.set(year - 18, 1, 20)
        } else {
            selectedDate.time = birthday!!
        }
        // Shows year, month and day wheels only (per setType), with a blank cancel label; tapping
        // outside dismisses it.
        TimePickerBuilder(
            this@PerfectInfoActivity,
            object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date?, v: View?) {
                    // A null date leaves the placeholder in place. A real date swaps the
                    // placeholder layout for the formatted text.
                    birthday = date
                    if (birthday != null) {
                        findViewById<ConstraintLayout>(R.id.perfectInfoBirthdayLayout).visibility =
                            View.INVISIBLE
                        findViewById<TextView>(R.id.perfectInfoBirthday).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.perfectInfoBirthday).text =
                            DateFormatUtil.formatyyyyMMdd(birthday)
                    }
                    checkComplete()
                }
            }
        )
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setCancelText(" ")
            .setSubmitText(getString(R.string.complete))
            .setContentTextSize(28)
            .setTextColorCenter(0xFFFFFFFF.toInt())
            .setTextColorOut(0xFFCCCCCC.toInt())
            .setBgColor(0xFF222222.toInt())
            .setTitleBgColor(0xFF222222.toInt())
            .setItemVisibleCount(5)
            .setDividerColor(Color.TRANSPARENT)
            .setOutSideCancelable(true)
            .isCyclic(true)
            .setSubmitColor(resources.getColor(R.color.purple_text_color))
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
            .build()
            .show()
    }

    /**
     * For a male user without an uploaded avatar, it first saves and uploads the drawn bitmap,
     * then submits the resulting file name. Every other case submits avatar as it is. The date is
     * sent with hyphens removed, while the saved preference keeps the formatted form.
     */
    internal fun complete() {
        val birthdayStr = DateFormatUtil.formatyyyyMMdd(birthday)
        if (avatar.isEmpty() && sex == 1) {
            // Saving the PNG needs the SAVE_PIC permissions. If any is denied, nothing happens and
            // no loading popup is shown.
            PermissionUtil.requestPermissions(
                R.string.save_pic_permission_denied_hint,
                ActivityPermissionRequest.SAVE_PIC
            ) { allGranted ->
                if (allGranted) {
                    PopLoading.show(this@PerfectInfoActivity)
                    // The file name is fixed in the external cache dir, so each attempt overwrites
                    // the previous file.
                    val path = File(externalCacheDir, "systemAvatar.png").absolutePath
                    FileUtil.saveBitmap(bitmap, path)
                    UploadTaskManager.getInstance().addTask(
                        UploadTask2(path),
                        object : IUploadCallback {
                            override fun onSuccess(
                                code: Int,
                                fileItems: ArrayList<UploadFile>
                            ) {
                                // As in onActivityResult, only the first item is used, and an
                                // empty name counts as a failure.
                                if (fileItems.isNotEmpty() && !fileItems[0].file_name.isNullOrEmpty()) {
                                    Log.d("upload success", "path=${fileItems[0].file_name}")
                                    post(this@PerfectInfoActivity, "user/perfect-info")
                                        .addParam("gender", sex)
                                        .addParam("nickname", nickname)
                                        .addParam("avatar", fileItems[0].file_name!!)
                                        .addParam("birthday", birthdayStr.replace("-", ""))
                                        .start(LoginModel::class.java) { resp ->
                                            if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                                                // Saves the submitted values so initView can prefill
                                                // them later. It then records a tracking event
                                                // labelled by gender, opens MainActivity with
                                                // fromLogin, and finishes every other activity.
                                                PreferencesManager.editUserInfo()
                                                    .setUserAvatar(fileItems[0].file_name!!)
                                                    .setUserGender(sex)
                                                    .setUserNickname(nickname)
                                                    .setUserBirthday(birthdayStr)
                                                    .apply()
                                                ChannelLibrary.trackingEvent("完善资料(${if (sex == 1) "男" else "女"})")
                                                UserHelper.setTempLoginUser()
                                                startActivity(
                                                    Intent(
                                                        this@PerfectInfoActivity, MainActivity::class.java
                                                    ).putExtra("fromLogin", true)
                                                )
                                                ActivityList.finishAllActivitiesWithOut(MainActivity::class.java)
                                            }
                                            // The popup is dismissed whatever the error code. A
                                            // failed submit leaves the user on this screen with
                                            // the button state unchanged.
                                            PopLoading.dismiss(this@PerfectInfoActivity)
                                        }
                                } else {
                                    launchWithMainDispatcher {
                                        ToastUtils.showToast(R.string.upload_failure)
                                        PopLoading.dismiss(this@PerfectInfoActivity)
                                    }
                                }
                            }

                            override fun onFailure(
                                code: Int,
                                errorCode: Int,
                                retryCount: Int
                            ) {
                                launchWithMainDispatcher {
                                    // A transfer failure shows a different message from the one
                                    // for an empty file name.
                                    ToastUtils.showToast(R.string.release_failure)
                                    PopLoading.dismiss(this@PerfectInfoActivity)
                                }
                            }
                        }
                    )
                }
            }
        } else {
            // This path reuses the picked or saved avatar name, so no upload happens before the
            // submit.
            PopLoading.show(this@PerfectInfoActivity)
            post(this@PerfectInfoActivity, "user/perfect-info")
                .addParam("gender", sex)
                .addParam("nickname", nickname)
                .addParam("avatar", avatar)
                .addParam("birthday", birthdayStr.replace("-", ""))
                .start(LoginModel::class.java) { resp ->
                    if (resp.requestErrorCode == ErrorCode.NO_ERROR) {
                        PreferencesManager.editUserInfo()
                            .setUserAvatar(avatar)
                            .setUserGender(sex)
                            .setUserNickname(nickname)
                            .setUserBirthday(birthdayStr)
                            .apply()
                        ChannelLibrary.trackingEvent("完善资料(${if (sex == 1) "男" else "女"})")
                        UserHelper.setTempLoginUser()
                        startActivity(
                            Intent(
                                this@PerfectInfoActivity, MainActivity::class.java
                            ).putExtra("fromLogin", true)
                        )
                        ActivityList.finishAllActivitiesWithOut(MainActivity::class.java)
                    }
                    PopLoading.dismiss(this@PerfectInfoActivity)
                }
        }
    }

    /**
     * Closes the soft keyboard of the window that holds v, using v's window token.
     */
    private fun hideKeyboard(v: View) {
        val imm = v.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }
}
