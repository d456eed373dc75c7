/*
 * Shows and edits the signed-in user's profile: avatar, nickname, birthday, country and signature.
 * On create it attaches one shared click listener to five rows, then loads the profile from
 * "user/info" into the views and keeps sign and birthday as state for later edits. Nickname and
 * birthday are edited in place, while the avatar, signature and country come back through
 * onActivityResult under request codes 12, 9 and 13. Each change is sent to the server, and any
 * successful save sets userInfoChanged, which finish turns into RESULT_OK for the caller.
 */
package com.solrorel.vshow.modules.user

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.solrorel.vshow.R
import com.solrorel.vshow.base.AppBarActivity
import com.solrorel.vshow.base.launchWithMainDispatcher
import com.solrorel.vshow.base.post
import com.solrorel.vshow.constants.ActivityPermissionRequest
import com.solrorel.vshow.model.CountryCodeList
import com.solrorel.vshow.model.User
import com.solrorel.vshow.modules.avchat.AVChatStatusManager
import com.solrorel.vshow.modules.pub.LocaleSelectorActivity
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
import com.solrorel.vshow.util.LocaleUtil
import com.solrorel.vshow.util.OtherUtil
import com.solrorel.vshow.util.PermissionUtil
import com.solrorel.vshow.util.PressEffectUtil
import com.solrorel.vshow.util.ScreenUtil
import com.solrorel.vshow.util.ToastUtils
import com.solrorel.vshow.widgets.InputDialog
import com.solrorel.vshow.widgets.PopLoading
import com.solrorel.vshow.widgets.RoundImageView

import java.util.Calendar
import java.util.Date

class EditUserInfoActivity : AppBarActivity() {

    /**
     * One listener serves every row and branches on the clicked view's id. The avatar row opens
     * the picker only after photo permission is granted. The country and signature rows start
     * activities whose results come back under request codes 13 and 9.
     */
    private val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.avatarLayout -> {
                PermissionUtil.requestPermissions(
                    R.string.select_photo_permission_denied_hint,
                    ActivityPermissionRequest.SELECT_PHOTO
                ) { granted ->
                    if (granted) {
                        selAvatar()
                    }
                }
            }
            R.id.editInfoNicknameLay -> {
                setNickname()
            }

            R.id.editInfoAgeLay -> {
                selBirthDay()
            }

            R.id.editInfoAreaLay -> {
                startActivityForResult(
                    Intent(this, LocaleSelectorActivity::class.java),
                    13
                )
            }
            R.id.editInfoSignLay -> {
                // The current signature is passed in under "sign", and the edited one is read back
                // under the same key in onActivityResult. Before getUserInfo has returned, this is
                // still the empty string.
                startActivityForResult(
                    Intent(this, EditSignActivity::class.java)
                        .putExtra("sign", sign),
                    9
                )
            }
        }
    }
    /**
     * Stays null until getUserInfo parses the server value or the picker sets it; selBirthDay
     * treats null as no known birthday.
     */
    private var birthday: Date? = null
    /**
     * Set only when a server save reports NO_ERROR, and read once in finish.
     */
    private var userInfoChanged = false
    /**
     * Mirrors the signature that was last loaded or edited; saveSign sends this field, so it must
     * be assigned before that call.
     */
    private var sign = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_info)
        setTitle(R.string.edit_info)
        initView()
        getUserInfo()
        // This press effect is removed again in onDestroy.
        PressEffectUtil.addPressEffect(findViewById(R.id.avatarLayout))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers or results without data are ignored for all three request codes.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 12) {
                // The picker runs in single-selection mode, and only the first uploaded file is
                // used below.
                var selectList =
                    PictureSelector.obtainMultipleResult(data) as ArrayList<LocalMedia>

                if (selectList.isNotEmpty()) {
                    // The loading popup is dismissed on every path below: after the avatar request
                    // returns, when the upload returns no file name, and on upload failure.
                    PopLoading.show(this, R.string.uploading)
                    UploadTaskManager.getInstance().addTask(UploadTask2(selectList),
                        object : IUploadCallback {
                            override fun onSuccess(code: Int, fileItems: ArrayList<UploadFile>) {
                                if (fileItems.isNotEmpty() && fileItems[0].file_name?.isNotEmpty() == true) {
                                    // The UI work runs inside launchWithMainDispatcher, so the
                                    // views and toasts below are touched on the main dispatcher
                                    // whatever thread the upload callback arrives on.
                                    launchWithMainDispatcher(this@EditUserInfoActivity) {
                                        Log.d("upload success", "path=" + fileItems[0].file_name)
                                        // The uploaded file name is registered as the new avatar.
                                        // The image view changes only if this call succeeds.
                                        post(this@EditUserInfoActivity, "avatar/create")
                                            .addParam("avatars", fileItems[0].file_name)
                                            .start { response ->
                                                if (response.requestErrorCode == ErrorCode.NO_ERROR) {
                                                    ImageLoader.displayImage(
                                                        this@EditUserInfoActivity,
                                                        FileUtil.getFileUrl(fileItems[0].file_name),
                                                        findViewById<RoundImageView>(R.id.editInfoAvatar),
                                                        288,
                                                        288
                                                    )
                                                    userInfoChanged = true
                                                }
                                                PopLoading.dismiss(this@EditUserInfoActivity)
                                            }
                                    }
                                } else {
                                    launchWithMainDispatcher(this@EditUserInfoActivity) {
                                        ToastUtils.showToast(R.string.upload_failure)
                                        PopLoading.dismiss(this@EditUserInfoActivity)
                                    }

                                }
                            }

                            override fun onFailure(code: Int, type: Int, detail: Int) {
                                launchWithMainDispatcher(this@EditUserInfoActivity) {
                                    ToastUtils.showToast(R.string.upload_failure)
                                    PopLoading.dismiss(this@EditUserInfoActivity)
                                }
                            }
                        })
                }
            }

            if (requestCode == 9 && data.hasExtra("sign")) {
                // The server save and the view update are independent of each other, so the new
                // signature is shown even before the save returns.
                sign = data.getStringExtra("sign")!!
                saveSign()
                findViewById<TextView>(R.id.editInfoSign).text = sign
                // The alignment depends on the text width, so it is recomputed after every text
                // change.
                updateEditInfoSignViewGravity()
            }

            if (requestCode == 13) {
                // The selector returns a serializable CountryCode under "resultData". Its
                // shortName is what gets stored on the server.
                val code = data.getSerializableExtra("resultData")!! as CountryCodeList.CountryCode
                saveCountry(code.shortName)
                findViewById<TextView>(R.id.editInfoArea).text = LocaleUtil.getCountryCodeDisplayName(code)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        PressEffectUtil.removePressEffect(findViewById(R.id.avatarLayout))
    }

    override fun finish() {
        // Because finish is overridden, the result reflects whether any save succeeded, whatever
        // way the screen is closed.
        setResult(if (userInfoChanged) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        super.finish()
    }

    private fun initView() {
        findViewById<ConstraintLayout>(R.id.avatarLayout).setOnClickListener(clickListener)
        findViewById<ConstraintLayout>(R.id.editInfoNicknameLay).setOnClickListener(clickListener)
        findViewById<ConstraintLayout>(R.id.editInfoAgeLay).setOnClickListener(clickListener)
        findViewById<ConstraintLayout>(R.id.editInfoAreaLay).setOnClickListener(clickListener)
        findViewById<ConstraintLayout>(R.id.editInfoSignLay).setOnClickListener(clickListener)
    }

    /**
     * 获取用户信息
     */
    private fun getUserInfo() {
        // Only the listed fields are requested, and the response is parsed into User. On an error
        // code, the views keep their layout defaults.
        val url: String = "user/info"
        post(this, url)
            .addParam(
                "infos",
                Apis.getApiUserInfo(
                    "gender",
                    "nickname",
                    "avatar",
                    "birthday",
                    "age",
                    "uid",
                    "country",
                    "sign"
                )
            )
            .start(User::class.java) { user ->

                if (user.requestErrorCode == ErrorCode.NO_ERROR) {
                    ImageLoader.displayImage(
                        this@EditUserInfoActivity,
                        FileUtil.getFileUrl(user.avatar),
                        findViewById<RoundImageView>(R.id.editInfoAvatar),
                        288,
                        288
                    )
                    findViewById<TextView>(R.id.editInfoNickname).text =
                        OtherUtil.bSubstring(user.nickname, 16)
                    // A gender value of 2 shows female, and any other value shows male.
                    findViewById<TextView>(R.id.editInfoSex).text =
                        getString(if (user.gender == 2) R.string.sex_female else R.string.sex_male)
                    // The birthday row shows the age number rather than the date.
                    findViewById<TextView>(R.id.editInfoBirthday).text = user.age.toString()
                    findViewById<TextView>(R.id.editInfoArea).text = LocaleUtil.getCountryCodeDisplayName(LocaleUtil.getCountryCode(user.country))
                    findViewById<TextView>(R.id.editInfoSign).text = user.sign
                    updateEditInfoSignViewGravity()
                    sign = user.sign
                    // The server string is read as yyyyMMdd, so "19990520" becomes May 20, 1999;
                    // saveBirthday writes the same form back.
                    birthday = DateFormatUtil.string2Date(user.birthday, "yyyyMMdd")
                }
            }

    }

    /**
     * Long signatures are left-aligned and short ones right-aligned. For example, with a 300 px
     * view and 26 dp equal to 78 px at density 3, the threshold is 222 px: text measuring 230 px
     * gets START and text measuring 200 px gets END.
     */
    private fun updateEditInfoSignViewGravity(){
        val paint = findViewById<TextView>(R.id.editInfoSign).paint
        val width = paint.measureText(findViewById<TextView>(R.id.editInfoSign).text.toString())
        if (width >= (findViewById<TextView>(R.id.editInfoSign).width) - ScreenUtil.dp2px(26)){
            findViewById<TextView>(R.id.editInfoSign).gravity = (Gravity.START)

        }else{
            findViewById<TextView>(R.id.editInfoSign).gravity = (Gravity.END)
        }
    }

    /**
     * The dialog is prefilled with the displayed name and limits input to 16 characters.
     */
    internal fun setNickname() {
        InputDialog.Builder(this@EditUserInfoActivity)
            .setTitle(R.string.change_nickname)
            .setInputHint("")
            .setCancelable(true)
            .setText(findViewById<TextView>(R.id.editInfoNickname).text.toString())
            .setMaxLength(16)
            .setPositiveButtonText(R.string.save)
            .setOnSelectedListener(object : InputDialog.OnSelectedListener {
                override fun onSelected(selectId: Int, inputText: String) {
                    // Only the positive button (selectId 1) with non-blank input saves. An
                    // unchanged name sends no request.
                    if (selectId == 1 && inputText.isNotBlank()) {
                        val originalStr =
                            findViewById<TextView>(R.id.editInfoNickname).text.toString()
                        // Trimming means "  Amy " saves as "Amy". It is compared with the
                        // displayed text, so re-entering the same name sends nothing.
                        val currentStr = inputText.trim()
                        if (originalStr != currentStr) {
                            // The view is updated before the request returns and restored to the
                            // old name if the server reports an error.
                            findViewById<TextView>(R.id.editInfoNickname).text =
                                OtherUtil.bSubstring(currentStr, 16)
                            post(this@EditUserInfoActivity, "user/set")
                                .addParam("key", "nickname")
                                .addParam("value", currentStr)
                                .start {
                                    if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                                        userInfoChanged = true
                                        ToastUtils.showToast(R.string.save_success)
                                    } else {
                                        findViewById<TextView>(R.id.editInfoNickname).text =
                                            OtherUtil.bSubstring(originalStr, 16)
                                    }
                                }
                        }
                    }
                }
            })
            .build().show()
    }

    private fun saveBirthday(){
        // Any hyphens are stripped so the stored value matches the yyyyMMdd form that getUserInfo
        // parses, for example "1999-05-20" becomes "19990520".
        val birthday = DateFormatUtil.formatyyyyMMdd(birthday)
            .replace("-", "")
        post(this@EditUserInfoActivity, "user/set")
            .addParam("key", "birthday")
            .addParam("value", birthday)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    userInfoChanged = true
                }
            }
    }

    /**
     * The code is stored as given, and only success is acted on. The area text has already been
     * changed by the caller.
     */
    private fun saveCountry(code:String){
        post(this@EditUserInfoActivity, "user/set")
            .addParam("key", "country")
            .addParam("value", code)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    userInfoChanged = true
                }
            }
    }

    /**
     * Sends the current value of the sign field, which onActivityResult sets just before calling.
     */
    private fun saveSign(){
        post(this@EditUserInfoActivity, "user/set")
            .addParam("key", "sign")
            .addParam("value", sign)
            .start {
                if (it.requestErrorCode == ErrorCode.NO_ERROR) {
                    userInfoChanged = true
                }
            }
    }

    /**
     * The camera entry is offered only while AVChatStatusManager.isIdle is true. The single image
     * is cropped square to 1080 by 1080, and the result arrives under request code 12.
     */
    internal fun selAvatar() {
        PictureSelector.create(this)
            .openGallery(PictureMimeType.ofImage())
            .isCamera(AVChatStatusManager.isIdle)
            .imageEngine(GlideEngine.createGlideEngine())
            .theme(R.style.picture_default_style_vshow)
            .isAndroidQTransform(false)
            .selectionMode(PictureConfig.SINGLE)
            .isEnableCrop(true)
            .cropImageWideHigh(1080,1080)
            .withAspectRatio(1,1)
            .rotateEnabled(false)
            .isPreviewEggs(false)
            .isPageStrategy(false)
            .forResult(12)
    }

    internal fun selBirthDay() {
        // All three calendars start at the current time, and set(year, month, day) keeps that time
        // of day.
        val selectedDate = Calendar.getInstance()
        val startDate = Calendar.getInstance()
        val endDate = Calendar.getInstance()

        var year = endDate.get(Calendar.YEAR)
        // Calendar months are zero-based, so the range is January 1 of the year 60 years back
        // through December 31 of the current year.
        startDate.set(year - 60, 0, 1)
        endDate.set(year, 11, 31)

        // With no known birthday, the picker opens on month index 1, which is February 20, of the
        // year 18 years back, for example year Y−18 when the current year is Y.
        if (birthday == null) {
            year -= 18
            selectedDate.set(year, 1, 20)
        } else {
            selectedDate.time = birthday!!
        }

        TimePickerBuilder(this,
            OnTimeSelectListener { date, _ ->
                birthday = date
                saveBirthday()
                findViewById<TextView>(R.id.editInfoBirthday).text =
                    DateFormatUtil.getAge(birthday).toString()
            })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setCancelText(" ")
            .setSubmitText(getString(R.string.complete))
            .setContentTextSize(28)
            .setTextColorCenter((0xffffffffL.toInt()))
            .setTextColorOut((0xffccccccL.toInt()))
            .setBgColor((0xff222222L.toInt()))
            .setTitleBgColor((0xff222222L.toInt()))
            .setItemVisibleCount(5)
            .setDividerColor(0)
            .setOutSideCancelable(true)
            .isCyclic(true)
            .setSubmitColor(resources.getColor(R.color.purple_text_color))
            .setDate(selectedDate)
            .setRangDate(startDate, endDate)
            .setLabel(
                getString(R.string.year), getString(R.string.month),
                getString(R.string.day), getString(R.string.hour),
                getString(R.string.minute), getString(R.string.second)
            )
            .isCenterLabel(false)
            .isDialog(false)
            .build()
            .show()
    }
}
